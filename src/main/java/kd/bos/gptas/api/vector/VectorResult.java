/*
 * Mutable search hit. VectorServiceImpl.search numbers ranks from 1 in the order the store returns
 * results, and RerankService.rerankSearchResults overwrites the rank but leaves the score
 * unchanged.
 */
package kd.bos.gptas.api.vector;

/**
 * 向量检索结果：命中的分段、得分、排名和得分的相似度类型（"L2" 距离越小越相似，"COSINE" 越大越相似）
 */
public class VectorResult {

    private Chunk chunk;

    /**
     * A float, unlike the double scores that reranking produces.
     */
    private float score;

    private int rank;

    private String similarityType;

    public Chunk getChunk() {
        return chunk;
    }

    public void setChunk(Chunk chunk) {
        this.chunk = chunk;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getSimilarityType() {
        return similarityType;
    }

    public void setSimilarityType(String similarityType) {
        this.similarityType = similarityType;
    }
}
