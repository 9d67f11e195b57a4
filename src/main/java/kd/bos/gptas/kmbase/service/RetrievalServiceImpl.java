/*
 * Turns a JSON retrieval request into a list of knowledge chunks. parseParam validates the JSON
 * and copies it into a RetrievalParam. doSearch reads split configs for the entity ids, groups
 * them by embedding model and runs one search per config, then merges the hits, sorts them by
 * ascending score and renumbers their ranks. retrieval drops unusable hits and then either sends
 * the rest through handleRerank or trims them with formatByVectorResults. Both formatters emit
 * maps with the same five keys (entityId, chunkId, title, chunk, score), so callers see one shape
 * on every path.
 */
package kd.bos.gptas.kmbase.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.gptas.api.KMSearchService;
import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.KMSearchOption;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of the RetrievalService interface.
 * This class provides the actual implementation for retrieving knowledge
 * from vector databases based on the provided retrieval request.
 */
public class RetrievalServiceImpl implements RetrievalService {
    // 日志记录器
    private static final Log logger = LogFactory.getLog(RetrievalServiceImpl.class);
    // 结果字段名
    private static final String RESULTS_KEY = "results";

    /**
     * Pipeline: parse, vector search, drop hits with no chunk or blank content or below the
     * threshold, then rerank or format. The returned map always holds only RESULTS_KEY and
     * cannot be modified.
     */
    @Override
    public Map<String, Object> retrieval(String paramJson) {
        logger.info("Starting retrieval with params: {}", paramJson); // 添加开始检索的日志
        // parseParam throws IllegalArgumentException for a blank request or missing fields, and
        // that exception propagates out of retrieval unchanged.
        RetrievalParam retrievalParam = parseParam(paramJson); // 解析参数JSON
        // getEntityIds() is non-null here because parseParam rejects requests without an entityIds
        // array, though the list may be empty.
        logger.info("Searching with query: '{}', entities: {}, topK: {}, rerank: {}",
                retrievalParam.getQuery(), retrievalParam.getEntityIds().size(), retrievalParam.getTopK(), retrievalParam.isRerank());

        // Hits come back merged across all embedding models, in ascending raw score order and
        // ranked from 1.
        List<VectorResult> vectorResults = doSearch(retrievalParam); // 1、搜索向量库

        // 过滤空内容的搜索结果
        // A positive threshold keeps hits whose similarity (1 - score for L2) reaches it.
        double threshold = retrievalParam.getThreshold();
        // The chunk check runs first so that both formatters can dereference getChunk() later.
        // Example with threshold 0.7: an L2 hit scoring 0.2 becomes similarity 0.8 and is kept,
        // while a non-L2 hit scoring 0.65 is dropped.
        List<VectorResult> filterVectorResults = vectorResults.stream()
                .filter(vectorResult -> vectorResult.getChunk() != null && StringUtils.isNotBlank(vectorResult.getChunk().getContent()))
                .filter(vectorResult -> threshold <= 0
                        || ("L2".equals(vectorResult.getSimilarityType()) ? 1 - vectorResult.getScore() : vectorResult.getScore()) >= threshold)
                .collect(Collectors.toList());
        logger.info("Vector search completed. Total results: {}, after filtering: {}", vectorResults.size(), filterVectorResults.size());

        // 如果启用重排，则进行重排处理
        Map<String, Object> results = retrievalParam.isRerank() ?
                handleRerank(filterVectorResults, retrievalParam) : formatByVectorResults(filterVectorResults, retrievalParam.getTopK());

        // 记录最终结果数量
        int resultCount = ((List) results.get(RESULTS_KEY)).size();
        logger.info("Retrieval completed. Final results count: {}", resultCount);

        return results;
    }

