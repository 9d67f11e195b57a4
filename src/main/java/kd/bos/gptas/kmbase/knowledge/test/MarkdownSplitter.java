/*
 * Plugs a markdown-header splitter into the custom split hook. The event's content goes through a
 * LargeMarkdownSplitter, and each resulting document, as a string, fills an entry object made by
 * the event. The rows therefore carry the event's segment entity type, which the builder checks
 * before accepting them.
 */
package kd.bos.gptas.kmbase.knowledge.test;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.km.CustomSplitter;
import kd.bos.gptas.api.km.split.SplitEvent;
import kd.bos.gptas.common.splitter.LargeMarkdownSplitter;
import kd.bos.gptas.common.splitter.MarkdownHeaderTextSplitter;

/**
 * Sample custom splitter. Each header-split document becomes one segment row with "creatway" "1",
 * numbered from 1 like the default split. Unlike the default split, it sets no "segmenttype".
 */
public class MarkdownSplitter implements CustomSplitter {
    private static final String BOS_GPTAS_KM = "bos-gptas-km";
    /**
     * Held per instance, so every split call on this plugin reuses the same splitter.
     */
    private MarkdownHeaderTextSplitter splitter = new LargeMarkdownSplitter();

    @Override
    public List<DynamicObject> split(SplitEvent event) {
        String text = event.getContent();
        // If no documents come back, an empty list is returned, and the builder moves on to the
        // next custom splitter or to its default split.
        List<MarkdownHeaderTextSplitter.Document> documents = splitter.splitText(text);
        List<DynamicObject> dynamicObjectList = new ArrayList<>(documents.size());
        int i = 1;
        for (MarkdownHeaderTextSplitter.Document document : documents) {
            DynamicObject dynamicObject = event.createEntryDynamicObject();
            dynamicObject.set("segment_tag", document.toString());
            dynamicObject.set("creatway", "1");
            dynamicObject.set("seq", i);
            dynamicObjectList.add(dynamicObject);
            i++;
        }
        return dynamicObjectList;
    }
}
