/*
 * Mutable record of one chunk within a vector save task, holding its processing status together
 * with error text and a trace id for diagnosis.
 */
package kd.bos.gptas.api.vector;

/**
 * 向量入库任务中的一个分段及其处理结果
 */
public class VectorTaskItem {

    private Chunk chunk;

    private VectorTaskItemStatus status;

    private String error;

    private String traceId;

    public Chunk getChunk() {
        return chunk;
    }

    public void setChunk(Chunk chunk) {
        this.chunk = chunk;
    }

    public VectorTaskItemStatus getStatus() {
        return status;
    }

    public void setStatus(VectorTaskItemStatus status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /**
     * Per-chunk outcome. Nothing here ties error or traceId to a particular status.
     */
    public enum VectorTaskItemStatus {
        INIT, SUCCESS, FAILED
    }
}
