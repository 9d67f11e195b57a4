/*
 * Runs a vector task over chunks grouped by knowledge id and tracks when each knowledge finishes.
 * submitForKnowledge creates and saves the task and its chunks, then registers a model per
 * knowledge in the cache, plus a lock and a result callback keyed by the task. Only then does it
 * hand the chunks to the batch processor. The processor calls back into updateProcessed,
 * tryNotifyCompleted and updateKnowledgeError, which look up that lock and callback by task id.
 * After processor.process returns, the task's callback and locks are dropped, so later lookups for
 * the task find none.
 */
package kd.bos.gptas.kmbase.vectortask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.common.VectorStorePlugin;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.gptas.common.vectortask.VectorTaskManager;
import kd.bos.gptas.kmbase.vectortask.model.KnowledgeVectorCache;
import kd.bos.gptas.kmbase.vectortask.model.KnowledgeVectorModel;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Vector Task Manager
 *
 */
public class KnowledgeVectorTaskManager extends VectorTaskManager {

    private static final Log log = LogFactory.getLog(KnowledgeVectorTaskManager.class);

    private final KnowledgeVectorTaskStorage knowledgeVectorTaskStorage;
    /**
     * Only saveKnowledgeModels goes through this instance; reads and updates use
     * KnowledgeVectorCache's static methods with the same task id.
     */
    private final KnowledgeVectorCache vectorKnowledgeCache;
    private final KnowledgeVectorBatchProcessor processor;
    /**
     * Callbacks are keyed by task id, so each submission's completed knowledges go to its own
     * callback. A task's entry is dropped once its batches are processed.
     */
    private final Map<String, Consumer<List<KnowledgeVectorModel>>> knowledgeResultCallbacks;
    /**
     * Locks are keyed by task id and knowledge id, so a later submission never replaces the lock
     * of a task still processing. A task's locks are dropped once its batches are processed.
     */
    private final Map<String, KnowledgeLock> knowledgeLocks;

    /**
     * The storage is created here and shared with the processor, so the task saved by
     * submitForKnowledge is the one the processor later updates.
     */
    public KnowledgeVectorTaskManager(EmbeddingService embeddingService, VectorStoreService vectorStoreService, List<VectorStorePlugin> vectorStorePlugins) {
        super(embeddingService, vectorStoreService, vectorStorePlugins);
        this.knowledgeVectorTaskStorage = new KnowledgeVectorTaskStorage();
        this.processor = new KnowledgeVectorBatchProcessor(this, embeddingService, vectorStoreService, knowledgeVectorTaskStorage, vectorStorePlugins);
        this.knowledgeLocks = new ConcurrentHashMap<>();
        this.knowledgeResultCallbacks = Collections.synchronizedMap(new HashMap<>());
        this.vectorKnowledgeCache = new KnowledgeVectorCache();
    }

    public String submitForKnowledge(List<Chunk> chunks, Consumer<List<KnowledgeVectorModel>> knowledgeResultCallback) {
        // Each submission gets a new id, so its callback and lock keys never collide with those of
        // another submission.
        String taskId = ID.genStringId();

        /* collect knowledge ids */
        Set<Long> knowledgeIds = chunks.stream().filter(chunk -> chunk.getKnowledgeId() != null).map(Chunk::getKnowledgeId).collect(Collectors.toSet());

        VectorTask vectorTask = new VectorTask();
        vectorTask.setTaskId(taskId);
        vectorTask.setStatus(VectorTask.VectorTaskStatus.INIT);
        vectorTask.setTotalChunkCount(chunks.size());
        // Counts distinct non-null knowledge ids. For example, chunks with knowledge ids 1, 1, 2
        // and null give a total chunk count of 4 and a knowledge count of 2.
        vectorTask.setKnowledgeCount(knowledgeIds.size());

        // The task must be saved before processing, because updateTaskProcessedForKnl throws
        // IllegalArgumentException when it cannot find the task.
        knowledgeVectorTaskStorage.saveVectorTask(vectorTask);
        knowledgeVectorTaskStorage.saveVectorTaskChunks(taskId, chunks);

        /* init knowledge model info */
        createKnowledgeModels(taskId, chunks, knowledgeResultCallback);

        // Runs after createKnowledgeModels, since the processor's callbacks need the models, locks
        // and result callback registered there.
        processor.process(taskId, chunks);
        // Any tryNotifyCompleted for this task after this point gets a null callback and null
        // locks.
        knowledgeResultCallbacks.remove(taskId);
        knowledgeIds.forEach(knowledgeId -> knowledgeLocks.remove(lockKey(taskId, knowledgeId)));

        return taskId;
    }


