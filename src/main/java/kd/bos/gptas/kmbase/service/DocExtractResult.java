package kd.bos.gptas.kmbase.service;

/**
 * OCR 服务创建解析任务的返回：errorCode 为 0 时 data 为任务 id
 */
public class DocExtractResult {

    private int errorCode;

    private String description;

    private Object data;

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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
