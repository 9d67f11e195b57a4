/*
 * Exercises the vector search of KnowledgeVectorService over knl_demo records. setUp saves,
 * submits and audits three of them and waits for their vectors before any test runs. With chunk
 * size 20 and a line-break separator, POSTING and ORDERS each stay one chunk because they hold no
 * line break. STEPS gives three chunks, since joining two of its lines (11 + 1 + 10 = 22
 * characters) exceeds 20, for five chunks in all. The tests cover score order, permission and
 * caller filters, rerank, and chunk-sequence reordering. RetrievalServiceImplTest reuses
 * configure, audit and the text constants.
 */
package kd.bos.gptas.kmbase.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.KMSearchOption;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.kmbase.parser.ParserFixtures;
import kd.bos.harness.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Knowledge search over audited knl_demo records (KnowledgeVectorServiceImpl.search). */
public class KnowledgeSearchTest {

    public static final String ENTITY = "knl_demo";
    /**
     * The first embedding model, the same one ParserFixtures writes as the config's index method.
     */
    public static final EmbeddingModel MODEL = EmbeddingModel.values()[0];
    public static final String POSTING = "凭证审核后才能过账。在总账的凭证列表中选择已审核的凭证，点击过账，系统按科目更新余额。";
    public static final String ORDERS = "已审核的采购订单通过变更单修改数量、价格或交货日期，变更单审批通过后生效。";
    public static final String STEPS = "打开总账的凭证列表页面\n选择已经审核过的凭证\n点击过账按钮更新科目余额";

    /**
     * Primary keys of the posting and steps records, used to find their segments and to check
     * knowledge ids of results.
     */
    private Object posting;
    private Object steps;

    /** Stores the knowledge-base config of an entity: lines split at line ends, rerank model given. */
    public static void configure(String entity, String rerankNumber) {
        // The rerank number may be null, which leaves the entity without a rerank model.
        ParserFixtures.saveConfig(entity, "chunksize", 20, "vector", true, "reranknumber", rerankNumber);
    }

