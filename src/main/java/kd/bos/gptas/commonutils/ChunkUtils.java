/*
 * Applies the results of a vectorization batch back to the knowledge records of one entity. All
 * records are read in one cache load keyed by knowledge id. Each model is then classed as
 * succeeded, failed or withdrawn. Writes are held until the end: succeeded and failed records are
 * saved as two updates, and the chunks of withdrawn records are deleted from the vector store in
 * one call.
 */
package kd.bos.gptas.commonutils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.kmbase.service.KnowledgeVectorService;
import kd.bos.gptas.kmbase.vectortask.model.KnowledgeVectorModel;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChunkUtils {

    public static void batchSaveCallBack(KnowledgeVectorService vectorService, String entityNumber, List<KnowledgeVectorModel> vectorKnowledgeModels) {
        List<DynamicObject> successKnl = new ArrayList<>();
        List<DynamicObject> failKnl = new ArrayList<>();
        List<Long> chunkIdsToDelete = new ArrayList<>();

        // The ids follow the order of the model list. An id with no cached record is skipped in
        // the loop below.
        Object[] ids = vectorKnowledgeModels.stream().map(KnowledgeVectorModel::getKnowledgeId).toArray();
        Map<Object, DynamicObject> callbackDyObjs = BusinessDataReader.loadFromCache(ids, EntityMetadataCache.getDataEntityType(entityNumber));

        vectorKnowledgeModels.forEach(vectorKnowledgeModel -> {
            DynamicObject dynamicObject = callbackDyObjs.get(vectorKnowledgeModel.getKnowledgeId());
            if (null == dynamicObject) {
                return; // 找不到数据，直接忽略
            }
            // Only records in status "C" take the result. Under any other status the chunks were
            // built for nothing, so they are queued for deletion and the record is left unchanged.
            if (!"C".equals(dynamicObject.getString("status"))) {
                // 如果问答流程撤回了，状态不是已提交，删除向量数据
                chunkIdsToDelete.addAll(vectorKnowledgeModel.getChunkIds());
                return;// 单据已经不是已提交了，不再处理回调结果
            }
            // Success needs every chunk to have succeeded. For example, 10 chunks with 9 successes
            // marks the record "F".
            if (vectorKnowledgeModel.getChunkIds().size() == vectorKnowledgeModel.getSuccessedChunkIds().size()) {
                dynamicObject.set("uploadstatus", "S");
                dynamicObject.set("failmsg", "");
                successKnl.add(dynamicObject);
            } else {
                dynamicObject.set("uploadstatus", "F");
                String traceId = vectorKnowledgeModel.getTraceId();
                // When the model carries no trace id, the current request's trace id is used, so
                // the message always names one.
                if (traceId == null) {
                    traceId = RequestContext.get().getTraceId();
                }
                String msg = "traceId is :" + traceId + (vectorKnowledgeModel.getErrorMessage() == null ? "" : ("," + vectorKnowledgeModel.getErrorMessage()));
                // The message is cut to its first 200 characters.
                dynamicObject.set("failmsg", msg.length() > 200 ? (msg.substring(0, 200)) : msg);
                failKnl.add(dynamicObject);
            }
        });
        if (!successKnl.isEmpty()) {
            SaveServiceHelper.update(successKnl.toArray(new DynamicObject[0]));
        }
        if (!failKnl.isEmpty()) {
            SaveServiceHelper.update(failKnl.toArray(new DynamicObject[0]));
        }
        if (!chunkIdsToDelete.isEmpty()) {
            vectorService.delete(entityNumber, chunkIdsToDelete);
        }
    }
}
