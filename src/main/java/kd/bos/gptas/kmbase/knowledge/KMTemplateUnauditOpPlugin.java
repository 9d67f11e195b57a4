/*
 * Clears the vectors of all segments of the entries being unaudited and resets their upload status
 * fields. initialize builds the vector service from the entity's embedding model before
 * beforeExecuteOperationTransaction uses it. Segment ids from every entity are gathered, deleted
 * from the vector store in one call, and the entities are then written back with failmsg cleared
 * and uploadstatus set from whether any segment was indexed.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.gptas.kmbase.service.KnowledgeVectorService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 反审核时，删除知识库里的向量数据。
 *
 */
public class KMTemplateUnauditOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(KMTemplateUnauditOpPlugin.class);


    /**
     * Set in initialize; null until the operation has been initialized.
     */
    private KnowledgeVectorService vectorService;

    @Override
    public void initialize(InitOperationArgs e) {
        SplitConfig splitConfig = KMConfigReader.getSplitConfig(this.billEntityType.getName());
        vectorService = KnowledgeVectorService.create(splitConfig.getEmbeddingModel());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the status fields written by initField and the per-segment index flag read in
        // deleteKnlFromMilvus.
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("failmsg");
        e.getFieldKeys().add("uploadstatus");
        e.getFieldKeys().add("segmententity");
        e.getFieldKeys().add("segmententity.id");
        e.getFieldKeys().add("segmententity.hasgenindex");
        e.getFieldKeys().add("segmententity.segment_tag");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        deleteKnlFromMilvus(e.getDataEntities());
    }

    private void deleteKnlFromMilvus(DynamicObject[] dyObjs) {
        List<Long> idList = new ArrayList<>();
        List<DynamicObject> delObject = new ArrayList<>();
        for (DynamicObject dyObj : dyObjs) {
            try {
                // Becomes true once any segment reports hasgenindex; later segments are no longer
                // read for it.
                boolean hasGenIndex = false;
                DynamicObjectCollection segmengEntities=dyObj.getDynamicObjectCollection("segmententity");
                for(DynamicObject segmentRow:segmengEntities) {
                    idList.add(segmentRow.getLong("id"));
                    // Segments without the hasgenindex property are skipped for the flag but their
                    // ids are still collected.
                    boolean contains = segmentRow.containsProperty("hasgenindex");
                    if(!hasGenIndex && contains) {
                        hasGenIndex=segmentRow.getBoolean("hasgenindex");
                    }
                }
                initField(dyObj,hasGenIndex);
                delObject.add(dyObj);
            } catch (Exception e) {
                log.error(e);
            }
        }
        // One delete call covers the segment ids of all entities in the batch.
        this.vectorService.delete(this.billEntityType.getName(), idList);
        // Writes the status changes made by initField back for every entity that was processed
        // without error.
        SaveServiceHelper.update(delObject.toArray(new DynamicObject[0]));
    }
    //更新业务数据
    private void initField(DynamicObject dyObj, boolean hasGenIndex) {
        dyObj.set("failmsg", "");
        if(hasGenIndex) {
            dyObj.set("uploadstatus", "G");
        }else {
            dyObj.set("uploadstatus", "I");
        }

    }

}