    // 解析JSON字符串为检索参数对象的辅助方法
    private RetrievalParam parseParam(String paramJson) {
        // Null, empty and whitespace-only strings are rejected before any JSON parsing is
        // attempted.
        if (StringUtils.isBlank(paramJson)) {
            logger.error("Parameter JSON is null or empty"); // 记录空或空白参数错误
            throw new IllegalArgumentException("paramJson cannot be null or empty");
        }

        try {
            // Malformed JSON makes parseObject throw, and the catch below logs and rethrows it.
            JSONObject param = JSON.parseObject(paramJson);

            // 验证必需字段
            if (param.getString("query") == null || param.getJSONArray("entityIds") == null ||
                    param.getString("searchType") == null || param.getInteger("topK") == null) {
                // Only presence is checked, so an empty query string or an empty entityIds array
                // passes.
                logger.error("Missing required parameters in JSON: {}", paramJson); // 记录缺失参数错误
                throw new IllegalArgumentException("Missing required parameters: query, entityIds, searchType, or topK");
            }

            RetrievalParam retrievalParam  = new RetrievalParam();
            retrievalParam.setQuery(param.getString("query"));
            // Each array element is stringified, so numeric ids like 123 become "123". A null
            // element throws NullPointerException, which the catch logs and rethrows.
            retrievalParam.setEntityIds(param.getJSONArray("entityIds").stream()
                    .map(Object::toString)
                    .collect(Collectors.toList()));
            retrievalParam.setSearchType(param.getString("searchType"));
            // topK is used twice: as the per-config search size and as the final limit when
            // results are formatted.
            retrievalParam.setTopK(param.getIntValue("topK"));
            // Optional fields: threshold becomes 0.0 (no filtering) and rerank false when absent.
            retrievalParam.setThreshold(param.getDoubleValue("threshold"));
            retrievalParam.setRerank(param.getBooleanValue("rerank"));

            logger.info("Parsed parameters - Query: '{}', EntityIds: {}, SearchType: {}, TopK: {}, Threshold: {}, Rerank: {}",
                    retrievalParam.getQuery(), retrievalParam.getEntityIds(), retrievalParam.getSearchType(),
                    retrievalParam.getTopK(), retrievalParam.getThreshold(), retrievalParam.isRerank());

            return retrievalParam;
        } catch (Exception e) {
            // The exception is rethrown unchanged, so the IllegalArgumentException raised for
            // missing fields also passes through here and is logged a second time.
            logger.error("Failed to parse parameter JSON: " + paramJson, e); // 记录解析失败错误
            throw e;
        }
    }

    /**
     * Performs vector search based on the request parameter
     * @param retrievalParam retrieval request parameters
     * @return list of vector results
     */
    private List<VectorResult> doSearch(RetrievalParam retrievalParam) {
        // 查询所有entityIds的拆分配置
        List<SplitConfig> allSplitConfigs = KMConfigReader.getBatchSplitConfig(retrievalParam.getEntityIds());
        logger.info("Retrieved {} split configs for {} entities", allSplitConfigs.size(), retrievalParam.getEntityIds().size());

        // Group split configurations by embedding model
        Map<EmbeddingModel, List<SplitConfig>> splitConfigByEmbedded = allSplitConfigs.stream()
                .collect(Collectors.groupingBy(SplitConfig::getEmbeddingModel));
        // Configs whose EmbeddingModel objects are equal under equals/hashCode share one search
        // service. groupingBy throws NullPointerException if any config returns a null model.
        logger.info("Grouped into {} embedding models", splitConfigByEmbedded.size());

        // topK goes to each per-config search; the merged list is cut back to topK when it is
        // formatted, so rerank still sees every hit.
        List<VectorResult> results = new ArrayList<>();

        // Process each embedding model group
        for(Map.Entry<EmbeddingModel, List<SplitConfig>> entry : splitConfigByEmbedded.entrySet()) {
            // perform search with current embedding model
            results.addAll(searchByEmbeddingModel(entry.getKey(), entry.getValue(), retrievalParam));
        }

        // Sort vector search results by score in ascending order
        results.sort(Comparator.comparingDouble(VectorResult::getScore));

        // 排序后更新rank值
        IntStream.range(0, results.size())
                .forEach(i -> results.get(i).setRank(i + 1));
        logger.info("Search completed, total results: {}", results.size());

        // Hits from different models are ordered together by raw score, and rank i+1 is written
        // into each VectorResult in place. For example, scores 0.2, 0.5 and 0.9 get ranks 1, 2 and
        // 3 whichever model produced them.
        return results;
    }

    /**
     * Creates one KMSearchService for the model and reuses it for every config in the group. Each
     * config is searched by its form id with topK and default options, so a group of three configs
     * can return up to 3 × topK hits.
     */
    private List<VectorResult> searchByEmbeddingModel(EmbeddingModel model, List<SplitConfig> configs, RetrievalParam param) {
        logger.info("Performing search with model: {}, query: '{}', topK: {}", model.getModelName(), param.getQuery(), param.getTopK());

        // Create kmSearchService having embedding model
        KMSearchService searchService = KMSearchService.create(model);

        return configs.stream()
                .flatMap(config -> searchService.search(config.getFormId(), null, param.getQuery(), param.getTopK(), KMSearchOption.defaults()).stream())
                .collect(Collectors.toList());
    }

