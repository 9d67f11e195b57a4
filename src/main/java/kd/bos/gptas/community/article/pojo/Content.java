/*
 * A plain data holder for one article returned by the community knowledge interface: id, title,
 * two type fields, body text, update time and classification paths. It has only getters and
 * setters, with no validation or defaults, so any field can be null.
 */
package kd.bos.gptas.community.article.pojo;

import java.util.List;

/**
 * 社区知识接口的一篇文章
 */
public class Content {

    private Long id;

    private String title;

    /**
     * The property name keeps its underscore, as getEntity_type and setEntity_type show.
     */
    private String entity_type;

    private String knowledgeContentType;

    private String content;

    private Long knowledgeUpdatedAt;

    /**
     * An article can sit under several classification paths, one Classifies per path.
     */
    private List<Classifies> classifies;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEntity_type() {
        return entity_type;
    }

    public void setEntity_type(String entity_type) {
        this.entity_type = entity_type;
    }

    public String getKnowledgeContentType() {
        return knowledgeContentType;
    }

    public void setKnowledgeContentType(String knowledgeContentType) {
        this.knowledgeContentType = knowledgeContentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getKnowledgeUpdatedAt() {
        return knowledgeUpdatedAt;
    }

    public void setKnowledgeUpdatedAt(Long knowledgeUpdatedAt) {
        this.knowledgeUpdatedAt = knowledgeUpdatedAt;
    }

    public List<Classifies> getClassifies() {
        return classifies;
    }

    public void setClassifies(List<Classifies> classifies) {
        this.classifies = classifies;
    }
}
