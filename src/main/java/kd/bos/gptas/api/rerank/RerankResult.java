/*
 * Immutable pairing of a chunk with the double score the rerank model gave it, built by
 * RerankService.rerank in descending score order.
 */
package kd.bos.gptas.api.rerank;

import kd.bos.gptas.api.vector.Chunk;

/**
 * 重排结果：分段及其与问题的相关度（越大越相关）
 */
public class RerankResult {

    private final Chunk chunk;

    private final double relevanceScore;

    public RerankResult(Chunk chunk, double relevanceScore) {
        this.chunk = chunk;
        this.relevanceScore = relevanceScore;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public double getRelevanceScore() {
        return relevanceScore;
    }
}
