/*
 * Mutable bean describing one knowledge segment as it is stored in and returned from the vector
 * store. Before insertion, KnowledgeVectorStorePlugin fills knowledgeName, chunkSeq and
 * extendContent from the knowledge record, matching this id against the segment entry id.
 * VectorServiceImpl.batchSave fills entityId wherever it is null.
 */
package kd.bos.gptas.api.vector;

/**
 * 知识分段：向量库中存储和检索的最小单元
 */
public class Chunk {

    /**
     * Segment entry id; KnowledgeVectorStorePlugin finds the matching segment row by this value.
     */
    private Long id;

    private String entityId;

    /**
     * KnowledgeVectorStorePlugin skips chunks whose knowledge id or entity id is null.
     */
    private Long knowledgeId;

    private String knowledgeName;

    private String content;

    private String extendContent;

    private String chunkType;

    private Long groupId;

    /**
     * A primitive, so it is 0 until set. It is overwritten with the segment row's seq whenever a
     * matching row is found.
     */
    private int chunkSeq;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getKnowledgeId() {
        return knowledgeId;
    }

    public void setKnowledgeId(Long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public String getKnowledgeName() {
        return knowledgeName;
    }

    public void setKnowledgeName(String knowledgeName) {
        this.knowledgeName = knowledgeName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getChunkType() {
        return chunkType;
    }

    public void setChunkType(String chunkType) {
        this.chunkType = chunkType;
    }

    public String getExtendContent() {
        return extendContent;
    }

    public void setExtendContent(String extendContent) {
        this.extendContent = extendContent;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public int getChunkSeq() {
        return chunkSeq;
    }

    public void setChunkSeq(int chunkSeq) {
        this.chunkSeq = chunkSeq;
    }
}
