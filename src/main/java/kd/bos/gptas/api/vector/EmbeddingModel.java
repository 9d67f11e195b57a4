/*
 * Embedding models and their vector dimensions. EmbeddingService sends the constant's name() to
 * the AI service and rejects any vector whose length differs from getDimension.
 */
package kd.bos.gptas.api.vector;

/**
 * 向量模型：常量名即 AI 服务中的模型实例编码
 */
public enum EmbeddingModel {

    BAIDU_EMBEDDING_V1(384, "Embedding-V1"),

    AZURE_EMBEDDING_ADA_002(1536, "text-embedding-ada-002");

    private final int dimension;

    private final String modelName;

    EmbeddingModel(int dimension, String modelName) {
        this.dimension = dimension;
        this.modelName = modelName;
    }

    /**
     * 向量维度
     */
    public int getDimension() {
        return dimension;
    }

    public String getModelName() {
        return modelName;
    }
}
