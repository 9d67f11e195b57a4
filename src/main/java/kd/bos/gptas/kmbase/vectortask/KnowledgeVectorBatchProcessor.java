/*
 * Processes one batch of a knowledge vector task and records its result at three levels: chunk
 * counts on the task, per-knowledge progress in the manager's cache, and knowledge counts on the
 * task. processBatchWithNotify runs the inherited processBatch and writes the chunk progress. It
 * then passes the batch to the manager's updateProcessed, asks tryNotifyCompleted which knowledges
 * have now finished, and adds those to the task. Task-level writes go through the storage under
 * the manager's task lock. On any throwable it records the error per chunk and per knowledge
 * through markBatchFailed, then runs the same knowledge steps with no successes.
 */
package kd.bos.gptas.kmbase.vectortask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorTaskItem;
import kd.bos.gptas.common.VectorStorePlugin;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.gptas.common.vectortask.processor.VectorBatchProcessor;
import kd.bos.gptas.kmbase.vectortask.model.KnowledgeVectorModel;
import kd.bos.util.Pair;

/**
 * Knowledge Vector Batch Processor
 *
 */
public class KnowledgeVectorBatchProcessor extends VectorBatchProcessor {
    /**
     * Typed references to the same storage and manager given to super, kept so the
     * knowledge-specific methods can be called.
     */
    private final KnowledgeVectorTaskStorage knowledgeVectorTaskStorage;
    private final KnowledgeVectorTaskManager knowledgeVectorTaskManager;

    public KnowledgeVectorBatchProcessor(KnowledgeVectorTaskManager knowledgeVectorTaskManager, EmbeddingService embeddingService,
                                            VectorStoreService vectorStoreService, KnowledgeVectorTaskStorage knowledgeVectorTaskStorage,
                                            List<VectorStorePlugin> vectorStorePlugins) {
        super(knowledgeVectorTaskManager,embeddingService, vectorStoreService, knowledgeVectorTaskStorage,vectorStorePlugins);
        this.knowledgeVectorTaskManager = knowledgeVectorTaskManager;
        this.knowledgeVectorTaskStorage = knowledgeVectorTaskStorage;
    }

