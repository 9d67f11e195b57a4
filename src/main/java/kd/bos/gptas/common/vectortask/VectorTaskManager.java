/*
 * Registers a vector task and its chunks in VectorTaskStorage, then runs a VectorBatchProcessor in
 * the calling thread to embed and store the chunks batch by batch. The processor reads the task
 * lock and the chunk callback back from this manager, which is why submit stores the callback
 * before processing starts. Failed items can be read later by task id for as long as the cache
 * keeps them.
 */
package kd.bos.gptas.common.vectortask;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.api.vector.VectorTaskItem;
import kd.bos.gptas.common.VectorStorePlugin;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.gptas.common.vectortask.processor.VectorBatchProcessor;
import kd.bos.gptas.common.vectortask.storage.VectorTaskStorage;
import kd.bos.id.ID;

/**
 * 向量任务管理：登记任务和分段，分批向量化入库，并记录进度
 */
public class VectorTaskManager {

    protected final EmbeddingService embeddingService;

    protected final VectorStoreService vectorStoreService;

    protected final List<VectorStorePlugin> vectorStorePlugins;

    /**
     * 同一管理器内更新任务进度时共用的锁
     */
    private final Object taskLock = new Object();

    /**
     * Overwritten by each submit and read by the processor for every batch, so it always holds the
     * callback passed to the latest submit on this instance.
     */
    private Consumer<List<Chunk>> chunkResultCallback;

    public VectorTaskManager(EmbeddingService embeddingService, VectorStoreService vectorStoreService, List<VectorStorePlugin> vectorStorePlugins) {
        this.embeddingService = embeddingService;
        this.vectorStoreService = vectorStoreService;
        this.vectorStorePlugins = vectorStorePlugins;
    }

    /**
     * 提交分段并同步处理完
     *
     * @param chunkResultCallback 每批入库成功的分段回调，可为空
     * @return 任务 id
     */
    public String submit(List<Chunk> chunks, Consumer<List<Chunk>> chunkResultCallback) {
        this.chunkResultCallback = chunkResultCallback;
        // The storage object holds no data of its own; tasks live in a shared distributed cache
        // keyed by the current account.
        VectorTaskStorage storage = new VectorTaskStorage();
        VectorTask task = new VectorTask();
        task.setTaskId(ID.genStringId());
        task.setStatus(VectorTask.VectorTaskStatus.INIT);
        // With an empty list no batch runs, so the task stays INIT.
        task.setTotalChunkCount(chunks.size());
        // Must be saved before processing, because updateTaskProcessed throws when it cannot read
        // the task back.
        storage.saveVectorTask(task);
        // Items are registered as INIT first, so the processor's status updates overwrite existing
        // entries.
        storage.saveVectorTaskChunks(task.getTaskId(), chunks);
        // Returns only after every batch has been processed.
        new VectorBatchProcessor(this, embeddingService, vectorStoreService, storage, vectorStorePlugins).process(task.getTaskId(), chunks);
        return task.getTaskId();
    }

    /**
     * Passed to VectorTaskStorage.updateTaskProcessed so that counter updates sharing this object
     * do not interleave their read-modify-write.
     */
    public Object getTaskLock() {
        return taskLock;
    }

    public Consumer<List<Chunk>> getChunkResultCallback() {
        return chunkResultCallback;
    }

    /**
     * 任务中入库失败的分段
     */
    public static List<VectorTaskItem> getFailedVectorTaskChunks(String taskId) {
        // Reads every item of the task and keeps the FAILED ones; the key depends on the current
        // request's account id.
        return new VectorTaskStorage().getVectorTaskItems(taskId, VectorTaskItem.VectorTaskItemStatus.FAILED);
    }
}
