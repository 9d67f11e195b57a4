/*
 * Runs vector storage and knowledge-base search over chunk embeddings. Saving builds a task
 * manager on each call from the inherited embedding lookup, vector store and plugin list. The task
 * lookups call static methods of that manager instead. A search first adds a view-permission
 * filter when the option asks for it, then either recalls and reranks or searches directly, and
 * may finally reorder hits so that adjacent chunks of one knowledge item sit together. Before the
 * inherited search runs, the filters are resolved to knowledge ids, and also to chunk ids when a
 * filter property starts with the entity name and a dot.
 */
package kd.bos.gptas.kmbase.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.KMSearchOption;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.api.vector.VectorTaskItem;
import kd.bos.gptas.common.KnowledgeVectorStorePlugin;
import kd.bos.gptas.common.VectorServiceImpl;
import kd.bos.gptas.kmbase.vectortask.KnowledgeVectorTaskManager;
import kd.bos.gptas.kmbase.vectortask.model.KnowledgeVectorModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;

import org.apache.commons.collections4.CollectionUtils;

public class KnowledgeVectorServiceImpl extends VectorServiceImpl implements KnowledgeVectorService {

    private static final Log log = LogFactory.getLog(KnowledgeVectorServiceImpl.class);
    private static final String ID_FIELD = "id";
    /**
     * Selected together with ID_FIELD, so each query row yields a knowledge id and a chunk id.
     */
    private static final String CHUNK_ID_FIELD = "segmententity.id";

    public KnowledgeVectorServiceImpl(EmbeddingModel embeddingModel) {
        super(embeddingModel);
        // Sets the store plugin list to a single KnowledgeVectorStorePlugin, and
        // submitSaveTaskForKnl hands this list to its task manager.
        setVectorStorePlugin(Collections.singletonList(new KnowledgeVectorStorePlugin()));
    }

    @Override
    public String submitSaveTaskForKnl(List<Chunk> chunks, Consumer<List<KnowledgeVectorModel>> resultCallBack) {
        // Each chunk's entity id, with duplicates kept, goes to getEmbeddingService to pick the
        // embedding service for this batch.
        List<String> entityIds = chunks.stream()
                .map(Chunk::getEntityId)
                .collect(Collectors.toList());
        // A new manager is built on every call, so this service keeps no task state between calls.
        // The returned id is the one getFailSaveTaskItems and the getVectorKnowledge methods take.
        KnowledgeVectorTaskManager vectorTaskManager = new KnowledgeVectorTaskManager(
                getEmbeddingService(entityIds),
                vectorStore,
                getVectorStorePluginList()
        );
        return vectorTaskManager.submitForKnowledge(chunks, resultCallBack);
    }

    @Override
    public List<VectorTaskItem> getFailSaveTaskItems(String taskId) {
        // The task is looked up by id through a static method, so the result does not depend on
        // the embedding model this instance was built with.
        return KnowledgeVectorTaskManager.getFailedVectorTaskChunks(taskId);
    }

    @Override
    public KnowledgeVectorModel getVectorKnowledge(String taskId,Long knowledgeId){
        return KnowledgeVectorTaskManager.getVectorKnowledge(taskId,knowledgeId);
    }

    @Override
    public List<KnowledgeVectorModel> getVectorKnowledges(String taskId){
        return KnowledgeVectorTaskManager.getVectorKnowledges(taskId);
    }

