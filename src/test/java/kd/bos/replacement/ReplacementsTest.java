package kd.bos.replacement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;

class ReplacementsTest {

    private static final String[] TEXTS = {"凭证审核后才能过账，过账后更新科目余额。", "采购订单变更单提交后进入审批流程。", "员工请假需要主管审批。"};

    private final AiccService ai = new AiccService();

    @Test
    void embeddingsAreNormalisedAndSimilarTextsAreNear() {
        List<List<Double>> v = ai.getEmbeddings("BAIDU_EMBEDDING_V1", Arrays.asList("凭证过账后更新余额", TEXTS[0], TEXTS[1]));
        assertEquals(EmbeddingModel.BAIDU_EMBEDDING_V1.getDimension(), v.get(0).size());
        assertEquals(1.0, v.get(1).stream().mapToDouble(x -> x * x).sum(), 1e-9);
        assertTrue(dot(v.get(0), v.get(1)) > dot(v.get(0), v.get(2)) + 0.2);
    }

    @Test
    void rerankScoresByOverlap() {
        List<Double> scores = ai.rerank("bigram-rerank", "采购订单审批", Arrays.asList(TEXTS));
        assertTrue(scores.get(1) > scores.get(0) && scores.get(1) > scores.get(2), scores.toString());
        assertThrows(IllegalArgumentException.class, () -> ai.rerank("nope", "x", Arrays.asList(TEXTS)));
        assertEquals("KINGDEE_EMBEDDING", ai.queryInstance(null, null, null).get(0).get("service.number"));
    }

    @Test
    void storeSearchesFiltersDeletesAndPages() {
        MemoryVectorStore store = new MemoryVectorStore();
        List<Chunk> chunks = Arrays.asList(chunk(1L, "km_a", 10L, TEXTS[0]), chunk(2L, "km_a", 11L, TEXTS[1]),
                chunk(3L, "km_a", 11L, TEXTS[2]), chunk(4L, "km_b", 12L, TEXTS[1]));
        store.insert(chunks, embed(chunks));
        List<Double> query = ai.getEmbeddings("BAIDU_EMBEDDING_V1", Collections.singletonList("采购订单变更审批")).get(0);
        List<VectorResult> hits = store.search(Collections.singletonList("km_a"), null, null, query, 2);
        assertEquals(2, hits.size());
        assertEquals(2L, hits.get(0).getChunk().getId());
        assertEquals("L2", hits.get(0).getSimilarityType());
        assertTrue(hits.get(0).getScore() < hits.get(1).getScore());
        assertEquals(3L, store.search(Arrays.asList("km_a", "km_b"), Collections.singletonList(11L),
                Collections.singletonList(3L), query, 5).get(0).getChunk().getId());
        hits.get(0).getChunk().setContent("changed");
        assertEquals(TEXTS[1], store.search(Collections.singletonList("km_a"), null, null, query, 1).get(0).getChunk().getContent());

        store.delete("km_a", Collections.singletonList(11L));
        store.delete("km_a", Collections.singletonList(1L));
        assertTrue(store.search(Collections.singletonList("km_a"), null, null, query, 5).isEmpty());
        store.insert(chunks.subList(0, 3), embed(chunks.subList(0, 3)));
        Map<String, List<?>> page = store.query("km_a", null, 1, 5);
        assertEquals(Arrays.asList(2L, 3L), page.get("id"));
        assertEquals(Arrays.asList(11L, 11L), page.get("knowledgeId"));
        assertEquals(Collections.singletonList(1L), store.query("km_a", Collections.singletonMap("knowledgeId", 10L), 0, 5).get("id"));
    }

    @Test
    void ocrExtractsTextAndPdf() throws Exception {
        OcrService ocr = new OcrService();
        assertEquals("纯文本内容", extract(ocr, CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("a.txt", "纯文本内容".getBytes(StandardCharsets.UTF_8))).getString("docContent"));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                s.beginText();
                s.setFont(PDType1Font.HELVETICA, 12);
                s.newLineAtOffset(50, 700);
                s.showText("Ledger closing checklist");
                s.endText();
            }
            doc.save(pdf);
        }
        JSONObject result = extract(ocr, CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("a.pdf", pdf.toByteArray()));
        assertEquals("Ledger closing checklist", result.getString("docContent").trim());
        JSONObject missing = extract(ocr, "/missing/file.pdf");
        assertEquals("failed", missing.getString("status"));
        assertTrue(missing.getString("progress").contains("/missing/file.pdf"));
    }

    private static JSONObject extract(OcrService ocr, String url) {
        Map<String, Object> params = new HashMap<>();
        params.put("fileUrl", url);
        JSONObject created = JSON.parseObject(ocr.complexDocExtract(params, new HashMap<>()));
        assertEquals(0, created.getIntValue("errorCode"));
        String taskId = created.getString("data");
        assertEquals("running", JSON.parseObject(ocr.queryComplexDocExtractInfo(taskId)).getJSONObject("data").getString("status"));
        return JSON.parseObject(ocr.queryComplexDocExtractInfo(taskId)).getJSONObject("data");
    }

    private List<List<Double>> embed(List<Chunk> chunks) {
        String[] texts = chunks.stream().map(Chunk::getContent).toArray(String[]::new);
        return ai.getEmbeddings("BAIDU_EMBEDDING_V1", Arrays.asList(texts));
    }

    private static Chunk chunk(Long id, String entity, Long knowledgeId, String content) {
        Chunk chunk = new Chunk();
        chunk.setId(id);
        chunk.setEntityId(entity);
        chunk.setKnowledgeId(knowledgeId);
        chunk.setContent(content);
        return chunk;
    }

    private static double dot(List<Double> a, List<Double> b) {
        double sum = 0;
        for (int i = 0; i < a.size(); i++) {
            sum += a.get(i) * b.get(i);
        }
        return sum;
    }
}
