/*
 * Immutable input handed to a CustomSplitter: the split configuration, the text to split and the
 * segment entry type. createEntryDynamicObject builds each new row from that stored type, so every
 * row a splitter creates through it has the segment entry's structure.
 */
package kd.bos.gptas.api.km.split;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 拆分事件：拆分配置、待拆分文本和分段分录的类型
 */
public class SplitEvent {

    private final SplitConfig splitConfig;

    private final String content;

    private final DynamicObjectType segmentEntityType;

    public SplitEvent(SplitConfig splitConfig, String content, DynamicObjectType segmentEntityType) {
        this.splitConfig = splitConfig;
        this.content = content;
        this.segmentEntityType = segmentEntityType;
    }

    public SplitConfig getSplitConfig() {
        return splitConfig;
    }

    public String getContent() {
        return content;
    }

    public DynamicObjectType getSegmentEntityType() {
        return segmentEntityType;
    }

    /**
     * 新建一行分段分录
     */
    public DynamicObject createEntryDynamicObject() {
        return new DynamicObject(segmentEntityType);
    }
}
