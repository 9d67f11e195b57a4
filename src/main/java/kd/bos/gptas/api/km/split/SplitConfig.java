/*
 * Mutable bean that carries one knowledge entity's settings for splitting, indexing, retrieval,
 * cleaning and OCR. It is returned by KMConfigService.getSplitConfig and carried inside
 * SplitEvent. Every property has a getter and a setter that store and return the value unchanged,
 * with no validation and no checks between fields. Until a setter is called, booleans are false,
 * ints are 0 and references are null, so readers must handle a null separators, embeddingModel,
 * fileTypes or type.
 */
package kd.bos.gptas.api.km.split;

import java.util.List;

import kd.bos.gptas.api.vector.EmbeddingModel;

/**
 * 知识库拆分配置
 */
public class SplitConfig {

    /**
     * 表单（知识实体）编码
     */
    private String formId;

    /**
     * 分块长度
     */
    private int chunkSize;

    /**
     * 分块重叠长度
     */
    private int chunkover;

    /**
     * 分隔符，多个以逗号分隔
     */
    private String separators;

    /**
     * 是否保留分隔符
     */
    private boolean keepSeparator;

    /**
     * 向量模型
     */
    private EmbeddingModel embeddingModel;

    /**
     * 是否启用重排
     */
    private boolean enablererank;

    /**
     * 重排模型编码
     */
    private String reranknumber;

    /**
     * 重排模型类型
     */
    private String rerankllmtype;

    /**
     * 问答按问题拆分
     */
    private boolean splitByQ;

    /**
     * 问答按问答对拆分
     */
    private boolean splitByQA;

    /**
     * 最大问题数
     */
    private int maxQ;

    /**
     * 是否启用索引
     */
    private boolean enableIndex;

    /**
     * 是否启用向量检索
     */
    private boolean enableVector;

    /**
     * 是否启用全文检索
     */
    private boolean enableFullText;

    /**
     * 是否清除邮箱和网址
     */
    private boolean cleanEmailUrl;

    /**
     * 是否清除特殊符号
     */
    private boolean cleanSpecSym;

    /**
     * 是否启用OCR解析
     */
    private boolean enableOCR;

    /**
     * OCR解析的文件类型
     */
    private List<String> fileTypes;

    /**
     * 拆分类型，见 KMType
     */
    private String type;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * Zero until configured, and nothing here requires it to be positive.
     */
    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * Nothing here checks that the overlap stays smaller than chunkSize.
     */
    public int getChunkover() {
        return chunkover;
    }

    public void setChunkover(int chunkover) {
        this.chunkover = chunkover;
    }

    /**
     * Returned as the raw comma-joined string, so splitting it into individual separators is left
     * to the caller.
     */
    public String getSeparators() {
        return separators;
    }

    public void setSeparators(String separators) {
        this.separators = separators;
    }

    public boolean isKeepSeparator() {
        return keepSeparator;
    }

    public void setKeepSeparator(boolean keepSeparator) {
        this.keepSeparator = keepSeparator;
    }

    /**
     * Null until set. The chosen constant also fixes the expected vector dimension through
     * EmbeddingModel.getDimension.
     */
    public EmbeddingModel getEmbeddingModel() {
        return embeddingModel;
    }

    public void setEmbeddingModel(EmbeddingModel embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    public boolean isEnablererank() {
        return enablererank;
    }

    public void setEnablererank(boolean enablererank) {
        this.enablererank = enablererank;
    }

    /**
     * Stored independently of enablererank, so a rerank number may be present while rerank is off.
     */
    public String getReranknumber() {
        return reranknumber;
    }

    public void setReranknumber(String reranknumber) {
        this.reranknumber = reranknumber;
    }

    public String getRerankllmtype() {
        return rerankllmtype;
    }

    public void setRerankllmtype(String rerankllmtype) {
        this.rerankllmtype = rerankllmtype;
    }

    public boolean isSplitByQ() {
        return splitByQ;
    }

    public void setSplitByQ(boolean splitByQ) {
        this.splitByQ = splitByQ;
    }

    public boolean isSplitByQA() {
        return splitByQA;
    }

    public void setSplitByQA(boolean splitByQA) {
        this.splitByQA = splitByQA;
    }

    /**
     * Zero until set, and no upper or lower bound is enforced here.
     */
    public int getMaxQ() {
        return maxQ;
    }

    public void setMaxQ(int maxQ) {
        this.maxQ = maxQ;
    }

    public boolean isEnableIndex() {
        return enableIndex;
    }

    public void setEnableIndex(boolean enableIndex) {
        this.enableIndex = enableIndex;
    }

    public boolean isEnableVector() {
        return enableVector;
    }

    public void setEnableVector(boolean enableVector) {
        this.enableVector = enableVector;
    }

    public boolean isEnableFullText() {
        return enableFullText;
    }

    public void setEnableFullText(boolean enableFullText) {
        this.enableFullText = enableFullText;
    }

    public boolean isCleanEmailUrl() {
        return cleanEmailUrl;
    }

    public void setCleanEmailUrl(boolean cleanEmailUrl) {
        this.cleanEmailUrl = cleanEmailUrl;
    }

    public boolean isCleanSpecSym() {
        return cleanSpecSym;
    }

    public void setCleanSpecSym(boolean cleanSpecSym) {
        this.cleanSpecSym = cleanSpecSym;
    }

    public boolean isEnableOCR() {
        return enableOCR;
    }

    public void setEnableOCR(boolean enableOCR) {
        this.enableOCR = enableOCR;
    }

    /**
     * Returns the same list instance that was passed to the setter, so changes made through either
     * reference are seen by both.
     */
    public List<String> getFileTypes() {
        return fileTypes;
    }

    public void setFileTypes(List<String> fileTypes) {
        this.fileTypes = fileTypes;
    }

    /**
     * Holds a KMType name as a plain string, such as "qa", so compare it with KMType.getName()
     * rather than with the enum itself.
     */
    public String getType() {
        return type;
    }

    /**
     * Any string is accepted; no check is made that it matches a KMType constant.
     */
    public void setType(String type) {
        this.type = type;
    }
}