    /** Saves, submits and audits a record, and waits until its vectors are stored. */
    public static Object audit(String entity, String name, String content) {
        DynamicObject knowledge = (DynamicObject) EntityMetadataCache.getDataEntityType(entity).createInstance();
        knowledge.set("name", name);
        knowledge.set("type", "common");
        knowledge.set("inputcontent_tag", content);
        OperateOption option = OperateOption.create();
        // The split flag goes with save and submit; audit runs with a fresh option.
        option.setVariableValue("isNeedSplit", "true");
        OperationResult saved = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{knowledge}, option);
        // Takes the first saved key; if the save fails, the list is empty and get(0) throws.
        Object[] pk = {saved.getSuccessPkIds().get(0)};
        OperationServiceHelper.executeOperate("submit", entity, pk, option);
        assertTrue(OperationServiceHelper.executeOperate("audit", entity, pk, OperateOption.create()).isSuccess());
        // The searches in the tests depend on the vectors being written by this point.
        Host.await();
        return pk[0];
    }

    @BeforeEach
    void setUp() {
        Host.start();
        configure(ENTITY, null);
        posting = audit(ENTITY, "posting", POSTING);
        audit(ENTITY, "orders", ORDERS);
        steps = audit(ENTITY, "steps", STEPS);
    }

    private static List<String> contents(List<VectorResult> results) {
        return results.stream().map(r -> r.getChunk().getContent()).collect(Collectors.toList());
    }

    private static List<VectorResult> search(QFilter[] filters, String text, int topK, KMSearchOption option) {
        return KnowledgeVectorService.create(MODEL).search(ENTITY, filters, text, topK, option);
    }

    @Test
    void auditedKnowledgeIsFoundFirstBySearch() {
        // The query is exactly ORDERS, and topK 5 equals the total of five chunks, so every chunk
        // comes back.
        List<VectorResult> hits = search(null, ORDERS, 5, KMSearchOption.defaults());
        assertEquals(5, hits.size());
        assertEquals(ORDERS, hits.get(0).getChunk().getContent());
        assertEquals("orders", hits.get(0).getChunk().getKnowledgeName());
        // Scores grow down the list: a smaller score is a closer match.
        assertTrue(hits.get(0).getScore() < hits.get(1).getScore());
    }

    @Test
    void permissionAndFiltersRestrictTheResult() {
        KMSearchOption option = KMSearchOption.defaults();
        option.setEnabledPermission(true);
        // Restricting view permission to the posting record leaves only its chunk, even though the
        // query matches ORDERS best.
        PermissionService.setViewPermFilter(new QFilter("name", "=", "posting"));
        assertEquals(Collections.singletonList(POSTING), contents(search(null, ORDERS, 5, option)));
        // The caller's filter and the view filter both apply.
        assertTrue(search(new QFilter[]{new QFilter("name", "=", "orders")}, ORDERS, 5, option).isEmpty());

        // The second entry of the steps record's segment collection is its second line; its id is
        // the chunk id, as the next assertions show.
        long segment = BusinessDataServiceHelper.loadSingle(steps, ENTITY).getDynamicObjectCollection("segmententity").get(1).getLong("id");
        // A null option applies no permission check, only the caller's filter on one segment id.
        List<VectorResult> chunk = search(new QFilter[]{new QFilter(ENTITY + ".segmententity.id", "=", segment)}, ORDERS, 5, null);
        assertEquals(1, chunk.size());
        assertEquals(segment, chunk.get(0).getChunk().getId());
        // A filter that matches no record gives an empty result, not all chunks.
        assertTrue(search(new QFilter[]{new QFilter("name", "=", "none")}, ORDERS, 5, null).isEmpty());

        // Denying the user the entity empties a search that checks permission; the same search
        // with a null option still returns all five chunks.
        PermissionService.denyUser(RequestContext.get().getCurrUserId(), ENTITY);
        assertTrue(search(null, ORDERS, 5, option).isEmpty());
        assertEquals(5, search(null, ORDERS, 5, null).size());
    }

    @Test
    void rerankPutsTheBestMatchingChunkFirst() {
        // The query shares several characters with POSTING. Plain vector order puts another chunk
        // first, while the bigram rerank moves POSTING to rank 1.
        String query = "凭证审核过账";
        KMSearchOption option = KMSearchOption.defaults();
        option.setEnabledRerank(true);
        option.setRerankNumber("bigram-rerank");
        List<VectorResult> plain = search(null, query, 2, null);
        List<VectorResult> reranked = search(null, query, 2, option);
        assertEquals(2, reranked.size());
        assertNotEquals(POSTING, plain.get(0).getChunk().getContent());
        assertEquals(POSTING, reranked.get(0).getChunk().getContent());
        assertEquals(1, reranked.get(0).getRank());
    }

    @Test
    void sequenceReorderKeepsAdjacentChunksTogether() {
        // The query is exactly the third STEPS line, so plain search puts that line first.
        // Sequence reordering instead lists all three STEPS chunks first in their stored order,
        // then the posting chunk, and renumbers ranks 1 to 5.
        String query = "点击过账按钮更新科目余额";
        List<VectorResult> plain = search(null, query, 5, null);
        KMSearchOption option = KMSearchOption.defaults();
        option.setEnabledChunkSeqRank(true);
        List<VectorResult> ordered = search(null, query, 5, option);
        assertEquals(query, plain.get(0).getChunk().getContent());
        assertEquals(Arrays.asList(STEPS.split("\n")), contents(ordered).subList(0, 3));
        for (int i = 0; i < ordered.size(); i++) {
            assertEquals(i + 1, ordered.get(i).getRank());
        }
        assertEquals(posting, ordered.get(3).getChunk().getKnowledgeId());
    }
}
