/*
 * Base operation plugin for knowledge templates that regenerates each entity's segment entries
 * from its input content. onPreparePropertys makes the operation load the type, content and
 * segment fields that splitContent reads, and subclasses call splitContent before their
 * transaction. splitContent loads the split config once per call and, per entity, re-splits only
 * when the content or type changed or no segments exist yet.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.gptas.api.km.KMType;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.gptas.kmbase.newsplitter.CommonSplitBuilder;
import kd.bos.gptas.kmbase.utils.KnowledgeUtils;

public class KMTemplateOpPlugin extends AbstractOperationServicePlugIn {
    /** 手动分段 */
    private static final String CHUNK_SELF_BUILD = "2";

    /**
     * Option variable checked by the submit plugin; only its presence matters there.
     */
    protected static final String IS_NEED_SPLIT = "isNeedSplit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("inputcontent_tag");
        // Segment columns, including creatway, must be loaded so splitContent can keep manual
        // segments and renumber the rest.
        e.getFieldKeys().add("segmententity");
        e.getFieldKeys().add("segmententity.segment");
        e.getFieldKeys().add("segmententity.segmenttype");
        e.getFieldKeys().add("segmententity.extendcontent");
        e.getFieldKeys().add("segmententity.seghits");
        e.getFieldKeys().add("segmententity.creatway");
    }

    public void splitContent(DynamicObject[] eDataEntities, String entityNumber) {
        SplitConfig splitConfig = KMConfigReader.getSplitConfig(entityNumber);
        for (DynamicObject entity : eDataEntities) {
            // Dirty properties are those changed since the entity was loaded, so an untouched
            // entity with segments is left alone.
            List<IDataEntityProperty> changedProps = entity.getDataEntityState().GetDirtyProperties();
            Set<String> changedPropNumbers = changedProps.stream().map(IMetadata::getName).collect(Collectors.toSet());
            //内容或知识类型有变更，或尚无分段时，重新切分
            DynamicObjectCollection segmentEntity = entity.getDynamicObjectCollection("segmententity");
            if(changedPropNumbers.contains("inputcontent_tag")||changedPropNumbers.contains("type") || segmentEntity.isEmpty()) {
                String type= entity.getString("type");
                String fileExt="";
                // fileExt is an optional option variable; without it an unspecified type falls
                // back to the common type.
                if (this.getOption().containsVariable("fileExt")) {
                    fileExt = this.getOption().getVariableValue("fileExt");
                }
                if (StringUtils.isBlank(type) || "auto".equals(type)) {
                    //未指定类型时，按文件扩展名推断，否则取通用类型
                    if (StringUtils.isNotBlank(fileExt)) {
                        type = KnowledgeUtils.getSplitTypeByExtention(fileExt, false);
                    } else {
                        type = KMType.common.getName();
                    }
                    // The resolved type is written back, so the entity stores a concrete type
                    // instead of blank or auto.
                    entity.set("type",type);
                }
                String content = entity.getString("inputcontent_tag");
                // One config object is shared by every entity in the loop, so its type is set
                // again before each split.
                splitConfig.setType(type);
                List<DynamicObject> entryRows = CommonSplitBuilder.doSplit(splitConfig, content);
                //删除已切割的分段，保留手动分段
                segmentEntity.removeIf(chunk -> !CHUNK_SELF_BUILD.equals(chunk.get("creatway")));
                segmentEntity.addAll(entryRows);
                // 重新编号分段序号
                for (int i = 0; i < segmentEntity.size(); i++) {
                    segmentEntity.get(i).set("seq", i + 1);
                }
            }
        }
    }
}
