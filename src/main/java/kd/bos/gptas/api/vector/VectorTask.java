/*
 * Mutable snapshot of one vector save task, loaded by VectorServiceImpl.getSaveTask through
 * VectorTaskStorage. VectorServiceImpl.batchSave reports full success only when successChunkCount
 * equals the number of chunks it submitted. Every counter is a plain int with no check relating it
 * to the others.
 */
package kd.bos.gptas.api.vector;

/**
 * 向量入库任务：分段和知识的总数、已完成数和成功数
 */
public class VectorTask {

    /**
     * Key returned by VectorTaskManager.submit and then used to load this record back.
     */
    private String taskId;

    /**
     * Null until set; otherwise one of the three VectorTaskStatus values.
     */
    private VectorTaskStatus status;

    private int totalChunkCount;

    private int completedChunkCount;

    /**
     * This is the counter that batchSave compares with its input size; for example, 9 successes
     * out of 10 chunks makes batchSave return false.
     */
    private int successChunkCount;

    /**
     * Counts knowledge records separately from chunks, because one knowledge record can contribute
     * many chunks.
     */
    private int knowledgeCount;

    private int completedKnowledgeCount;

    private int successKnowledgeCount;

    private long updateTime;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public VectorTaskStatus getStatus() {
        return status;
    }

    public void setStatus(VectorTaskStatus status) {
        this.status = status;
    }

    public int getTotalChunkCount() {
        return totalChunkCount;
    }

    public void setTotalChunkCount(int totalChunkCount) {
        this.totalChunkCount = totalChunkCount;
    }

    public int getCompletedChunkCount() {
        return completedChunkCount;
    }

    public void setCompletedChunkCount(int completedChunkCount) {
        this.completedChunkCount = completedChunkCount;
    }

    public int getSuccessChunkCount() {
        return successChunkCount;
    }

    public void setSuccessChunkCount(int successChunkCount) {
        this.successChunkCount = successChunkCount;
    }

    public int getKnowledgeCount() {
        return knowledgeCount;
    }

    public void setKnowledgeCount(int knowledgeCount) {
        this.knowledgeCount = knowledgeCount;
    }

    public int getCompletedKnowledgeCount() {
        return completedKnowledgeCount;
    }

    public void setCompletedKnowledgeCount(int completedKnowledgeCount) {
        this.completedKnowledgeCount = completedKnowledgeCount;
    }

    public int getSuccessKnowledgeCount() {
        return successKnowledgeCount;
    }

    public void setSuccessKnowledgeCount(int successKnowledgeCount) {
        this.successKnowledgeCount = successKnowledgeCount;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Task states listed in declaration order; this class does not enforce any transitions between
     * them.
     */
    public enum VectorTaskStatus {
        INIT, PROCESSING, COMPLETED
    }
}