    /**
     * Split configs are read again here rather than passed in from doSearch. The first config in
     * list order with a non-blank rerank number decides the rerank service for all entities, and
     * any other rerank numbers are ignored.
     */
    private Map<String, Object> handleRerank(List<VectorResult> vectorResults, RetrievalParam param) {
        logger.info("Starting rerank for {} results", vectorResults.size());

        List<SplitConfig> configs = KMConfigReader.getBatchSplitConfig(param.getEntityIds());

        Optional<String> rerankNumber = configs.stream()
                .filter(config -> StringUtils.isNotBlank(config.getReranknumber()))
                .map(SplitConfig::getReranknumber)
                .findFirst();

        // In this fallback the caller asked for rerank but gets vector scores, trimmed to topK.
        if (!rerankNumber.isPresent()) {
            logger.info("No rerank number found, returning original results");
            return formatByVectorResults(vectorResults, param.getTopK());
        }

        logger.info("Performing rerank with number: {}", rerankNumber.get());
        // No chunk in this list is null, because retrieval filtered those hits out before calling
        // this method.
        List<Chunk> chunks = vectorResults.stream()
                .map(VectorResult::getChunk)
                .collect(Collectors.toList());

        // The rerank service receives topK, and the order and count of its results are what the
        // caller gets.
        List<RerankResult> rerankResults = RerankService.create(rerankNumber.get()).rerank(param.getQuery(), chunks, param.getTopK());

        // Vector scores and ranks are discarded from here on; only the rerank results are
        // formatted.
        return formatByRerankResults(rerankResults);
    }

    // 帮助方法：格式化向量搜索结果
    private Map<String, Object> formatByVectorResults(List<VectorResult> results, int topK) {
        logger.info("Formatting {} vector results", results.size());
        // Results arrive in ascending score order, so limit keeps the first topK of them. A topK
        // of 0 yields an empty list, and a negative topK makes Stream.limit throw
        // IllegalArgumentException.
        List<Map<String, Object>> resultList = results.stream().limit(topK)
                .map(result -> {
                    // A HashMap is used for each entry, so key order in serialized output is not
                    // fixed.
                    Map<String, Object> map = new HashMap<>();
                    map.put("entityId", result.getChunk().getEntityId());
                    map.put("chunkId", result.getChunk().getId());
                    map.put("title", result.getChunk().getKnowledgeName());
                    map.put("chunk", result.getChunk().getContent());
                    // This is the raw vector score, so for L2 hits it is the distance, not the 1 -
                    // score similarity the threshold filter compared.
                    map.put("score", result.getScore());
                    return map;
                })
                .collect(Collectors.toList());

        return Collections.singletonMap(RESULTS_KEY, resultList);
    }

    // 帮助方法：格式化重排结果
    private Map<String, Object> formatByRerankResults(List<RerankResult> results) {
        logger.info("Formatting {} rerank results", results.size());
        // Rerank results keep the service's order, and no topK cut is applied here.
        List<Map<String, Object>> resultList = results.stream()
                .map(result -> {
                    Map<String, Object> map = new HashMap<>();
                    map.put("entityId", result.getChunk().getEntityId());
                    map.put("chunkId", result.getChunk().getId());
                    map.put("title", result.getChunk().getKnowledgeName());
                    map.put("chunk", result.getChunk().getContent());
                    // The score key carries the rerank relevance score on this path, so its
                    // meaning depends on whether rerank ran.
                    map.put("score", result.getRelevanceScore());
                    return map;
                })
                .collect(Collectors.toList());

        return Collections.singletonMap(RESULTS_KEY, resultList);
    }

    /**
     * 检索参数类
     */
    private static class RetrievalParam {
        private String query;              // 搜索查询
        private List<String> entityIds;   // 搜索的实体ID列表
        private String searchType;         // 搜索类型
        private int topK;                  // 返回结果数量
        /**
         * A value of 0, which is also the default when the field is absent, or any negative value
         * disables threshold filtering in retrieval.
         */
        private double threshold;          // 相似度阈值
        private boolean rerank;   // 是否重排结果

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public List<String> getEntityIds() {
            return entityIds;
        }

        public void setEntityIds(List<String> entityIds) {
            this.entityIds = entityIds;
        }

        public String getSearchType() {
            return searchType;
        }

        public void setSearchType(String searchType) {
            this.searchType = searchType;
        }

        public int getTopK() {
            return topK;
        }

        public void setTopK(int topK) {
            this.topK = topK;
        }

        public double getThreshold() {
            return threshold;
        }

        public void setThreshold(double threshold) {
            this.threshold = threshold;
        }

        public boolean isRerank() {
            return rerank;
        }

        public void setRerank(boolean rerank) {
            this.rerank = rerank;
        }
    }
}