    public static KnowledgeVectorModel getVectorKnowledge(String taskId, Long knowledgeId) {
        return KnowledgeVectorCache.getVectorKnowledgeModel(taskId, knowledgeId);
    }

    public static List<KnowledgeVectorModel> getVectorKnowledges(String taskId) {
        return KnowledgeVectorCache.getVectorKnowledgeModels(taskId);
    }

    /**
     * init knowledge model info
     *
     * @param knowledgeResultCallback callback for completed knowledge models
     */
    public void createKnowledgeModels(String taskId, List<Chunk> chunks, Consumer<List<KnowledgeVectorModel>> knowledgeResultCallback) {
        // A null callback is stored as given; tryNotifyCompleted then skips the call.
        knowledgeResultCallbacks.put(taskId, knowledgeResultCallback);

        Map<Long, List<Chunk>> chunkGroupByKnow = extractKnowledgeGroup(chunks);
        List<KnowledgeVectorModel> models = new ArrayList<>(chunkGroupByKnow.size());

        for (Map.Entry<Long, List<Chunk>> entry : chunkGroupByKnow.entrySet()) {

            Long knowledgeId = entry.getKey();
            List<Chunk> chunksByKnowledge = entry.getValue();

            // Each model starts with the set of chunk ids of its knowledge in this submission, so
            // duplicate chunk ids collapse into one.
            KnowledgeVectorModel model = new KnowledgeVectorModel(knowledgeId, chunksByKnowledge.stream().map(Chunk::getId).collect(Collectors.toSet()));
            models.add(model);
            // Each knowledge of the task gets its own new lock.
            knowledgeLocks.put(lockKey(taskId, model.getKnowledgeId()), new KnowledgeLock());
        }
        vectorKnowledgeCache.saveKnowledgeModels(taskId, models);
    }

    /**
     * update vector knowledge task info
     *
     * @param successedChunks success chunks
     * @param completedChunks completed chunks
     */
    public void updateProcessed(String taskId, List<Chunk> successedChunks, List<Chunk> completedChunks) {
        // Null arguments are rejected here, before anything reaches the cache.
        if (taskId  == null || successedChunks == null || completedChunks == null) {
            throw new IllegalArgumentException("Required parameters cannot be null");
        }

        Map<Long, List<Chunk>> successChunksGroup = extractKnowledgeGroup(successedChunks);
        Map<Long, List<Chunk>> completedChunksGroup = extractKnowledgeGroup(completedChunks);

        for (Map.Entry<Long, List<Chunk>> entry : completedChunksGroup.entrySet()) {
            Long knowledgeId = entry.getKey();
            List<Chunk> completedChunksByKnow = entry.getValue();
            // This model carries only this call's chunk ids for the knowledge, not the cached
            // totals; the cache receives it through updateKnowledgeProcessing.
            KnowledgeVectorModel vectorKnowledgeModel = new KnowledgeVectorModel();
            vectorKnowledgeModel.setKnowledgeId(knowledgeId);
            vectorKnowledgeModel.setCompletedChunkIds(completedChunksByKnow.stream().map(Chunk::getId).collect(Collectors.toSet()));

            List<Chunk> successedChunksByKnow = successChunksGroup.get(knowledgeId);

            // The get above returns null when a knowledge had no stored chunk in this call, and
            // then no successful ids are set. For example, 3 chunks of knowledge 7 with 2 stored
            // give completed {a,b,c} and successful {a,b}; with none stored, only completed is
            // set.
            if (CollectionUtils.isNotEmpty(successedChunksByKnow)) {
                vectorKnowledgeModel.setSuccessedChunkIds(successedChunksByKnow.stream().map(Chunk::getId).collect(Collectors.toSet()));
            }

            // This is null when the knowledge id was never registered by createKnowledgeModels for
            // this task.
            KnowledgeLock knowledgeLock = knowledgeLocks.get(lockKey(taskId, knowledgeId));
            KnowledgeVectorCache.updateKnowledgeProcessing(taskId, vectorKnowledgeModel, knowledgeLock);
        }
    }

