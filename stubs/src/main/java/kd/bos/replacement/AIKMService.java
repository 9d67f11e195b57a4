// Replacement for the knowledge-management service: retrieval over the entities that knowledge records own, through the project's vector service.
package kd.bos.replacement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AIKMService {

    /**
     * Vector search of each knowledge record's entities, best first, recallCount at most, kept when the
     * similarity (1 - score for L2) reaches a positive threshold; then reranked when asked. Only vector search is
     * offered, so the strategy is not used.
     */
    public List<VectorResult> retrieval(String text, List<Long> knowledgeIds, String strategy, int recallCount,
                                        float threshold, Boolean rerank, String rerankModel) {
        List<VectorResult> results = new ArrayList<>();
        for (String entityNumber : entityNumbers(knowledgeIds)) {
            VectorService vectorService = VectorService.create(KMConfigService.create().getSplitConfig(entityNumber).getEmbeddingModel());
            for (VectorResult result : vectorService.search(Collections.singletonList(entityNumber), text, recallCount)) {
                if (threshold <= 0 || ("L2".equals(result.getSimilarityType()) ? 1 - result.getScore() : result.getScore()) >= threshold) {
                    results.add(result);
                }
            }
        }
        results.sort(Comparator.comparing(VectorResult::getScore));
        if (results.size() > recallCount) {
            results = new ArrayList<>(results.subList(0, recallCount));
        }
        if (Boolean.TRUE.equals(rerank) && rerankModel != null && !results.isEmpty()) {
            return RerankService.create(rerankModel).rerankSearchResults(text, results, results.size());
        }
        return results;
    }

    /** Entity numbers owned by the records (main and Q&A entity), the stored id resolved through bos_entityobject. */
    private static Set<String> entityNumbers(List<Long> knowledgeIds) {
        Set<String> owned = new LinkedHashSet<>();
        for (DynamicObject knowledge : QueryServiceHelper.query("aikm_knl_manager", "id,kmentityid,kmqaentityid",
                new QFilter[]{new QFilter("id", "in", knowledgeIds)})) {
            for (String field : new String[]{"kmentityid", "kmqaentityid"}) {
                Object value = knowledge.get(field);
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                if (value != null && !value.toString().isEmpty() && !"0".equals(value.toString())) {
                    owned.add(value.toString());
                }
            }
        }
        Set<String> numbers = new LinkedHashSet<>();
        for (String entityId : owned) {
            DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "number",
                    new QFilter[]{new QFilter("dentityid", "=", entityId)});
            numbers.add(entity == null ? entityId : entity.getString("number"));
        }
        return numbers;
    }
}
