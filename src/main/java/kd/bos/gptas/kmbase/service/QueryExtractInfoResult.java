package kd.bos.gptas.kmbase.service;

/**
 * OCR 服务查询解析任务的返回
 */
public class QueryExtractInfoResult {

    private int errorCode;

    private String description;

    private DocContent data;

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

    public DocContent getData() {
        return data;
    }

    public void setData(DocContent data) {
        this.data = data;
    }
}
