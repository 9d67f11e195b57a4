/*
 * Keeps a comma-separated list of vector task ids in a distributed cache, separately for each
 * global session and form, and reads the per-session progress that KMVectorSaveTask publishes for
 * the same form id. Keys join the global session id, the form id and a fixed suffix. getAliveTask
 * asks the vector service about each stored id and rewrites the list without the finished ones.
 * computeProgress turns counts into a percentage rounded down.
 */
package kd.bos.gptas.kmbase.progress;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.kmbase.service.KMVectorSaveTask;
import kd.bos.gptas.kmbase.service.KnowledgeVectorService;
import kd.bos.gptas.kmbase.service.VectorSaveTaskInfo;

import org.apache.commons.lang3.StringUtils;

/**
 *用于保存知识库在全局会话中的任务进度信息
 */
public class KnlProgress {
    public static final String PROGRESS_TASK_ID = "progress_task_Key";
    private final static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
    private final String formId;

    public KnlProgress(String formId) {
        this.formId = formId;
    }
    
    /**
     *将taskId追加保存到缓存中，多个任务以逗号分隔
     */
    public void putTaskIdToCache(String taskId) {
        // This is a read-then-write, so the new id is added to whatever list is stored now; for
        // example, a stored "a,b" plus "c" becomes "a,b,c".
        String taskFromCache = getTaskFromCache();
        if(StringUtils.isNotBlank(taskFromCache)){
            taskId = taskFromCache + "," + taskId;
        }
        cache.put(getCacheKey(PROGRESS_TASK_ID), taskId);
    }

    /**
     *获取缓存中的任务Id列表
     */
    public String[] getTaskArray() {
        String taskStr = getTaskFromCache();
        if(StringUtils.isNotBlank(taskStr)){
            return taskStr.split(",");
        }else{
            return new String[0];
        }
    }

    /**
     *更新关联的任务Id
     */
    public void updateTaskId(List<String> taskIds) {
        // An empty list leaves the stored value as it is, so when every task has finished the last
        // ids stay in the cache.
        if(!taskIds.isEmpty()) {
            String[] array = taskIds.toArray(new String[0]);
            String joinedTask = String.join(",", array);
            cache.put(getCacheKey(PROGRESS_TASK_ID), joinedTask);
        }
    }

    /**
     *获取缓存中关联的任务信息
     */
    public Map<String, VectorSaveTaskInfo> getAliveTaskInfo() {
        return KMVectorSaveTask.getTaskInfo(formId);
    }

    /**
     *获取状态为未完成的任务
     */
    public String[] getAliveTask(KnowledgeVectorService vectorService) {
        String[] taskArray = getTaskArray();
        List<String> unfinishedTask = new ArrayList<>();
        boolean changed = false;
        for (String taskId : taskArray) {
            VectorTask vectorTask = vectorService.getSaveTask(taskId);
            int knowledgeCount = vectorTask.getKnowledgeCount();
            int completedKnowledgeCount = vectorTask.getCompletedKnowledgeCount();
            // A task counts as finished when its completed knowledge count equals its total, and a
            // finished id is left out of the result.
            if (knowledgeCount == completedKnowledgeCount) {
                changed = true;
            }else {
                unfinishedTask.add(taskId);
            }
        }
        // The cache is rewritten only when at least one task was dropped.
        if (changed) {
            updateTaskId(unfinishedTask);
        }
        return unfinishedTask.toArray(new String[0]);
    }

    public String getTaskFromCache() {
        return cache.get(getCacheKey(PROGRESS_TASK_ID));
    }

    private String getCacheKey(String key) {
        // The three parts are joined with no separator.
        return RequestContext.get().getGlobalSessionId() + formId + key;
    }

    /**
     * @param completedKnowledgeIdSize 已完成数目
     * @param knowledgeIdSize          总数
     * @return 计算任务完成度（百分比，向下取整）
     *
     */
    public static int computeProgress(int completedKnowledgeIdSize, int knowledgeIdSize) {
        // A zero total returns 0 instead of dividing by zero.
        if (knowledgeIdSize == 0) {
            return 0;
        }
        // Example: 2 of 3 divides to 0.666 at three decimals rounded down; times 100 that is
        // 66.600, and intValue truncates it to 66.
        return (new BigDecimal(completedKnowledgeIdSize).divide(new BigDecimal(knowledgeIdSize), 3, RoundingMode.FLOOR)).multiply(new BigDecimal(100)).intValue();
    }
}
