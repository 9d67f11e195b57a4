/*
 * Turns content into segment entry rows for a knowledge form. doSplit builds a SplitEvent holding
 * the config, the content and the item type of the form's "segmententity" collection. It then asks
 * each CustomSplitter registered for the form, in order; the first non-empty result wins, provided
 * every row has that item type. Otherwise commonSplit picks a built-in splitter by config type,
 * runs it with up to two fallbacks, and wraps each piece as a row.
 */
package kd.bos.gptas.kmbase.newsplitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.gptas.api.km.CustomSplitter;
import kd.bos.gptas.api.km.KMType;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.km.split.SplitEvent;
import kd.bos.gptas.kmbase.common.KMEntityImportPluginService;
import kd.bos.gptas.kmbase.newsplitter.impl.ExcelSplitterServiceImpl;
import kd.bos.gptas.kmbase.newsplitter.impl.JavaCodeSplitterServiceImpl;
import kd.bos.gptas.kmbase.newsplitter.impl.KingScriptSplitterServiceImpl;
import kd.bos.gptas.kmbase.newsplitter.impl.QASplitterServiceImpl;
import kd.bos.gptas.kmbase.newsplitter.impl.TextSplitterServiceImpl;
import kd.bos.gptas.kmbase.newsplitter.result.SplitResult;
import kd.bos.gptas.kmbase.newsplitter.utils.RecursiveCharacterTextSplitter;

import org.apache.commons.lang3.StringUtils;

public class CommonSplitBuilder {
    private static final String BOS_GPTAS_KM = "bos-gptas-km";
    /**
     * Used whenever the config's chunk size is 0.
     */
    private static final int DEFAULT_CHUNCK_SIZE = 450;

    /**
     * 通用拆分
     *
     * @param config  拆分参数
     * @param content 拆分文本
     * @return 拆分结果
     */
    public static List<DynamicObject> doSplit(SplitConfig config, String content) {
        SplitEvent splitEvent = new SplitEvent(config, content, buildEntityType(config.getFormId()));
        List<CustomSplitter> customSplits = KMEntityImportPluginService.newInstance(config.getFormId(), CustomSplitter.class);
        for (CustomSplitter customSplitter : customSplits) {
            List<DynamicObject> splitResult = customSplitter.split(splitEvent);
            if (splitResult == null || splitResult.isEmpty()) {
                continue;
            }
            // A non-empty result of the wrong type aborts the whole split with an exception; it
            // does not fall through to later splitters or the default.
            if (!checkResultType(splitResult, splitEvent)) {
                throw new RuntimeException(ResManager.loadKDString("数据类型不正确。", "CommonSplitBuilder_0", BOS_GPTAS_KM, new Object[0]));
            }
            return splitResult;
        }
        // 默认拆分
        return commonSplit(splitEvent);
    }

