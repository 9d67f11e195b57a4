/*
 * Mutable bean filled from the response to a task query, with one getter and setter per field and
 * no checks of its own. QueryExtractInfoResult carries it as its data.
 */
package kd.bos.gptas.kmbase.service;

/**
 * OCR 解析任务的状态：status 为 running、success 或失败状态，progress 为进度说明，成功时 docContent 为解析出的文本
 */
public class DocContent {

    private String status;

    private String progress;

    private String docContent;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getDocContent() {
        return docContent;
    }

    public void setDocContent(String docContent) {
        this.docContent = docContent;
    }
}
