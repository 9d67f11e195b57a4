package kd.bos.gptas.kmbase.service;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.gptas.api.KMSearchService;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorTaskItem;
import kd.bos.gptas.kmbase.vectortask.model.KnowledgeVectorModel;

/**
 * Combines vector storage and knowledge search in one service, so a single instance both submits
 * chunks and answers searches.
 */
public interface KnowledgeVectorService extends VectorService, KMSearchService {

    /**
     * 创建提交片段信息的向量服务
     *
     * @param embeddingModel 带有模型信息的embedding
     * @return 返回向量服务
     */
    static KnowledgeVectorService create(EmbeddingModel embeddingModel) {
        // Each call builds a new implementation bound to the given embedding model; instances are
        // not shared.
        return new KnowledgeVectorServiceImpl(embeddingModel);
    }

    /**
     * 提交知识库
     *
     * @param chunks            切片信息
     * @param resultCallBack    向量入库结果回调
     * @return 向量入库任务ID
     */
    String submitSaveTaskForKnl(List<Chunk> chunks, Consumer<List<KnowledgeVectorModel>> resultCallBack);



    /**
     * 获取指定任务保存失败的向量化任务项
     * @param taskId 向量任务ID
     * @return 任务项
     */
    List<VectorTaskItem> getFailSaveTaskItems(String taskId);

    /**
     * 获取知识的向量知识
     * @param vtid 向量任务ID
     * @param knowledgeId 知识ID
     * @return 向量知识
     */
    KnowledgeVectorModel getVectorKnowledge(String vtid,Long knowledgeId);


    /**
     * 获取指定任务内的所有向量知识
     * @param vtid 向量任务ID
     * @return 向量知识列表
     */
    List<KnowledgeVectorModel> getVectorKnowledges(String vtid);

}