    private static DynamicObjectType buildEntityType(String formId) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        // The form must declare a "segmententity" collection, or the cast and lookup fail.
        DynamicCollectionProperty segmentEntity = (DynamicCollectionProperty) dataEntityType.getProperty("segmententity");
        return (DynamicObjectType) segmentEntity.getItemType();
    }


    /**
     * 校验数据类型
     * @param splitResult 拆分结果
     * @param splitEvent 拆分事件
     * @return boolean
     */
    private static boolean checkResultType(List<DynamicObject> splitResult, SplitEvent splitEvent) {
        // Rows are matched by equals against the event's item type; empty lists never reach here
        // because doSplit skips them.
        return splitResult.stream().allMatch(res -> splitEvent.getSegmentEntityType().equals(res.getDataEntityType()));
    }

    /**
     * 默认拆分
     */
    private static List<DynamicObject> commonSplit(SplitEvent splitEvent) {
        ISplitterService splitter = buildSplitter(splitEvent.getSplitConfig());
        List<Object> splitRes = getSplitData(splitEvent, splitter);
        List<DynamicObject> dynamicObjectList = new ArrayList<>(splitRes.size());
        // seq is one-based, as the form and the save operation number segments.
        for (int i = 0; i < splitRes.size(); i++) {
            Object splitItem = splitRes.get(i);
            DynamicObject dynamicObject = splitEvent.createEntryDynamicObject();
            // Splitters may return SplitResult objects, which carry extended content and a type,
            // or plain objects, which are stored as the segment text with type "TEXT".
            if (splitItem instanceof SplitResult) {
                SplitResult res = (SplitResult) splitItem;
                String segContent = res.getContent();
                dynamicObject.set("segment_tag", segContent);
                dynamicObject.set("extendcontent_tag", res.getExtendContent());
                // A blank or null segment type falls back to "TEXT", so every default row has a
                // type.
                dynamicObject.set("segmenttype", StringUtils.isBlank(res.getSegmentType()) ? "TEXT" : res.getSegmentType());
                dynamicObject.set("seq", i + 1);
            } else {
                dynamicObject.set("segment_tag", splitItem);
                dynamicObject.set("segmenttype", "TEXT");
                dynamicObject.set("seq", i + 1);
            }
            // Every default row is marked creatway "1", as the sample custom splitter does.
            dynamicObject.set("creatway", "1");
            dynamicObjectList.add(dynamicObject);
        }
        return dynamicObjectList;
    }

    private static List<Object> getSplitData(SplitEvent splitEvent, ISplitterService splitter) {
        // 拆分
        List<Object> splitRes = splitter.split(splitEvent.getContent(), splitEvent.getSplitConfig().getChunkSize());
        // The configured variant only yields rows for splitters that override it; the interface
        // default returns an empty list.
        if (splitRes.isEmpty()) {
            // 带拆分配置重新拆分
            splitRes = splitter.split(splitEvent.getContent(), splitEvent.getSplitConfig().getChunkSize(), splitEvent.getSplitConfig());
        }
        // The last resort is a plain text split with settings built from the config, even when the
        // chosen splitter was already a text splitter.
        if (splitRes.isEmpty()) {
            // 最后兜底
            splitRes = new TextSplitterServiceImpl(buildText(splitEvent.getSplitConfig())).split(splitEvent.getContent(), splitEvent.getSplitConfig().getChunkSize());
        }
        return splitRes;
    }

    /**
     * Any type not matched below, including null, goes to the text splitter.
     */
    private static ISplitterService buildSplitter(SplitConfig config) {
        if (KMType.kingscript.getName().equals(config.getType())) {
            return new KingScriptSplitterServiceImpl();
        }
        if (KMType.java.getName().equals(config.getType())) {
            return new JavaCodeSplitterServiceImpl();
        }
        if (KMType.qa.getName().equals(config.getType())) {
            return new QASplitterServiceImpl();
        }
        if (KMType.excel.getName().equals(config.getType())) {
            return new ExcelSplitterServiceImpl();
        }
        // 其他类型都走普通拆分
        return new TextSplitterServiceImpl(buildText(config));
    }

    private static RecursiveCharacterTextSplitter buildText(SplitConfig config) {
        RecursiveCharacterTextSplitter recursiveCharacterTextSplitter = new RecursiveCharacterTextSplitter();
        // Example: a chunk size of 0 becomes 450, while 300 stays 300.
        recursiveCharacterTextSplitter.setChunkSize(config.getChunkSize() != 0 ? config.getChunkSize() : DEFAULT_CHUNCK_SIZE);
        recursiveCharacterTextSplitter.setChunkOverlap(config.getChunkover());
        if (StringUtils.isBlank(config.getSeparators())) {
            // This writes back into the caller's config, so a blank separator setting stays "\n"
            // for later use of the same config.
            config.setSeparators("\n");
        }
        // Separators are comma-delimited, e.g. "\n,;" gives ["\n", ";"], so a comma itself can
        // never be a separator.
        recursiveCharacterTextSplitter.setSeparators(Arrays.asList(config.getSeparators().split(",")));
        recursiveCharacterTextSplitter.setKeepSeparator(config.isKeepSeparator());
        return recursiveCharacterTextSplitter;
    }
}