    @Override
    protected void processBatchWithNotify(String taskId, List<Chunk> chunks) {
        // Set once this batch's chunk progress is written, so a later throw does not count it again.
        boolean counted = false;
        try {
            // The pair's key holds the chunks that were stored and its value holds the failed
            // ones; both come from this batch only.
            Pair<List<Chunk>, List<Chunk>> processBatchResult = processBatch(taskId, chunks);
            List<Chunk> successChunks = processBatchResult.getKey();
            List<Chunk> failedChunks = processBatchResult.getValue();
            logger.info("Task {} batch processed - Success: {}, Failed: {}, Total: {}", taskId, successChunks.size(), failedChunks.size(), chunks.size());

            /* Update task progress */
            knowledgeVectorTaskStorage.updateTaskProcessed(taskId, successChunks.size(), failedChunks.size(), chunks.size(),
                    knowledgeVectorTaskManager.getTaskLock());
            counted = true;

            /* Dispatch processing result */
            logger.info("Updating knowledge base progress for task: {}", taskId);
            // Every chunk of the batch is passed as completed and only the stored ones as
            // successful, so failed chunks still advance a knowledge toward completion. This must
            // run before tryNotifyCompleted, which judges completion from the state updated here.
            knowledgeVectorTaskManager.updateProcessed(taskId, successChunks, chunks);

            /* Execute callback notification */
            logger.info("Checking for completed knowledge bases in task: {}", taskId);
            // Returns only the knowledges whose completion is reported by this call; the same call
            // also hands each of them to the task's knowledge callback.
            List<KnowledgeVectorModel> completedVectorKnowledges = knowledgeVectorTaskManager.tryNotifyCompleted(taskId, chunks);
            Set<Long> completedKnowledgeIds = completedVectorKnowledges.stream().map(KnowledgeVectorModel::getKnowledgeId)
                    .collect(Collectors.toSet());

            // A knowledge counts as fully successful when its completed and successful chunk id
            // sets have the same size. For example, 10 completed and 10 successful counts, while
            // 10 completed and 9 successful counts only as completed.
            Set<Long> successedKnowledgeIds = completedVectorKnowledges.stream()
                    .filter(vectorKnowledge -> vectorKnowledge.getCompletedChunkIds().size() == vectorKnowledge.getSuccessedChunkIds().size())
                    .map(KnowledgeVectorModel::getKnowledgeId).collect(Collectors.toSet());

            logger.info("Task {} - Completed knowledge bases: {}, Fully successful: {}", taskId, completedKnowledgeIds.size(), successedKnowledgeIds.size());

            /* Update knowledge base level task progress */
            knowledgeVectorTaskStorage.updateTaskProcessedForKnl(taskId, successedKnowledgeIds, completedKnowledgeIds,
                    knowledgeVectorTaskManager.getTaskLock());

            /* Mark successful items and execute chunk callback */
            if (!successChunks.isEmpty()) {
                // Only stored chunks are marked here, after the knowledge counts. A throw from
                // this point reaches the catch with counted already true, so the chunk counts are
                // not written again, though markBatchFailed still records the error against every
                // chunk of the batch.
                knowledgeVectorTaskStorage.updateVectorTaskItemStatus(taskId, successChunks, VectorTaskItem.VectorTaskItemStatus.SUCCESS);
                logger.info("Executing success callback for task {} with {} chunks", taskId, successChunks.size());
                // The chunk callback is optional; when it is null the success step ends after the
                // status update.
                if (knowledgeVectorTaskManager.getChunkResultCallback() != null) {
                    knowledgeVectorTaskManager.getChunkResultCallback().accept(successChunks);
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including an Error, thrown before the batch's chunk progress is written
            // makes the whole batch count as failed, including chunks that were already stored.
            // After that, the batch keeps its counts and item statuses, and the knowledge steps
            // below report no knowledge twice.
            logger.error("Failed to process batch for task: " + taskId, e);

            /* Mark batch as failed */
            markBatchFailed(taskId, chunks, e.getMessage());
            // When counted is false, the batch's items and chunk counts were not yet written, so
            // the whole batch is written as failed here in one step.
            if (!counted) {
                knowledgeVectorTaskStorage.updateVectorTaskItemStatus(taskId, chunks, VectorTaskItem.VectorTaskItemStatus.FAILED);
                // The whole batch counts as processed and failed.
                knowledgeVectorTaskStorage.updateTaskProcessed(taskId, 0, chunks.size(), chunks.size(),
                        knowledgeVectorTaskManager.getTaskLock());
            }
            // An empty success list marks each chunk of the batch as completed with no success for
            // its knowledge.
            knowledgeVectorTaskManager.updateProcessed(taskId, new ArrayList<>(0), chunks);

            /* Update knowledge base level task progress */
            Set<Long> knowledgeIds = chunks.stream().filter(chunk -> chunk.getKnowledgeId() != null).map(Chunk::getKnowledgeId).collect(Collectors.toSet());
            // This id set is used only for the count in this log line.
            logger.info("Updating failed status for knowledge bases in task: {}, affected bases: {}", taskId, knowledgeIds.size());

            /* Notify the knowledge bases that this batch completes */
            List<Long> completedKnowledgeIds = knowledgeVectorTaskManager.tryNotifyCompleted(taskId, chunks).stream()
                    .map(KnowledgeVectorModel::getKnowledgeId).collect(Collectors.toList());

            // On this path no knowledge is counted as successful.
            knowledgeVectorTaskStorage.updateTaskProcessedForKnl(taskId, new HashSet<>(1), new HashSet<>(completedKnowledgeIds),
                    knowledgeVectorTaskManager.getTaskLock());
        }
    }

    @Override
    protected void markBatchFailed(String taskId, List<Chunk> chunks, String errorMsg) {
        // One trace id from the current request context is stamped on every chunk error and
        // knowledge error of the batch, so they can be matched in the logs.
        String traceId = RequestContext.get().getTraceId();
        logger.info("Marking batch failed for task: {}, chunks: {}, traceId: {}", taskId, chunks.size(), traceId);

        /* Mark failed records in database */
        knowledgeVectorTaskStorage.updateVectorTaskItemError(taskId, chunks, traceId);

        // Chunks without a knowledge id are skipped and repeated ids collapse, so each knowledge
        // gets one error update per batch.
        Set<Long> knowledgeIds = chunks.stream().filter(chunk -> chunk.getKnowledgeId() != null).map(Chunk::getKnowledgeId).collect(Collectors.toSet());
        logger.info("Updating error status for {} knowledge bases in task: {}", knowledgeIds.size(), taskId);


        // errorMsg comes from Throwable.getMessage and can be null; it is passed on unchanged.
        for (Long knowledgeId : knowledgeIds) {
            knowledgeVectorTaskManager.updateKnowledgeError(taskId, knowledgeId, traceId, errorMsg);
        }
    }
}
