package kd.bos.gptas.kmbase.vectortask.model;

import java.util.HashSet;
import java.util.Set;

/**
 * {@code KnowledgeVectorModel} 类用于表示知识库向量化的模型，包含知识库的向量化信息。该模型的主要作用是描述知识库 ID
 * 及其对应的知识块（chunks）向量化状态。
 *
 * <p>在这个模型中，注意区分了两个概念：
 * <ul>
 *     <li><b>知识库 ID (knowledgeId)</b>：表示知识库本身的标识。该 ID 用于唯一标识每个知识库。</li>
 *     <li><b>分段 ID (chunkIds)</b>：表示与知识库相关的各个知识段、分段或段落的标识。这里的知识段（或 chunks）
 *         是知识库中的具体内容，每个知识段都有其独特的标识，通常是知识库中各部分内容的子标识。</li>
 * </ul>
 * <p>
 * 因此，在该模型中：
 * <ul>
 *     <li>{@code knowledgeId} 表示知识库的唯一标识，是知识库本身的 ID。</li>
 *     <li>{@code chunkIds} 中的每个值表示知识库中的知识段 ID，即知识库中的每个具体内容或分段的 ID。</li>
 *     <li>{@code completedChunkIds} 表示该知识库已完成向量化的知识段 ID。</li>
 * </ul>
 * </p>
 * <p>
 * 该类在知识库向量化任务中用于记录知识库的向量化进度。
 * </p>
 */
public class KnowledgeVectorModel {

    /**
     * 知识库 ID (knowledgeId)，表示知识库本身的唯一标识。
     * <p>知识库通常由多个知识段（chunks）组成，每个知识段有自己的标识。</p>
     */
    private Long knowledgeId;

    /**
     * 与该知识库相关的知识段 ID (chunkIds) 集合。
     * <p>知识段是知识库中的具体内容部分，可能是知识库中的某个段落、文档或其他部分。</p>
     */
    private Set<Long> chunkIds;

    /**
     * 已完成向量化的知识段 ID 集合。
     * <p>表示哪些知识段已经经过向量化处理。</p>
     */
    private Set<Long> completedChunkIds;

    /**
     * Kept apart from completedChunkIds. The completion checks in the cache count only
     * completedChunkIds.
     */
    private Set<Long> successedChunkIds;

    private String traceId;

    private String errorMessage;

    /**
     * Stored in the cached JSON as "notified" through isNotified() and setNotified. This keeps a
     * finished knowledge from being reported twice.
     */
    private boolean isNotified = false;

    /**
     * 默认构造函数，用于初始化 {@code KnowledgeVectorModel} 类的实例。
     */
    public KnowledgeVectorModel() {
        // chunkIds stays null here. JSON parsing uses this constructor and fills chunkIds through
        // its setter.
        this.completedChunkIds = new HashSet<>();
        this.successedChunkIds = new HashSet<>();
    }

    /**
     * 构造函数，初始化知识库 ID 和待向量化的知识段 ID 集合。
     *
     * @param knowledgeId       知识库的唯一标识
     * @param chunkIds 待处理的知识段 ID 集合
     */
    public KnowledgeVectorModel(Long knowledgeId, Set<Long> chunkIds) {
        this.knowledgeId = knowledgeId;
        // The caller's set is kept by reference, not copied.
        this.chunkIds = chunkIds;
        this.completedChunkIds = new HashSet<>();
        this.successedChunkIds = new HashSet<>();
    }

    /**
     * 获取知识库 ID。
     * <p>该 ID 唯一标识了知识库本身。</p>
     *
     * @return 知识库的唯一标识
     */
    public Long getKnowledgeId() {
        return knowledgeId;
    }

    /**
     * A set ignores ids already present, so a chunk reported twice counts once. For example,
     * adding {1,2} and then {2,3} leaves 3 ids. A null argument throws NullPointerException.
     */
    public void addCompletedChunks(Set<Long> chunkIds) {
        this.completedChunkIds.addAll(chunkIds);
    }

    public void addSuccessedChunks(Set<Long> chunkIds) {
        this.successedChunkIds.addAll(chunkIds);
    }

    public void setNotified(boolean notified) {
        isNotified = notified;
    }

    public boolean isNotified() {
        return isNotified;
    }

    /**
     * 设置知识库 ID。
     *
     * @param knowledgeId 知识库的唯一标识
     */
    public void setKnowledgeId(Long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    /**
     * 获取待向量化的知识段 ID 集合。
     * <p>该集合表示知识库中需要进行向量化处理的具体知识段。</p>
     *
     * @return 待处理的知识段 ID 集合
     */
    public Set<Long> getChunkIds() {
        return chunkIds;
    }

    /**
     * 设置待处理的知识段 ID 集合。
     *
     * @param chunkIds 待处理的知识段 ID 集合
     */
    public void setChunkIds(Set<Long> chunkIds) {
        this.chunkIds = chunkIds;
    }

    /**
     * 获取已完成向量化的知识段 ID 集合。
     * <p>该集合表示知识库中已经完成向量化的具体知识段。</p>
     *
     * @return 已完成向量化的知识段 ID 集合
     */
    public Set<Long> getCompletedChunkIds() {
        return completedChunkIds;
    }

    /**
     * 设置已完成向量化的知识段 ID 集合。
     *
     * @param completedChunkIds 已完成向量化的知识段 ID 集合
     */
    public void setCompletedChunkIds(Set<Long> completedChunkIds) {
        this.completedChunkIds = completedChunkIds;
    }

    public Set<Long> getSuccessedChunkIds() {
        return successedChunkIds;
    }

    public void setSuccessedChunkIds(Set<Long> successedChunkIds) {
        this.successedChunkIds = successedChunkIds;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
