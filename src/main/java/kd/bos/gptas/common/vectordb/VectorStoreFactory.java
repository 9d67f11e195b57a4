package kd.bos.gptas.common.vectordb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;

/**
 * Hands out one vector store per embedding model, opened through the connector the host registers.
 */
public class VectorStoreFactory {

    private static final Map<EmbeddingModel, VectorStoreService> STORES = new ConcurrentHashMap<>(4);
    private static volatile Function<EmbeddingModel, VectorStoreService> connector;

    private VectorStoreFactory() {
    }

    /**
     * Sets how a store is opened for a model; stores opened before are dropped.
     */
    public static void setConnector(Function<EmbeddingModel, VectorStoreService> storeConnector) {
        connector = storeConnector;
        STORES.clear();
    }

    public static VectorStoreService create(EmbeddingModel embeddingModel) {
        Function<EmbeddingModel, VectorStoreService> current = connector;
        if (current == null) {
            throw new KDBizException(ResManager.loadKDString("未配置向量数据库。", "VectorStoreFactory_0", "bos-gptas-common"));
        }
        return STORES.computeIfAbsent(embeddingModel, current);
    }
}