    /**
     * complete vector knowledge task
     *
     * @param completedChunks completed chunks
     */
    public List<KnowledgeVectorModel> tryNotifyCompleted(String taskId, List<Chunk> completedChunks) {
        List<KnowledgeVectorModel> vectorKnowledges = new ArrayList<>();
        // The callback is null once submitForKnowledge has removed it, or if none was given.
        // safeCallback logs and swallows any Exception, so a failing callback does not stop the
        // remaining knowledges or the batch.
        Consumer<List<KnowledgeVectorModel>> knowledgeResultCallback = knowledgeResultCallbacks.get(taskId);
        Consumer<List<KnowledgeVectorModel>> safeCallback = knowledge -> {
            try {
                if (knowledgeResultCallback != null) {
                    knowledgeResultCallback.accept(knowledge);
                }
            } catch (Exception e) {
                log.error("Error executing callback", e);
            }
        };
        Set<Long> knowledgeIds = extractKnowledgeIds(completedChunks);
        for (Long knowledgeId : knowledgeIds) {
            KnowledgeLock lock = knowledgeLocks.get(lockKey(taskId, knowledgeId));
            // For each knowledge the cache reports as complete, the model is both collected for
            // the return value and sent to the callback as a one-item list, so the callback runs
            // once per completed knowledge.
            KnowledgeVectorCache.notifyCompleted(taskId, knowledgeId, lock, vectorKnowledgeModel -> {
                        vectorKnowledges.add(vectorKnowledgeModel);
                        safeCallback.accept(Collections.singletonList(vectorKnowledgeModel));
                    }
            );
        }
        return vectorKnowledges;
    }


    /**
     * update knowledge error info
     *
     * @param knowledgeId knowledge id
     * @param traceId trace id
     * @param errorMsg error message
     */
    public void updateKnowledgeError(String taskId, Long knowledgeId, String traceId, String errorMsg) {
        // The lock is null if this task and knowledge were never registered, or have already been
        // dropped.
        KnowledgeLock lock = knowledgeLocks.get(lockKey(taskId, knowledgeId));
        KnowledgeVectorCache.updateKnowledgeError(lock, taskId, knowledgeId, traceId, errorMsg);
    }


    /** The key of a knowledge's lock within one task. */
    private static String lockKey(String taskId, Long knowledgeId) {
        // For example, task "T1" and knowledge 42 give "T1:42".
        return taskId + ":" + knowledgeId;
    }

    private Set<Long> extractKnowledgeIds(List<Chunk> chunks) {
        return chunks.stream().filter(chunk -> chunk.getKnowledgeId() != null).map(Chunk::getKnowledgeId).collect(Collectors.toSet());
    }

    private Map<Long, List<Chunk>> extractKnowledgeGroup(List<Chunk> chunks) {
        // Chunks without a knowledge id are left out, and groupingBy gives no defined order of
        // knowledges.
        return chunks.stream().filter(chunk -> chunk.getKnowledgeId() != null).collect(Collectors.groupingBy(Chunk::getKnowledgeId));
    }


    /**
     * Has no state, so an instance counts only by its identity; there is one per task and
     * knowledge.
     */
    public static class KnowledgeLock {

    }
}
