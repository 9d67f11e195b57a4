// Replacement for the vector database: an in-memory store of one embedding model, searched by L2 distance.
package kd.bos.replacement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;

public class MemoryVectorStore implements VectorStoreService {

    private static final class Row {
        final Chunk chunk;
        final List<Double> vector;

        Row(Chunk chunk, List<Double> vector) {
            this.chunk = copy(chunk);
            this.vector = new ArrayList<>(vector);
        }
    }

    /** entity number -> chunk id -> row, in insertion order. */
    private final Map<String, Map<Long, Row>> entities = new HashMap<>();

    @Override
    public boolean supportVector() {
        return true;
    }

    @Override
    public boolean supportFullText() {
        return false;
    }

    @Override
    public synchronized void insert(List<Chunk> chunks, List<List<Double>> vectors) {
        for (int i = 0; i < chunks.size(); i++) {
            Chunk chunk = chunks.get(i);
            rows(chunk.getEntityId()).put(chunk.getId(), new Row(chunk, vectors.get(i)));
        }
    }

    @Override
    public synchronized List<VectorResult> search(List<String> entityIds, List<Long> knowledgeIds, List<Long> chunkIds,
                                                  List<Double> vector, int topK) {
        List<VectorResult> results = new ArrayList<>();
        for (String entityId : entityIds) {
            for (Row row : rows(entityId).values()) {
                if ((knowledgeIds == null || knowledgeIds.contains(row.chunk.getKnowledgeId()))
                        && (chunkIds == null || chunkIds.contains(row.chunk.getId()))) {
                    VectorResult result = new VectorResult();
                    result.setChunk(copy(row.chunk));
                    result.setScore((float) distance(vector, row.vector));
                    result.setSimilarityType("L2");
                    results.add(result);
                }
            }
        }
        results.sort(Comparator.comparing(VectorResult::getScore));
        return results.size() > topK ? new ArrayList<>(results.subList(0, topK)) : results;
    }

    @Override
    public synchronized void delete(String entityNumber, List<Long> ids) {
        rows(entityNumber).values().removeIf(row -> ids.contains(row.chunk.getId()) || ids.contains(row.chunk.getKnowledgeId()));
    }

    /** filter: optional "id" / "knowledgeId" -> one value or a collection of values. */
    @Override
    public synchronized Map<String, List<?>> query(String entityNumber, Map<String, Object> filter, int offset, int limit) {
        List<Long> ids = new ArrayList<>();
        List<Long> knowledgeIds = new ArrayList<>();
        int skipped = 0;
        for (Row row : rows(entityNumber).values()) {
            if (ids.size() >= limit) {
                break;
            }
            if (matches(filter, "id", row.chunk.getId()) && matches(filter, "knowledgeId", row.chunk.getKnowledgeId())
                    && skipped++ >= offset) {
                ids.add(row.chunk.getId());
                knowledgeIds.add(row.chunk.getKnowledgeId());
            }
        }
        Map<String, List<?>> page = new LinkedHashMap<>(2);
        page.put("id", ids);
        page.put("knowledgeId", knowledgeIds);
        return page;
    }

    private Map<Long, Row> rows(String entityNumber) {
        return entities.computeIfAbsent(entityNumber, k -> new LinkedHashMap<>());
    }

    private static boolean matches(Map<String, Object> filter, String key, Long value) {
        Object wanted = filter == null ? null : filter.get(key);
        if (wanted == null) {
            return true;
        }
        Collection<?> values = wanted instanceof Collection ? (Collection<?>) wanted : Collections.singleton(wanted);
        return values.stream().anyMatch(v -> String.valueOf(v).equals(String.valueOf(value)));
    }

    private static double distance(List<Double> a, List<Double> b) {
        if (a.size() != b.size()) {
            throw new IllegalArgumentException("vector dimension " + a.size() + " differs from stored " + b.size());
        }
        double sum = 0;
        for (int i = 0; i < a.size(); i++) {
            double d = a.get(i) - b.get(i);
            sum += d * d;
        }
        return Math.sqrt(sum);
    }

    private static Chunk copy(Chunk chunk) {
        return JSON.parseObject(JSON.toJSONString(chunk), Chunk.class);
    }
}
