package kd.bos.replacement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.KMSearchOption;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.community.article.handler.CloudAPIHelper;
import kd.bos.gptas.kmbase.service.KnowledgeVectorService;
import kd.bos.harness.Host;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.HttpClientUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The replacements reached the way the code reaches them, with the stand-in host. */
class ReplacementsHostTest {

    private static final String ENTITY = "knl_demo";
    private static final EmbeddingModel MODEL = EmbeddingModel.values()[0];
    private static final String POSTING = "凭证审核后才能过账。在总账的凭证列表中选择已审核的凭证，点击过账，系统按科目更新余额。";
    private static final String ORDERS = "已审核的采购订单通过变更单修改数量、价格或交货日期，变更单审批通过后生效。";

    @BeforeEach
    void setUp() {
        Host.start();
    }

    private static void save(String entity, String... keyValues) {
        DynamicObject row = (DynamicObject) EntityMetadataCache.getDataEntityType(entity).createInstance();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set(keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static Object auditKnowledge(String name, String content) {
        DynamicObject knowledge = (DynamicObject) EntityMetadataCache.getDataEntityType(ENTITY).createInstance();
        knowledge.set("name", name);
        knowledge.set("type", "common");
        knowledge.set("inputcontent_tag", content);
        OperateOption option = OperateOption.create();
        option.setVariableValue("isNeedSplit", "true");
        OperationResult saved = OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{knowledge}, option);
        Object[] pk = {saved.getSuccessPkIds().get(0)};
        OperationServiceHelper.executeOperate("submit", ENTITY, pk, option);
        assertTrue(OperationServiceHelper.executeOperate("audit", ENTITY, pk, OperateOption.create()).isSuccess());
        return pk[0];
    }

    private void auditTwo() {
        save("bos_knl_kmconfig", "number", ENTITY, "kmformid", ENTITY, "indexmethod", MODEL.name(), "vector", "true");
        auditKnowledge("posting", POSTING);
        auditKnowledge("orders", ORDERS);
        Host.await();
    }

    @Test
    void auditedKnowledgeIsFoundFirstBySearch() {
        auditTwo();
        List<VectorResult> hits = KnowledgeVectorService.create(MODEL).search(ENTITY, null, ORDERS, 5, KMSearchOption.defaults());
        assertTrue(hits.size() >= 2, "hits: " + hits.size());
        assertEquals(ORDERS, hits.get(0).getChunk().getContent());
        assertTrue(hits.get(0).getScore() < hits.get(1).getScore());
    }

    @Test
    @SuppressWarnings("unchecked")
    void knowledgeManagementRetrievesOwnedEntitiesAndReranks() {
        auditTwo();
        save("bos_entityobject", "number", ENTITY, "dentityid", "3XK9");
        save("aikm_knl_manager", "number", "km1", "kmentityid", "3XK9");
        Object kmId = kd.bos.servicehelper.QueryServiceHelper.queryOne("aikm_knl_manager", "id", null).get("id");
        List<VectorResult> found = (List<VectorResult>) DispatchServiceHelper.invokeBizService("ai", "aikm", "AIKMService", "retrieval",
                "采购订单变更", Collections.singletonList((Long) kmId), "vector", 5, 0F, false, null);
        assertEquals(ORDERS, found.get(0).getChunk().getContent());
        assertEquals(1, ((List<VectorResult>) DispatchServiceHelper.invokeBizService("ai", "aikm", "AIKMService", "retrieval",
                POSTING, Collections.singletonList((Long) kmId), "vector", 5, 0.9F, false, null)).size());
        List<VectorResult> reranked = (List<VectorResult>) DispatchServiceHelper.invokeBizService("ai", "aikm", "AIKMService", "retrieval",
                "凭证过账", Collections.singletonList((Long) kmId), "vector", 5, 0F, true, "bigram-rerank");
        assertEquals(POSTING, reranked.get(0).getChunk().getContent());
    }

    @Test
    void ocrServiceAnswersThePollingClient() {
        String url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("note.txt", POSTING.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        List<String> progress = new java.util.ArrayList<>();
        kd.bos.gptas.kmbase.service.OCRService ocr = kd.bos.gptas.kmbase.service.OCRService.create();
        assertTrue(ocr.checkOCRAvailable());
        assertEquals(POSTING, ocr.ocrParse(url, new kd.bos.gptas.api.km.ParseListener() {
            public boolean getStop() {
                return false;
            }

            public void updateProgress(String text) {
                progress.add(text);
            }
        }));
        assertEquals(Collections.singletonList("0%"), progress);
    }

    @Test
    void communityApiServesSignedPages() throws Exception {
        SystemParamServiceHelper.setAppParameter("3V/T0S8J3=5O", "signkey", "signkey" + Encrypters.encode("s3cret"));
        SystemParamServiceHelper.setAppParameter("3V/T0S8J3=5O", "clientid", "client-1");
        JSONObject fi = page("fi", 1, 2, null);
        assertEquals(2, fi.getIntValue("totalPages"));
        assertEquals(Arrays.asList(91001, 91002), ids(fi));
        assertEquals(false, fi.getBoolean("last"));
        JSONObject second = page("fi", 2, 2, null);
        assertEquals(Arrays.asList(91003), ids(second));
        assertEquals(true, second.getBoolean("last"));
        assertEquals(2, second.getIntValue("number"));
        assertEquals(Arrays.asList(91002), ids(page("fi", 1, 50, "&auditedAtStart=1706000000000&auditedAtEnd=1708000000000")));
        assertEquals(Arrays.asList(91004, 91005), ids(page("scm", 1, 50, null)));

        String query = "series_code=developer01&page=1&pageSize=50&domain=fi";
        java.util.Map<String, String> header = new CloudAPIHelper().getGetRequestHeader("developer01", 0, "fi", "/knowledge/productKnowledge", query);
        header.put("X-Api-Nonce", "0");
        assertThrows(IllegalStateException.class, () -> HttpClientUtils.get("https://" + CommunityApi.HOST + "/knowledge/productKnowledge?" + query, header, null));
    }

    private static JSONObject page(String domain, int page, int pageSize, String window) throws Exception {
        String query = "category_code=developer01&series_code=developer01&page=" + page + "&pageSize=" + pageSize + "&domain=" + domain
                + (window == null ? "" : window);
        return JSON.parseObject(HttpClientUtils.get("https://" + CommunityApi.HOST + "/knowledge/productKnowledge?" + query,
                new CloudAPIHelper().getGetRequestHeader("developer01", page - 1, domain, "/knowledge/productKnowledge", query), null));
    }

    private static List<Integer> ids(JSONObject page) {
        return page.getJSONArray("content").stream().map(c -> ((JSONObject) c).getInteger("id")).collect(java.util.stream.Collectors.toList());
    }
}
