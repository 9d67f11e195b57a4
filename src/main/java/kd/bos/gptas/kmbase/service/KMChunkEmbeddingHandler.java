/*
 * Turns each row of a knowledge bill's "segmententity" collection into a vector chunk. All of a
 * bill's chunks are written in one batch through KnowledgeVectorServiceImpl, built for the
 * configured embedding model. Progress goes back through the consumer passed to save. deleteAll
 * removes the vectors stored for the bill's id, and the save task uses it to roll back.
 * getChunkCount counts the same rows that save converts.
 */
package kd.bos.gptas.kmbase.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @desc 知识分段内容向量处理器
 */
class KMChunkEmbeddingHandler implements EmbeddingTransactionHandler {

    private Log logger = LogFactory.getLog(KMChunkEmbeddingHandler.class);

    @Override
    public int getChunkCount(DynamicObject data) {
        DynamicObjectCollection segmentEntities = data.getDynamicObjectCollection("segmententity");
        // There is one chunk per segment row, and an empty collection counts 0.
        return segmentEntities.size();
    }

    @Override
    public void save(String entityId, SplitConfig splitConfig, DynamicObject data, Consumer<Integer> chunkConsumer) {

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        List<Chunk> chunks = new ArrayList<>(16);
        // The group id is read only for entities that have a "group" property; otherwise every
        // chunk gets group 0.
        boolean isGroupKM = dataEntityType.getProperties().containsKey("group");
        Long groupId = 0L;
        if (isGroupKM) {
            try{
                groupId = data.getLong("group_id");
            } catch (NumberFormatException ignore){
                logger.warn("group_id is not number");
            }
        }
        DynamicObjectCollection segmentEntities = data.getDynamicObjectCollection("segmententity");
        for (DynamicObject segmentRow : segmentEntities) {
            Chunk chunk = new Chunk();
            // The chunk id reuses the segment row id, and the knowledge id is the bill id, which
            // deleteAll later deletes by.
            chunk.setId(segmentRow.getLong("id"));
            chunk.setEntityId(entityId);
            chunk.setKnowledgeId(data.getLong("id"));
            chunk.setContent(segmentRow.getString("segment_tag"));
            chunk.setChunkType(segmentRow.getString("segmenttype"));
            chunk.setGroupId(groupId);
            chunks.add(chunk);
        }
        KnowledgeVectorServiceImpl knowledgeVectorService = new KnowledgeVectorServiceImpl(splitConfig.getEmbeddingModel());
        // Each embedding-complete notice is passed on to the caller's consumer, which the save
        // task uses to add to its finished chunk count.
        knowledgeVectorService.addEmbeddingCompleteListener(chunkConsumer::accept);
        boolean result = knowledgeVectorService.batchSave(entityId, chunks);
        // A failed batch becomes a business exception, so the caller rolls back and marks the bill
        // failed.
        if (!result) {
            throw new KDBizException(GptasErrorCode.VECTOR_STORE_WRITE_ERROR.toErrorCode());
        }
    }

    @Override
    public void deleteAll(String entityId, SplitConfig splitConfig, DynamicObject data) {
        KnowledgeVectorServiceImpl knowledgeVectorService = new KnowledgeVectorServiceImpl(splitConfig.getEmbeddingModel());
        // Deletes by the bill id alone, so all of that bill's chunks go in one call.
        knowledgeVectorService.delete(entityId, Collections.singletonList(data.getLong("id")));
    }
}
