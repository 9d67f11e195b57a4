/*
 * Generic response envelope whose payload type depends on the call: the task id when a parse task
 * is created, or DocContent once QueryExtractInfoResult fixes T for task queries.
 */
package kd.bos.gptas.kmbase.service;

/**
 * OCR 服务接口的返回：errorCode 为 0 表示成功，否则 description 为原因。
 * 创建解析任务时 data 为任务 id。
 */
public class DocExtractResult<T> {

    /**
     * An int that is never set stays 0, which reads as success.
     */
    private int errorCode;

    private String description;

    private T data;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
