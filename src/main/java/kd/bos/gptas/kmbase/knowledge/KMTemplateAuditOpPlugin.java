/*
 * Operation plugin that runs after the audit transaction and hands the audited knowledge records
 * to KMVectorSaveTask for vector storage. initialize builds a KnowledgeVectorService from the
 * split config's embedding model for the entity type held by the KMTemplateOpPlugin base class.
 * onPreparePropertys loads the name, group, and segment-row fields. insert2VectorLib passes
 * handler class names, read from the operation variables, to the save task and starts the page
 * progress bar when a pageId is supplied. insert2VectorLib_Bak builds chunks directly from the
 * segment rows and submits them itself, marking the records as failed if submission throws.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.commonutils.ChunkUtils;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.gptas.kmbase.progress.KnlProgress;
import kd.bos.gptas.kmbase.progress.KnlProgressBuilder;
import kd.bos.gptas.kmbase.service.KMVectorSaveTask;
import kd.bos.gptas.kmbase.service.KnowledgeVectorService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class KMTemplateAuditOpPlugin extends KMTemplateOpPlugin {

    private static final Log log = LogFactory.getLog(KMTemplateAuditOpPlugin.class);

    /**
     * Set in initialize and used by insert2VectorLib_Bak to submit chunks and to handle the save
     * callback.
     */
    private KnowledgeVectorService vectorService;

    @Override
    public void initialize(InitOperationArgs e) {
        // The split config is looked up by the entity name of the operation's billEntityType; its
        // embedding model decides which vector service is created.
        SplitConfig splitConfig = KMConfigReader.getSplitConfig(billEntityType.getName());
        //模型
        this.vectorService = KnowledgeVectorService.create(splitConfig.getEmbeddingModel());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The operation loads only the properties listed here, so the segment entry and its
        // segment_tag and segmenttype fields must be added for chunks to be built from them.
        e.getFieldKeys().add("inputcontent_tag");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("group.id");
        e.getFieldKeys().add("segmententity");
        e.getFieldKeys().add("segmententity.id");
        e.getFieldKeys().add("segmententity.segment_tag");
        e.getFieldKeys().add("segmententity.segmenttype");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        //完成后入向量库，如果失败逻辑另外处理
        insert2VectorLib(e.getDataEntities(),billEntityType.getName());
    }

    // 迭代向量入库表方案
    private void insert2VectorLib(DynamicObject[] dynamicObjects, String entityNumber) {
        List<String> handlerClasses = new ArrayList<>(16);
        // Any variable whose key starts with "handlerclass", such as handlerclass1 or
        // handlerclass_x, adds its value as a handler class name; the order follows the map's
        // iteration order.
        Map<String, String> variables = getOption().getVariables();
        for (Map.Entry<String, String> kv : variables.entrySet()) {
            if (kv.getKey().startsWith("handlerclass")) {
                handlerClasses.add(kv.getValue());
            }
        }
        // The save task is started first, and the progress bar only afterwards.
        KMVectorSaveTask.start(entityNumber, dynamicObjects, handlerClasses.toArray(new String[0]));

        // 启动页面进度
        if (variables.containsKey("pageId")) {
            // The progress bar is started only when the calling page passed its pageId as an
            // operation variable.
            String pageId = variables.get("pageId");
            new KnlProgressBuilder().start(pageId);
        }
    }
    private void insert2VectorLib_Bak(DynamicObject[] dynamicObjects, String entityNumber) {
        List<Chunk> chunks = new ArrayList<>(dynamicObjects.length);
        // The group id is read only if the entity declares a "group" property; otherwise every
        // chunk carries group id 0.
        boolean isGroupKM = EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("group");
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long groupId = 0L;
            if (isGroupKM) {
                groupId = dynamicObject.getLong("group.id");
            }

            // Each segment row becomes one chunk keyed by the row id and linked to its record by
            // knowledge id, so a record with three rows gives three chunks.
            DynamicObjectCollection segmentEntities = dynamicObject.getDynamicObjectCollection("segmententity");
            for (DynamicObject segmentRow : segmentEntities) {
                Chunk chunk = new Chunk();
                chunk.setId(segmentRow.getLong("id"));
                chunk.setEntityId(entityNumber);
                chunk.setKnowledgeId(dynamicObject.getLong("id"));
                chunk.setContent(segmentRow.getString("segment_tag"));
                chunk.setChunkType(segmentRow.getString("segmenttype"));
                chunk.setGroupId(groupId);
                chunks.add(chunk);
            }
        }

        // The callback passed with the chunks calls ChunkUtils.batchSaveCallBack with this service
        // and entity, and the returned task id is put in the KnlProgress cache for this entity.
        String taskId = null;
        try {
            // 入向量库入库
            taskId = vectorService.submitSaveTaskForKnl(chunks, vectorKnowledgeModels ->
                    ChunkUtils.batchSaveCallBack(vectorService, entityNumber, vectorKnowledgeModels)
            );

            // 绑定申请缓存id
            new KnlProgress(entityNumber).putTaskIdToCache(taskId);

            // 启动页面进度
            Map<String, String> variables = getOption().getVariables();
            if (variables.containsKey("pageId")) {
                String pageId = variables.get("pageId");
                new KnlProgressBuilder().start(pageId);
            }
        } catch (Exception e) {
            // 记录失败状态
            Map<Object, DynamicObject> objectMap = BusinessDataReader.loadFromCache(chunks.stream().map(Chunk::getKnowledgeId).toArray(Long[]::new), EntityMetadataCache.getDataEntityType(entityNumber));
            List<DynamicObject> dynamicObjectList = new ArrayList<>(objectMap.size());
            for (Map.Entry<Object, DynamicObject> entry : objectMap.entrySet()) {
                DynamicObject value = entry.getValue();
                value.set("uploadstatus", "F");
                // The failure message starts with the current request's trace id so it can be
                // matched to the logs.
                String msg = "traceId is :" + RequestContext.get().getTraceId() + "," + e.getMessage();
                // failmsg keeps at most the first 200 characters; a 250-character message is cut
                // to 200.
                value.set("failmsg", msg.length() > 200 ? msg.substring(0, 200) : msg);
                dynamicObjectList.add(value);
            }
            // The records marked F are written back with SaveServiceHelper.update, and the
            // exception is not rethrown.
            SaveServiceHelper.update(dynamicObjectList.toArray(new DynamicObject[0]));
        }
    }
}
