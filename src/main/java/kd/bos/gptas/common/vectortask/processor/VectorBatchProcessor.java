/*
 * Cuts a task's chunks into batches of 16 and handles them in order. For each batch, blank chunks
 * are set aside as failed, the plugins run, the remaining contents are embedded and inserted into
 * the vector store, and the task counters and item statuses are written to VectorTaskStorage. The
 * manager's callback then gets the stored chunks. An exception inside a batch is caught and
 * recorded against the whole batch, and the next batch still runs. Counter updates go through the
 * manager's shared lock.
 */
package kd.bos.gptas.common.vectortask.processor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorTaskItem;
import kd.bos.gptas.common.VectorStorePlugin;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.gptas.common.vectortask.VectorTaskManager;
import kd.bos.gptas.common.vectortask.storage.VectorTaskStorage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;

import org.apache.commons.lang3.StringUtils;

/**
 * 向量任务分批处理：每批向量化后写入向量库，并更新任务和分段的状态
 */
public class VectorBatchProcessor {

    /**
     * 每批的分段数
     */
    protected static final int BATCH_SIZE = 16;

    protected final Log logger = LogFactory.getLog(getClass());

    private final VectorTaskManager vectorTaskManager;
    private final EmbeddingService embeddingService;
    private final VectorStoreService vectorStoreService;
    private final VectorTaskStorage vectorTaskStorage;
    private final List<VectorStorePlugin> vectorStorePlugins;

    public VectorBatchProcessor(VectorTaskManager vectorTaskManager, EmbeddingService embeddingService,
                                VectorStoreService vectorStoreService, VectorTaskStorage vectorTaskStorage,
                                List<VectorStorePlugin> vectorStorePlugins) {
        this.vectorTaskManager = vectorTaskManager;
        this.embeddingService = embeddingService;
        this.vectorStoreService = vectorStoreService;
        this.vectorTaskStorage = vectorTaskStorage;
        this.vectorStorePlugins = vectorStorePlugins;
    }

    /**
     * 按批依次处理任务的全部分段
     */
    public void process(String taskId, List<Chunk> chunks) {
        logger.info("Task {} start, chunks: {}, batch size: {}", taskId, chunks.size(), BATCH_SIZE);
        // For example, 40 chunks give the batches [0,16), [16,32) and [32,40).
        for (int start = 0; start < chunks.size(); start += BATCH_SIZE) {
            // Copied, because subList is a view, and the copy keeps changes to the batch list from
            // writing through to the caller's list.
            processBatchWithNotify(taskId, new ArrayList<>(chunks.subList(start, Math.min(start + BATCH_SIZE, chunks.size()))));
        }
        logger.info("Task {} finished", taskId);
    }

    /**
     * 处理一批并记录结果；批处理异常时整批记为失败
     */
    protected void processBatchWithNotify(String taskId, List<Chunk> chunks) {
        // Set once this batch's progress is written, so a later throw does not count it again.
        boolean counted = false;
        try {
            Pair<List<Chunk>, List<Chunk>> result = processBatch(taskId, chunks);
            // The task is counted before any status or callback step. Valid chunks count as
            // successes, blank ones as failures, and the whole batch size as completed.
            vectorTaskStorage.updateTaskProcessed(taskId, result.getKey().size(), result.getValue().size(), chunks.size(),
                    vectorTaskManager.getTaskLock());
            counted = true;
            // If this status write or the callback throws, the catch only records the error
            // message, because the batch has already been counted.
            if (!result.getKey().isEmpty()) {
                vectorTaskStorage.updateVectorTaskItemStatus(taskId, result.getKey(), VectorTaskItem.VectorTaskItemStatus.SUCCESS);
                // Gets only the chunks that were inserted, not the blank ones.
                if (vectorTaskManager.getChunkResultCallback() != null) {
                    vectorTaskManager.getChunkResultCallback().accept(result.getKey());
                }
            }
        } catch (Exception e) {
            logger.error("Failed to process batch for task: " + taskId, e);
            // Runs for every failure and sets the message on every chunk of the batch; a null
            // message leaves any earlier error text in place.
            markBatchFailed(taskId, chunks, e.getMessage());
            if (!counted) {
                // Reached when embedding or insert failed. The whole batch, blank chunks included,
                // becomes FAILED and is counted as done with zero successes, so the task can still
                // reach COMPLETED.
                vectorTaskStorage.updateVectorTaskItemStatus(taskId, chunks, VectorTaskItem.VectorTaskItemStatus.FAILED);
                vectorTaskStorage.updateTaskProcessed(taskId, 0, chunks.size(), chunks.size(), vectorTaskManager.getTaskLock());
            }
        }
    }

    /**
     * 向量化一批分段并写入向量库；内容为空的分段不入库，记为失败
     *
     * @return key 为入库成功的分段，value 为失败的分段
     */
    protected Pair<List<Chunk>, List<Chunk>> processBatch(String taskId, List<Chunk> chunks) {
        // Blank means null, empty or whitespace only; each chunk lands in exactly one of the two
        // lists, keeping its order.
        List<Chunk> validChunks = chunks.stream().filter(chunk -> StringUtils.isNotBlank(chunk.getContent())).collect(Collectors.toList());
        List<Chunk> emptyChunks = chunks.stream().filter(chunk -> StringUtils.isBlank(chunk.getContent())).collect(Collectors.toList());
        if (!validChunks.isEmpty()) {
            // Plugins run in list order on the valid chunks before embedding starts.
            for (VectorStorePlugin plugin : vectorStorePlugins) {
                plugin.beforeInsert(validChunks);
            }
            // The vectors come back in the order of validChunks, and insert pairs chunk and vector
            // by index.
            List<List<Double>> vectors = embeddingService.embed(validChunks.stream().map(Chunk::getContent).collect(Collectors.toList()));
            vectorStoreService.insert(validChunks, vectors);
        }
        if (!emptyChunks.isEmpty()) {
            // Reached only if embedding and insert did not throw; otherwise the catch in
            // processBatchWithNotify marks the blank chunks along with the rest.
            vectorTaskStorage.updateVectorTaskItemError(taskId, emptyChunks, RequestContext.get().getTraceId(),
                    ResManager.loadKDString("分段内容为空。", "VectorBatchProcessor_0", "bos-gptas-common"));
            vectorTaskStorage.updateVectorTaskItemStatus(taskId, emptyChunks, VectorTaskItem.VectorTaskItemStatus.FAILED);
        }
        return new Pair<>(validChunks, emptyChunks);
    }

    /**
     * 记录整批失败的原因
     */
    protected void markBatchFailed(String taskId, List<Chunk> chunks, String errorMsg) {
        // The trace id comes from the current request context, the same context that supplies the
        // account id for the cache key.
        vectorTaskStorage.updateVectorTaskItemError(taskId, chunks, RequestContext.get().getTraceId(), errorMsg);
    }
}
