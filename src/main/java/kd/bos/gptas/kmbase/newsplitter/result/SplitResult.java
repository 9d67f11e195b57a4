/*
 * A data holder for one split segment: the segment text, extra extended content and a segment type
 * string. It has no behavior beyond getters and setters.
 */
package kd.bos.gptas.kmbase.newsplitter.result;

/**
 * 拆分结果：分段内容、扩展内容和分段类型
 */
public class SplitResult {

    private String content;

    /**
     * Kept separate from content and can be null.
     */
    private String extendContent;

    /**
     * 分段类型，为空时按 TEXT
     */
    private String segmentType;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtendContent() {
        return extendContent;
    }

    public void setExtendContent(String extendContent) {
        this.extendContent = extendContent;
    }

    public String getSegmentType() {
        return segmentType;
    }

    public void setSegmentType(String segmentType) {
        this.segmentType = segmentType;
    }
}
