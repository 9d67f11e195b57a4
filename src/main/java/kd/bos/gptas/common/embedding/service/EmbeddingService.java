/*
 * Turns texts into vectors by calling getEmbeddings on the AI service with the model's constant
 * name, then validates the reply. The list form checks that one vector comes back per text and
 * that each has the model's dimension, then converts the numbers to doubles. The single-text form
 * wraps the text in a one-item list and returns the first vector.
 */
package kd.bos.gptas.common.embedding.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.servicehelper.AIServiceProxy;

/**
 * 向量化服务：通过 AI 服务的向量模型把文本转为向量
 */
public class EmbeddingService {

    private static final String SYSTEM_TYPE = "bos-gptas-common";

    private final EmbeddingModel embeddingModel;

    public EmbeddingService(EmbeddingModel embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    public EmbeddingModel getEmbeddingModel() {
        return embeddingModel;
    }

    /**
     * @return 与 texts 顺序一致的向量，维度为模型的维度
     */
    public List<List<Double>> embed(List<String> texts) {
        // Empty input returns an empty list without making a remote call.
        if (texts.isEmpty()) {
            return new ArrayList<>(0);
        }
        @SuppressWarnings("unchecked")
        List<List<Number>> vectors = (List<List<Number>>) AIServiceProxy.invokeAICCServiceMethod("AiccService",
                "getEmbeddings", embeddingModel.name(), texts);
        // A count mismatch would pair vectors with the wrong texts, so it raises a business
        // exception.
        if (vectors == null || vectors.size() != texts.size()) {
            throw new KDBizException(String.format(ResManager.loadKDString("向量模型%s返回的向量数量不正确。", "EmbeddingService_0", SYSTEM_TYPE),
                    embeddingModel.name()));
        }
        List<List<Double>> results = new ArrayList<>(vectors.size());
        for (List<Number> vector : vectors) {
            // For example, a 1536-length vector returned for BAIDU_EMBEDDING_V1, whose dimension
            // is 384, is rejected.
            if (vector == null || vector.size() != embeddingModel.getDimension()) {
                throw new KDBizException(String.format(ResManager.loadKDString("向量模型%1$s返回的向量维度不是%2$s。", "EmbeddingService_1", SYSTEM_TYPE),
                        embeddingModel.name(), embeddingModel.getDimension()));
            }
            List<Double> values = new ArrayList<>(vector.size());
            // The reply may hold any Number subtype; doubleValue normalizes each value.
            for (Number value : vector) {
                values.add(value.doubleValue());
            }
            results.add(values);
        }
        return results;
    }

    public List<Double> embed(String text) {
        return embed(Collections.singletonList(text)).get(0);
    }
}
