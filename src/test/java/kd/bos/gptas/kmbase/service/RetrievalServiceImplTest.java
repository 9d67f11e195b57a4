/*
 * Calls RetrievalServiceImpl.retrieval with a JSON request naming two entities and reads its
 * "results" list of maps. Each entity holds one audited record: knl_demo has POSTING and the
 * "bigram-rerank" model, while knl_corpus has ORDERS and no rerank model. The tests check that
 * results of both entities merge into one best-first list cut to topK, that a threshold drops weak
 * hits with or without rerank, and that blank, incomplete or unknown-entity requests throw.
 */
package kd.bos.gptas.kmbase.service;

import static kd.bos.gptas.kmbase.service.KnowledgeSearchTest.ENTITY;
import static kd.bos.gptas.kmbase.service.KnowledgeSearchTest.ORDERS;
import static kd.bos.gptas.kmbase.service.KnowledgeSearchTest.POSTING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.harness.Host;

/** RetrievalServiceImpl.retrieval(json) searches every entity named in the JSON. */
class RetrievalServiceImplTest {

    private static final String CORPUS = "knl_corpus";

    @BeforeEach
    void setUp() {
        Host.start();
        KnowledgeSearchTest.configure(ENTITY, "bigram-rerank");
        KnowledgeSearchTest.configure(CORPUS, null);
        KnowledgeSearchTest.audit(ENTITY, "posting", POSTING);
        KnowledgeSearchTest.audit(CORPUS, "orders", ORDERS);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> retrieve(String query, int topK, String more) {
        // The extra text goes in before the closing brace, so it must begin with a comma, as in
        // ",\"rerank\":true".
        String json = "{\"query\":\"" + query + "\",\"entityIds\":[\"" + ENTITY + "\",\"" + CORPUS + "\"],\"searchType\":\"vector\",\"topK\":" + topK + more + "}";
        return (List<Map<String, Object>>) new RetrievalServiceImpl().retrieval(json).get("results");
    }

    @Test
    void retrievalReturnsChunksOfBothEntitiesBestFirst() {
        // One record per entity, so topK 5 yields exactly two results.
        List<Map<String, Object>> results = retrieve("采购订单变更", 5, "");
        assertEquals(2, results.size());
        assertEquals(ORDERS, results.get(0).get("chunk"));
        assertEquals(CORPUS, results.get(0).get("entityId"));
        assertEquals("orders", results.get(0).get("title"));
        assertEquals(POSTING, results.get(1).get("chunk"));
        // Without rerank the score is a Float distance, smaller first; with rerank it is a Double
        // where the higher score comes first.
        assertTrue((Float) results.get(0).get("score") < (Float) results.get(1).get("score"));

        List<Map<String, Object>> reranked = retrieve("凭证审核过账", 5, ",\"rerank\":true");
        assertEquals(POSTING, reranked.get(0).get("chunk"));
        assertTrue((Double) reranked.get(0).get("score") > (Double) reranked.get(1).get("score"));

        // topK counts the results over all entities: the best ones are kept.
        List<Map<String, Object>> best = retrieve("采购订单变更", 1, "");
        // With topK 1 only ORDERS, the best hit over both entities, is kept.
        assertEquals(1, best.size());
        assertEquals(ORDERS, best.get(0).get("chunk"));
    }

    @Test
    void thresholdDropsHitsLessSimilarThanIt() {
        // The similarity of an L2 hit is 1 - its distance: the chunk that matches the query exactly is kept.
        List<Map<String, Object>> results = retrieve(ORDERS, 5, ",\"threshold\":0.5");
        // POSTING falls below the 0.5 similarity and is dropped.
        assertEquals(1, results.size());
        assertEquals(ORDERS, results.get(0).get("chunk"));
        // The threshold still applies when rerank is on.
        assertEquals(1, retrieve(ORDERS, 5, ",\"threshold\":0.5,\"rerank\":true").size());
    }

    @Test
    void blankOrIncompleteJsonThrows() {
        RetrievalServiceImpl service = new RetrievalServiceImpl();
        // A blank request throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.retrieval(" "));
        // A request without topK also throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.retrieval("{\"query\":\"凭证\",\"entityIds\":[\"knl_demo\"],\"searchType\":\"vector\"}"));
        // Truncated JSON fails while parsing; only RuntimeException is required.
        assertThrows(RuntimeException.class, () -> service.retrieval("{\"query\":"));
        // Naming knl_group as the entity gives a business exception.
        assertThrows(KDBizException.class, () -> service.retrieval("{\"query\":\"凭证\",\"entityIds\":[\"knl_group\"],\"searchType\":\"vector\",\"topK\":1}"));
    }
}
