/*
 * Stores vector tasks and their per-chunk items as JSON strings in a distributed cache. Each key
 * is the current request's account id, a prefix and the task id, and every write uses a 2-hour
 * timeout. A task is the single field "task" under its key, and items are hash fields named by
 * chunk id. All updates read the JSON, change it and write it back: task counters under a lock
 * passed in by the caller, and items one chunk at a time.
 */
package kd.bos.gptas.common.vectortask.storage;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.api.vector.VectorTaskItem;

/**
 * 向量任务存储：任务和任务中的分段保存在分布式缓存中，保留 2 小时
 */
public class VectorTaskStorage {

    /**
     * One cache region shared by every instance of this class, so separate VectorTaskStorage
     * objects see the same data.
     */
    protected static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("vectortask", new DistributeCacheHAPolicy(true, true));

    private static final String TASK_KEY_PREFIX = "vector:tasks:info";
    private static final String ITEM_KEY_PREFIX = "vector:tasks:items";
    private static final String TASK_FIELD = "task";
    private static final int NUM_OF_TIMEOUT = 2;
    private static final TimeUnit UNITS_OF_TIMEOUT = TimeUnit.HOURS;

    /**
     * Account id, prefix and task id are joined with no separator.
     */
    private static String getTaskKey(String taskId) {
        return RequestContext.get().getAccountId() + TASK_KEY_PREFIX + taskId;
    }

    private static String getItemKey(String taskId) {
        return RequestContext.get().getAccountId() + ITEM_KEY_PREFIX + taskId;
    }

    public void saveVectorTask(VectorTask task) {
        // The whole task is serialized into one field on every save.
        cache.put(getTaskKey(task.getTaskId()), TASK_FIELD, JSON.toJSONString(task), NUM_OF_TIMEOUT, UNITS_OF_TIMEOUT);
    }

    /**
     * @return 任务，不存在或已过期时为 null
     */
    public VectorTask getVectorTaskInfo(String taskId) {
        String taskStr = (String) cache.get(getTaskKey(taskId), TASK_FIELD);
        // Null when the key was never written or has expired.
        return taskStr == null ? null : JSON.parseObject(taskStr, VectorTask.class);
    }

    /**
     * 登记任务的分段，状态为 INIT；同一分段 id 只登记一次
     */
    public void saveVectorTaskChunks(String taskId, List<Chunk> chunks) {
        if (chunks.isEmpty()) {
            return;
        }
        // Keyed by chunk id as a string. Two chunks with id 7 leave one item holding the later
        // chunk.
        Map<String, String> items = new LinkedHashMap<>(chunks.size());
        for (Chunk chunk : chunks) {
            VectorTaskItem item = new VectorTaskItem();
            item.setChunk(chunk);
            item.setStatus(VectorTaskItem.VectorTaskItemStatus.INIT);
            items.put(String.valueOf(chunk.getId()), JSON.toJSONString(item));
        }
        // All items are written with a single put.
        cache.put(getItemKey(taskId), items, NUM_OF_TIMEOUT, UNITS_OF_TIMEOUT);
    }

    public List<VectorTaskItem> getVectorTaskItems(String taskId, VectorTaskItem.VectorTaskItemStatus status) {
        // A null status returns every item of the task.
        Map<String, String> items = cache.getAll(getItemKey(taskId));
        return items.values().stream()
                .map(itemStr -> JSON.parseObject(itemStr, VectorTaskItem.class))
                .filter(item -> status == null || status == item.getStatus())
                .collect(Collectors.toList());
    }

    /**
     * 累加一批的处理结果（batchCount 个分段处理完，其中成功 successCount 个、失败 failedCount 个）；
     * 全部分段处理完后任务为 COMPLETED
     */
    public void updateTaskProcessed(String taskId, int successCount, int failedCount, int batchCount, Object taskLock) {
        // The lock works only inside this JVM and only between callers passing the same object.
        synchronized (taskLock) {
            VectorTask task = getVectorTaskInfo(taskId);
            if (task == null) {
                // Happens when the task was never saved or has expired.
                throw new IllegalArgumentException("Task not found: " + taskId);
            }
            // The completed count grows by the batch size. With a total of 40 and batches of 16,
            // 16 and 8, the status goes PROCESSING, PROCESSING, then COMPLETED at 40.
            task.setCompletedChunkCount(task.getCompletedChunkCount() + batchCount);
            task.setSuccessChunkCount(task.getSuccessChunkCount() + successCount);
            task.setStatus(task.getCompletedChunkCount() >= task.getTotalChunkCount()
                    ? VectorTask.VectorTaskStatus.COMPLETED : VectorTask.VectorTaskStatus.PROCESSING);
            // Epoch milliseconds.
            task.setUpdateTime(System.currentTimeMillis());
            saveVectorTask(task);
        }
    }

    public void updateVectorTaskItemStatus(String taskId, List<Chunk> chunks, VectorTaskItem.VectorTaskItemStatus status) {
        updateItems(taskId, chunks, item -> item.setStatus(status));
    }

    /**
     * 记录分段失败的 traceId
     */
    public void updateVectorTaskItemError(String taskId, List<Chunk> chunks, String traceId) {
        // Passing a null error keeps any error text already stored on the item.
        updateVectorTaskItemError(taskId, chunks, traceId, null);
    }

    /**
     * 记录分段失败的 traceId 和原因
     */
    public void updateVectorTaskItemError(String taskId, List<Chunk> chunks, String traceId, String error) {
        updateItems(taskId, chunks, item -> {
            item.setTraceId(traceId);
            if (error != null) {
                item.setError(error);
            }
        });
    }

    /**
     * 逐个读出分段的任务项、修改后写回；未登记的分段按新任务项写入
     */
    private void updateItems(String taskId, List<Chunk> chunks, Consumer<VectorTaskItem> change) {
        // Each chunk costs one get and one put with no lock, so concurrent updates to the same
        // item can overwrite each other.
        String itemKey = getItemKey(taskId);
        for (Chunk chunk : chunks) {
            String field = String.valueOf(chunk.getId());
            String itemStr = (String) cache.get(itemKey, field);
            // A chunk not registered before starts as a new item with no earlier status or error.
            VectorTaskItem item = itemStr == null ? new VectorTaskItem() : JSON.parseObject(itemStr, VectorTaskItem.class);
            // The stored chunk is replaced by the one passed in.
            item.setChunk(chunk);
            change.accept(item);
            cache.put(itemKey, field, JSON.toJSONString(item), NUM_OF_TIMEOUT, UNITS_OF_TIMEOUT);
        }
    }
}
