package kd.bos.gptas.common;

import java.util.List;

import kd.bos.gptas.api.vector.Chunk;

/**
 * 向量库插件：分段写入向量库前的补充处理
 */
public interface VectorStorePlugin {

    /**
     * 分段向量化并写入向量库前调用，可补全分段信息（随分段一起存入向量库，检索时带回）
     */
    default void beforeInsert(List<Chunk> chunks) {
    }
}
