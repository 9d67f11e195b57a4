/*
 * Keeps per-task knowledge vectorization progress in a distributed cache, one hash per account and
 * task, with one field per knowledge id holding that model as JSON. saveKnowledgeModels seeds the
 * hash. The update methods and notifyCompleted each read one model, change it and write back only
 * that field while holding a caller-supplied lock. The isCompleted and getter methods read models
 * back for status checks. A model counts as complete when its completed chunk set is as large as
 * its chunk set.
 */
package kd.bos.gptas.kmbase.vectortask.model;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.gptas.kmbase.vectortask.KnowledgeVectorTaskManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class KnowledgeVectorCache {

    private static Log logger = LogFactory.getLog(KnowledgeVectorCache.class);

    /**
     * Static, so every instance shares one cache; field values are JSON strings keyed by the
     * knowledge id as text.
     */
    protected static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("vectortask-knowledge", new DistributeCacheHAPolicy(true, true));

    private static final String KNOWLEDGE_KEY_PREFIX = "vector:tasks:knowledge";

    private static final int NUM_OF_TIMEOUT = 2;
    private static final TimeUnit UNITS_OF_TIMEOUT = TimeUnit.HOURS;

    private static String getKnowledgePrefixKey(String taskId) {
        // Parts are joined with no separator, so account "A1" and task "t9" give
        // "A1vector:tasks:knowledget9"; the account id keeps tenants' tasks apart.
        return RequestContext.get().getAccountId() + KNOWLEDGE_KEY_PREFIX + taskId;
    }


    public void saveKnowledgeModels(String taskId, List<KnowledgeVectorModel> vectorKnowledges) {
        if (StringUtils.isEmpty(taskId)) {
            throw new IllegalArgumentException("TaskId cannot be empty");
        }
        // A submission without knowledge ids has no models; its chunks are still processed.
        if (CollectionUtils.isEmpty(vectorKnowledges)) {
            return;
        }
        // Collectors.toMap throws IllegalStateException if two models share a knowledge id; a null
        // id becomes the field "null".
        Map<String, String> map = vectorKnowledges.stream().collect(Collectors.toMap(model -> String.valueOf(model.getKnowledgeId()), JSON::toJSONString));
        cache.put(getKnowledgePrefixKey(taskId), map,NUM_OF_TIMEOUT,UNITS_OF_TIMEOUT);
    }

    public static void updateKnowledgeProcessing(String taskId,
                                                 KnowledgeVectorModel changeModel,
                                                 KnowledgeVectorTaskManager.KnowledgeLock lock) {
        // Holding the lock serializes this read, merge and write with other callers that share the
        // same lock object; without it, two updates could each read the old model and one would
        // lose the other's chunk ids.
        synchronized (lock) {
            KnowledgeVectorModel model = getVectorKnowledgeModel(taskId, changeModel.getKnowledgeId());
            if (model == null) {
                return;
            }
            // Both are set unions, so a chunk id reported twice is still counted once.
            model.addCompletedChunks(changeModel.getCompletedChunkIds());
            model.addSuccessedChunks(changeModel.getSuccessedChunkIds());
            // Writes only this knowledge id's field and leaves the task's other models untouched.
            cache.put(getKnowledgePrefixKey(taskId),String.valueOf(changeModel.getKnowledgeId()), JSON.toJSONString(model), NUM_OF_TIMEOUT,UNITS_OF_TIMEOUT);
        }
    }

    public static void updateKnowledgeError(KnowledgeVectorTaskManager.KnowledgeLock lock, String taskId, Long knowledgeId, String traceId, String errorMsg) {
        synchronized (lock) {
            KnowledgeVectorModel model = getVectorKnowledgeModel(taskId, knowledgeId);
            if (model == null) {
                return;
            }
            model.setTraceId(traceId);
            model.setErrorMessage(errorMsg);
            cache.put(getKnowledgePrefixKey(taskId),String.valueOf(knowledgeId), JSON.toJSONString(model),NUM_OF_TIMEOUT,UNITS_OF_TIMEOUT);
        }
    }

    public static void notifyCompleted(String taskId,Long knowledgeId, KnowledgeVectorTaskManager.KnowledgeLock lock, Consumer<KnowledgeVectorModel> consumer) {
        synchronized (lock) {
            KnowledgeVectorModel model = getVectorKnowledgeModel(taskId, knowledgeId);
            if (model == null) {
                return;
            }
            boolean completed = isCompleted(model);
            // The notified flag makes the consumer run at most once per model once it is stored.
            if (completed && !model.isNotified()) {
                int totalCount = model.getChunkIds().size();
                int completedCount = model.getCompletedChunkIds().size();
                if (totalCount == completedCount) {
                    // The consumer runs before the flag is set and written back, so if it throws,
                    // nothing is stored and a later call can notify again.
                    consumer.accept(model);
                    model.setNotified(true);
                    cache.put(getKnowledgePrefixKey(taskId),String.valueOf(knowledgeId), JSON.toJSONString(model), NUM_OF_TIMEOUT,UNITS_OF_TIMEOUT);
                }
            }

        }
    }

    /**
     * Returns the ids of those requested models that are complete, with all requested fields
     * fetched in one cache call.
     */
    public static List<Long> isCompleted(String taskId, List<Long> knowledgeIds) {
        List<KnowledgeVectorModel> models = getVectorKnowledgeModels(taskId,knowledgeIds);
        return models.stream().filter(KnowledgeVectorCache::isCompleted).map(KnowledgeVectorModel::getKnowledgeId).collect(Collectors.toList());
    }

    /**
     * Only sizes are compared: with chunkIds {1,2,3} and completed {1,2} this is false, and adding
     * 3 makes it true.
     */
    private static boolean isCompleted(KnowledgeVectorModel model) {
        int totalCount = model.getChunkIds().size();
        int completedCount = model.getCompletedChunkIds().size();
        return totalCount == completedCount;
    }



    /**
     * A missing field is logged and yields null, which the update methods treat as nothing to do;
     * a cache or JSON failure is wrapped in a RuntimeException.
     */
    public static KnowledgeVectorModel getVectorKnowledgeModel(String taskId, Long knowledgeId) {
        try {
            String modelStr = (String) cache.get(getKnowledgePrefixKey(taskId), String.valueOf(knowledgeId));
            if (modelStr == null) {
                logger.warn("Knowledge model not found - taskId: {}, knowledgeId: {}", taskId, knowledgeId);
                return null;
            }
            return JSON.parseObject(modelStr, KnowledgeVectorModel.class);
        } catch (Exception e) {
            logger.error("Failed to get knowledge model", e);
            throw new RuntimeException("Cache operation failed", e);
        }
    }

    private static  List<KnowledgeVectorModel> getVectorKnowledgeModels(String taskId, List<Long> knowledgeIds) {
        String[] knowledgeIdArr = knowledgeIds.stream().map(String::valueOf).toArray(String[]::new);
        List<String> modelStrArr = cache.get(getKnowledgePrefixKey(taskId), knowledgeIdArr);
        return modelStrArr.stream().map(modelStr -> JSON.parseObject(modelStr, KnowledgeVectorModel.class)).collect(Collectors.toList());
    }

    public static List<KnowledgeVectorModel> getVectorKnowledgeModels(String taskId) {
        // Reads every field of the task's hash, so it returns all models saved for the task, in no
        // set order.
        Map<String, String> modelStrMap = cache.getAll(getKnowledgePrefixKey(taskId));
        return modelStrMap.values().stream().map(modelStr -> JSON.parseObject(modelStr, KnowledgeVectorModel.class)).collect(Collectors.toList());
    }

}
