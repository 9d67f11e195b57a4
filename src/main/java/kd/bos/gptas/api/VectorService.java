package kd.bos.gptas.api;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.common.VectorServiceImpl;

/**
 * 向量服务：分段向量化入库、检索和删除
 */
public interface VectorService {

    static VectorService create(EmbeddingModel embeddingModel) {
        return new VectorServiceImpl(embeddingModel);
    }

    /**
     * 在指定实体的向量中检索
     *
     * @param entityIds 实体编码
     * @param text      检索文本
     * @param topK      返回数量
     * @return 按相似度排序的结果，排名从 1 开始
     */
    List<VectorResult> search(List<String> entityIds, String text, int topK);

    /**
     * 删除分段 id 或知识 id 在 ids 中的向量
     */
    void delete(String entityNumber, List<Long> ids);

    VectorTask getSaveTask(String taskId);

    /**
     * 向量化并保存分段
     *
     * @return 是否全部保存成功
     */
    boolean batchSave(String entityId, List<Chunk> chunks);

    /**
     * 监听每批向量化完成的分段数量
     */
    void addEmbeddingCompleteListener(Consumer<Integer> listener);
}
