/*
 * Implements VectorService for one embedding model, whose vector store is created once in the
 * constructor. search embeds the query text, searches the store and numbers the results from 1,
 * and delete forwards only non-empty id lists to the store. batchSave fills in missing entity ids,
 * submits the chunks to a VectorTaskManager along with the plugin list and the listeners, then
 * reloads the task to judge success. Subclasses can replace the plugin list and choose the
 * embedding service per entity.
 */
package kd.bos.gptas.common;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.gptas.common.vectortask.VectorTaskManager;
import kd.bos.gptas.common.vectortask.storage.VectorTaskStorage;

/**
 * 向量服务实现：用向量模型向量化文本，通过该模型的向量库写入、检索和删除
 */
public class VectorServiceImpl implements VectorService {

    protected final EmbeddingModel embeddingModel;

    protected final VectorStoreService vectorStore;

    /**
     * Empty by default, so batchSave runs no VectorStorePlugin unless a subclass calls
     * setVectorStorePlugin.
     */
    private List<VectorStorePlugin> vectorStorePluginList = Collections.emptyList();

    /**
     * A copy-on-write list, so a listener can be added while another save is iterating over the
     * list, without a concurrent modification error.
     */
    private final List<Consumer<Integer>> embeddingCompleteListeners = new CopyOnWriteArrayList<>();

    public VectorServiceImpl(EmbeddingModel embeddingModel) {
        this.embeddingModel = embeddingModel;
        this.vectorStore = VectorStoreFactory.create(embeddingModel);
    }

    protected void setVectorStorePlugin(List<VectorStorePlugin> vectorStorePlugins) {
        this.vectorStorePluginList = vectorStorePlugins;
    }

    protected List<VectorStorePlugin> getVectorStorePluginList() {
        return vectorStorePluginList;
    }

    /**
     * 向量化这些实体的分段所用的服务；实体共用本服务的向量模型
     */
    protected EmbeddingService getEmbeddingService(List<String> entityIds) {
        // Ignores entityIds and builds a new service on each call; subclasses can override this to
        // pick a model per entity.
        return new EmbeddingService(embeddingModel);
    }

    @Override
    public List<VectorResult> search(List<String> entityIds, String text, int topK) {
        // Null knowledge ids and chunk ids mean the search is not restricted by either.
        return search(entityIds, null, null, text, topK);
    }

    /**
     * 检索，可限定知识 id 和分段 id（为 null 时不限定）
     *
     * @return 按相似度排序的结果，排名从 1 开始
     */
    public List<VectorResult> search(List<String> entityIds, List<Long> knowledgeIds, List<Long> chunkIds, String text, int topK) {
        List<Double> vector = getEmbeddingService(entityIds).embed(text);
        List<VectorResult> results = vectorStore.search(entityIds, knowledgeIds, chunkIds, vector, topK);
        for (int i = 0; i < results.size(); i++) {
            // Replaces any rank the store set, following list order; for example, the third result
            // gets rank 3.
            results.get(i).setRank(i + 1);
        }
        return results;
    }

    @Override
    public void delete(String entityNumber, List<Long> ids) {
        // Null or empty ids skip the store call entirely.
        if (ids != null && !ids.isEmpty()) {
            vectorStore.delete(entityNumber, ids);
        }
    }

    @Override
    public VectorTask getSaveTask(String taskId) {
        return new VectorTaskStorage().getVectorTaskInfo(taskId);
    }

    /**
     * 作为一个向量任务同步分批处理，每批成功入库后通知监听者该批成功的分段数
     */
    @Override
    public boolean batchSave(String entityId, List<Chunk> chunks) {
        // Only chunks with a null entity id take the argument; chunks already tagged keep their
        // own value even if it differs.
        chunks.stream().filter(chunk -> chunk.getEntityId() == null).forEach(chunk -> chunk.setEntityId(entityId));
        VectorTaskManager taskManager = new VectorTaskManager(getEmbeddingService(Collections.singletonList(entityId)),
                vectorStore, vectorStorePluginList);
        // After each batch, every registered listener receives that batch's count of successfully
        // stored chunks.
        String taskId = taskManager.submit(chunks, successChunks ->
                embeddingCompleteListeners.forEach(listener -> listener.accept(successChunks.size())));
        // Success requires the stored success count to equal the input size; for example, 9 stored
        // out of 10 returns false.
        return getSaveTask(taskId).getSuccessChunkCount() == chunks.size();
    }

    @Override
    public void addEmbeddingCompleteListener(Consumer<Integer> listener) {
        embeddingCompleteListeners.add(listener);
    }
}
