/*
 * Holds progress counters for vectorizing one entity's bills and their document chunks. Totals are
 * set through plain setters. Finished counts can either be overwritten with setters or increased
 * by the synchronized update methods, so several workers can report batches to the same instance.
 * isFinished compares bill counts only.
 */
package kd.bos.gptas.kmbase.service;

/**
 * 用于记录和维护知识向量化操作的追踪信息的辅助类。
 */
public class VectorSaveTaskInfo {
    // 总的需要向量化的单据数量
    private int billCount = 0;
    // 已经向量化完成的单据数量
    private int finishBillCount = 0;
    // 总的需要向量化的文档块数量
    private int chunkCount = 0;
    // 已经向量化完成的文档块数量
    private int finishChunkCount = 0;
    // 实体编号
    private String entityNumber;
    // 更新时间
    private long updateTime;

    /**
     * Chunk counts play no part here. Because both bill counters start at 0, a fresh instance
     * reports finished before any total is set.
     */
    public boolean isFinished() {
        return getBillCount() == getFinishBillCount();
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    /**
     * Adds a delta rather than replacing the count: two workers reporting 3 and 4 bills leave 7.
     * The lock is the instance monitor, which updateFinishChunkCount also uses.
     */
    public synchronized void updateFinishBillCount(int finishBillCount) {
        this.finishBillCount += finishBillCount;
    }

    /**
     * Overwrites the count without taking the lock that the update methods use.
     */
    public void setFinishBillCount(int finishBillCount) {
        this.finishBillCount = finishBillCount;
    }

    public void setChunkCount(int chunkCount) {
        this.chunkCount = chunkCount;
    }

    public synchronized void updateFinishChunkCount(int finishChunkCount) {
        this.finishChunkCount += finishChunkCount;
    }

    public void setFinishChunkCount(int finishChunkCount) {
        this.finishChunkCount = finishChunkCount;
    }

    public int getBillCount() {
        return billCount;
    }

    public int getFinishBillCount() {
        return finishBillCount;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public int getFinishChunkCount() {
        return finishChunkCount;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }


    @Override
    public String toString() {
        return "VectorSaveTaskInfo{" +
                "billCount=" + billCount +
                ", finishBillCount=" + finishBillCount +
                ", chunkCount=" + chunkCount +
                ", finishChunkCount=" + finishChunkCount +
                ", entityNumber='" + entityNumber + '\'' +
                ", updateTime=" + updateTime +
                '}';
    }
}
