package kd.bos.gptas.api;

import java.util.List;

import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.KMSearchOption;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.kmbase.service.KnowledgeVectorService;
import kd.bos.orm.query.QFilter;

/**
 * 知识检索服务
 */
public interface KMSearchService {

    static KMSearchService create(EmbeddingModel embeddingModel) {
        return KnowledgeVectorService.create(embeddingModel);
    }

    /**
     * 在知识实体中检索
     *
     * @param entityId 知识实体编码
     * @param filters  知识（及分段）的过滤条件，可为空
     * @param content  检索文本
     * @param topK     返回数量
     * @param option   检索选项，可为空
     * @return 检索结果
     */
    List<VectorResult> search(String entityId, QFilter[] filters, String content, int topK, KMSearchOption option);
}
