package kd.bos.gptas.kmbase.service;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.km.split.SplitConfig;

/**
 * @desc 单据知识内容向量化处理器
 *      每个单据执行时，会将所有注册的处理器依次执行，第一个是知识的分段向量化处理器，同时可以自己注册扩展的向量转换器
 *
 *
 */
public interface EmbeddingTransactionHandler {

    /**
     * 获取分段数量，仅统计，向量的分段在save方法中处理
     * @param data
     */
    int getChunkCount(DynamicObject data);


    /**
     * 具体实现批量保存数据
     * @param entityId
     * @param splitConfig
     * @param data
     * @param chunkConsumer
     */
    void save(String entityId, SplitConfig splitConfig, DynamicObject data, Consumer<Integer> chunkConsumer);


    /**
     * 删除所有向量数据
     * @param entityId
     * @param splitConfig
     * @param data
     */
    void deleteAll(String entityId, SplitConfig splitConfig, DynamicObject data);
}
