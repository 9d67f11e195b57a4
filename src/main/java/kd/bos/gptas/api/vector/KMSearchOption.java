/*
 * Mutable set of knowledge search options. defaults() just returns a new instance, so all three
 * switches start false and appId and rerankNumber start null.
 */
package kd.bos.gptas.api.vector;

import org.apache.commons.lang3.StringUtils;

/**
 * 知识检索选项：权限过滤、重排和按分段顺序重排
 */
public class KMSearchOption {

    private boolean enabledPermission;

    private boolean enabledRerank;

    private boolean enabledChunkSeqRank;

    private String appId;

    private String rerankNumber;

    /**
     * 默认选项：不过滤权限、不重排、不按分段顺序重排
     */
    public static KMSearchOption defaults() {
        return new KMSearchOption();
    }

    public boolean isEnabledPermission() {
        return enabledPermission;
    }

    public void setEnabledPermission(boolean enabledPermission) {
        this.enabledPermission = enabledPermission;
    }

    public boolean isEnabledRerank() {
        return enabledRerank;
    }

    public void setEnabledRerank(boolean enabledRerank) {
        this.enabledRerank = enabledRerank;
    }

    public boolean isEnabledChunkSeqRank() {
        return enabledChunkSeqRank;
    }

    public void setEnabledChunkSeqRank(boolean enabledChunkSeqRank) {
        this.enabledChunkSeqRank = enabledChunkSeqRank;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * True only when appId contains at least one non-whitespace character; a null or
     * whitespace-only appId gives false.
     */
    public boolean hasValidAppId() {
        return StringUtils.isNotBlank(appId);
    }

    public String getRerankNumber() {
        return rerankNumber;
    }

    /**
     * Stored independently of enabledRerank and not checked here.
     */
    public void setRerankNumber(String rerankNumber) {
        this.rerankNumber = rerankNumber;
    }
}
