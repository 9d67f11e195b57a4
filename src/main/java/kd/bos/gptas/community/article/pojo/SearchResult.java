/*
 * A data holder for one page of community knowledge search results.
 */
package kd.bos.gptas.community.article.pojo;

import java.util.List;

/**
 * 社区知识接口的一页结果：文章列表、总页数、当前页码、是否最后一页
 */
public class SearchResult {

    private List<Content> content;

    /**
     * totalPages and number are Integer, so they stay null when unset.
     */
    private Integer totalPages;

    private Integer number;

    /**
     * A primitive, so it reads false when the result does not set it.
     */
    private boolean last;

    public List<Content> getContent() {
        return content;
    }

    public void setContent(List<Content> content) {
        this.content = content;
    }

    public Integer getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(Integer totalPages) {
        this.totalPages = totalPages;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }
}