    @Override
    public List<VectorResult> search(String entityId, QFilter[] filters, String content, int topK, KMSearchOption option) {
        // Permission applies only when an option is given and enables it. With a null option the
        // search uses the caller's filters alone, and neither rerank nor sequence reordering runs.
        if (option != null && option.isEnabledPermission()) {
            PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
            long userId = RequestContext.get().getCurrUserId();
            String appId = option.getAppId();
            // Without a valid app id in the option, the app id is read from the entity's metadata.
            if (!option.hasValidAppId()) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
                appId = entityType.getAppId();
            }
            // A user without this permission on the entity gets an empty list before any vector
            // search is made.
            boolean checkPerm = permissionService.checkPermission(userId, appId, entityId, "47150e89000000ac");
            if (!checkPerm) {
                return Collections.emptyList();
            }
            QFilter permissionFilter = permissionService.getViewPermFilter(userId, appId, entityId);
            // The view filter is appended to a copy, so the caller's array is left unchanged; two
            // filters, for example, become three with the permission filter last. With no filters,
            // the permission filter is used alone.
            if (filters != null && filters.length != 0) {
                QFilter[] newFilters = Arrays.copyOf(filters, filters.length + 1);
                newFilters[filters.length] = permissionFilter;
                filters = newFilters;
            } else {
                filters = permissionFilter.toArray();
            }
        }
        List<VectorResult> vectorResults;
        // Rerank first recalls a wider candidate set; otherwise up to topK hits come straight from
        // the filtered search.
        if (option != null && option.isEnabledRerank()) {
            vectorResults = searchAndRerank(entityId, filters, content, topK, option);
        } else {
            vectorResults = searchWithFilter(entityId, filters, content, topK);
        }
        // Sequence reordering runs last, on whichever list the previous step produced, and it
        // rewrites the ranks on those result objects.
        if (option != null && option.isEnabledChunkSeqRank()) {
            vectorResults = reorderBySequence(vectorResults, topK);
        }
        return vectorResults;
    }

    /**
     * 对向量搜索结果按 Chunk 的顺序号进行重排。
     * <p>
     * 取前 topK 条结果按 knowledgeId 分组，组内按 chunkSeq 排序，并将连续的 chunkSeq 聚合为一组。
     * 各组按组内最小 rank 排序后依次合并，再补充前 topK 条之外的结果，最后重新分配连续的排名。
     *
     * @param originalResults 原始的向量搜索结果列表，每个结果包含 Chunk 和其排名。
     * @param topK 最大排序的数量，即取原始结果中前 topK 条进行排序。
     * @return 重新排序后的向量搜索结果列表。如果原始结果为空或 topK 无效，则返回原始结果。
     */
    public List<VectorResult> reorderBySequence(List<VectorResult> originalResults, int topK) {
        // A null or empty list, or a topK of zero or less, is returned as is with its ranks
        // untouched.
        if (originalResults == null || originalResults.isEmpty() || topK <= 0) {
            return originalResults;
        }

        // 1. 截取前topK条结果进行排序
        int minTopK = Math.min(topK, originalResults.size());
        // Only the first topK results, or all of them when there are fewer, are regrouped. Later
        // results are appended at the end in their original order.
        List<VectorResult> topResults = new ArrayList<>(minTopK);
        for (int i = 0; i < minTopK; i++) {
            topResults.add(originalResults.get(i));
        }

        // Results are bucketed by knowledge id. The bucket order coming out of the map does not
        // matter, because the runs are sorted by rank later.
        List<List<VectorResult>> knowledgeGroups = new ArrayList<>(topResults.stream()
                .filter(result -> result.getChunk() != null && result.getChunk().getKnowledgeId() != null)
                .collect(Collectors.groupingBy(r -> r.getChunk().getKnowledgeId()))
                .values());


        // Collects the runs of consecutive chunk seqs from every knowledge id, plus a singleton
        // run for each result without a chunk or knowledge id.
        List<List<VectorResult>> sequentialGroups = new LinkedList<>();

        for (List<VectorResult> group : knowledgeGroups) {
            // Sorting each group by chunkSeq means a run can be found by comparing neighbours
            // only. Every group from groupingBy has at least one element, so group.get(0) always
            // exists.
            group.sort(Comparator.comparingInt(r -> r.getChunk().getChunkSeq()));

            // 4. 在每个知识库分组内，合并连续的ChunkSeq
            List<VectorResult> currentSequence = new ArrayList<>(group.size());
            currentSequence.add(group.get(0));

            // A seq equal to the previous one, or any gap, starts a new run, so duplicate seqs
            // land in separate runs. The finished run is copied before clearing because the same
            // list is reused.
            for (int i = 1; i < group.size(); i++) {
                VectorResult current = group.get(i);
                VectorResult previous = group.get(i - 1);

                // 检查当前项的seq是否是上一项的下一个
                if (current.getChunk().getChunkSeq() != previous.getChunk().getChunkSeq() + 1) {
                    // 保存当前序列并开始新序列
                    sequentialGroups.add(new ArrayList<>(currentSequence));
                    currentSequence.clear();
                }
                currentSequence.add(current);
            }

            // The last run of each group is added here, because the loop only flushes a run when
            // the next seq breaks it.
            if (!currentSequence.isEmpty()) {
                sequentialGroups.add(currentSequence);
            }

        }
        // Results without a chunk or knowledge id are runs of their own, so they keep their rank.
        topResults.stream().filter(result -> result.getChunk() == null || result.getChunk().getKnowledgeId() == null)
                .forEach(result -> sequentialGroups.add(Collections.singletonList(result)));

        if (!sequentialGroups.isEmpty()) {
            // Runs are ordered by the lowest rank they contain. Example: ranks 1 A seq 3, 2 B seq
            // 7, 3 A seq 4, 4 A seq 9 give runs [A3,A4] with minimum 1, [B7] with 2 and [A9] with
            // 4, so the output is A3, A4, B7, A9. List.sort is stable, so runs with an equal
            // minimum keep their insertion order.
            sequentialGroups.sort((g1, g2) -> {
                int minRank1 = g1.stream().mapToInt(VectorResult::getRank).min().orElse(Integer.MAX_VALUE);
                int minRank2 = g2.stream().mapToInt(VectorResult::getRank).min().orElse(Integer.MAX_VALUE);
                return Integer.compare(minRank1, minRank2);
            });
        }

        List<VectorResult> mergedResults = sequentialGroups.stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // Results past topK are not regrouped and follow the reordered block in their original
        // order.
        if (topK < originalResults.size()) {
            mergedResults.addAll(originalResults.subList(topK, originalResults.size()));
        }

        // 7. 重新分配连续的排名
        for (int i = 0; i < mergedResults.size(); i++) {
            // Ranks become 1..n in the final order. They are set on the result objects themselves,
            // which are also the elements of the input list.
            mergedResults.get(i).setRank(i + 1);
        }

        return mergedResults;
    }


    /**
     * 向量搜索并同时rerank
     *
     * @param entityNumber 实体编码
     * @param filters      过滤条件
     * @param content      检索条件文本
     * @param topK         排名
     * @param option       搜索选项
     * @return 重排后的搜索结果
     */
    private List<VectorResult> searchAndRerank(String entityNumber, QFilter[] filters, String content, int topK, KMSearchOption option) {

        // The rerank service is picked by the option's rerank number. Recall asks for 64 hits
        // whatever topK is, and the reranker is asked for min(topK, hits). So a topK of 10 with 40
        // hits asks for 10, and a topK above 64 can ask for no more than 64.
        RerankService rerankService = RerankService.create(option.getRerankNumber());

        // 1. --- 召回阶段 (Recall) ---
        // 核心思想：召回阶段需要“多撒网”，尽可能地把所有潜在相关的文档都找出来，并且把它们的原始分数保留好。
        // 因此，我们不能只召回 topK 个，而是召回一个固定的较大数量。

        // 召回数量设置为 64
        int extendTopK = 64;

        // 执行召回，获取更大范围的候选集
        List<VectorResult> vectorResults = searchWithFilter(entityNumber, filters, content, extendTopK);

        // 如果一个都没召回到，直接返回
        if (CollectionUtils.isEmpty(vectorResults)) {
            // A null or empty recall is returned as is, and the reranker is never called.
            return vectorResults;
        }

        // 2. --- 重排阶段 (Rerank) ---
        // 对召回的较大数量的候选集进行重排。重排服务会为所有候选集计算一个相关性分数。
        return rerankService.rerankSearchResults(content, vectorResults, Math.min(topK, vectorResults.size()));
    }

    private List<VectorResult> searchWithFilter(String entityNumber, QFilter[] filters, String content, int topK) {

        // Without filters, the whole entity is searched with no knowledge-id or chunk-id
        // restriction.
        if (filters == null || filters.length == 0) {
            return search(Collections.singletonList(entityNumber), content, topK);
        }

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);

        // When a filter property starts with the entity name and a dot, both knowledge and chunk
        // ids are collected; otherwise only knowledge ids are.
        boolean hasChunkConditions = hasChunkRelatedConditions(entityType, filters);

        if (hasChunkConditions) {
            // 复杂查询：同时查询知识库和片段
            Pair<Set<Long>, Set<Long>> searchIds = getKnowledgeAndChunkIds(entityType, filters);

            // If the filters match no rows, the id sets stay empty and an empty list is returned,
            // instead of searching without restriction.
            if (searchIds.getKey().isEmpty() || searchIds.getValue().isEmpty()) {
                return Collections.emptyList();
            }

            return search(
                    Collections.singletonList(entityNumber),
                    new ArrayList<>(searchIds.getKey()),
                    new ArrayList<>(searchIds.getValue()),
                    content,
                    topK
            );
        } else {
            // 简单查询：只查询知识库
            List<Long> knowledgeIds = getKnowledgeIds(entityType, filters);

            // No matching knowledge ids gives an empty result rather than an unrestricted search;
            // passing null chunk ids below means no chunk restriction.
            if (knowledgeIds.isEmpty()) {
                return Collections.emptyList();
            }

            return search(
                    Collections.singletonList(entityNumber),
                    knowledgeIds,
                    null,
                    content,
                    topK
            );
        }
    }

    /**
     * Only each filter's own property is checked, and null entries in the array are skipped.
     */
    private boolean hasChunkRelatedConditions(MainEntityType entityType, QFilter[] filters) {
        String entityName = entityType.getName();
        return Arrays.stream(filters)
                .filter(Objects::nonNull)
                .map(QFilter::getProperty)
                .anyMatch(prop -> prop.startsWith(entityName + "."));
    }

    /**
     * Sets drop any id that repeats across query rows.
     */
    private Pair<Set<Long>, Set<Long>> getKnowledgeAndChunkIds(MainEntityType entityType, QFilter[] filters) {
        Set<Long> knowledgeIds = new HashSet<>();
        Set<Long> chunkIds = new HashSet<>();

        String selectFields = String.format("%s, %s", ID_FIELD, CHUNK_ID_FIELD);
        DynamicObjectCollection results = QueryServiceHelper.query(
                entityType.getName(),
                selectFields,
                filters
        );

        results.forEach(obj -> {
            knowledgeIds.add(obj.getLong(ID_FIELD));
            chunkIds.add(obj.getLong(CHUNK_ID_FIELD));
        });

        return new Pair<>(knowledgeIds, chunkIds);
    }

    /**
     * Queries only the primary keys that match the filters, with no ordering and -1 as the row
     * limit, and casts each key to Long.
     */
    private List<Long> getKnowledgeIds(MainEntityType entityType, QFilter[] filters) {
        return QueryServiceHelper.queryPrimaryKeys(
                entityType.getName(),
                filters,
                null,
                -1
        ).stream().map(key -> (Long) key).collect(Collectors.toList());
    }


}
