package kd.bos.gptas.kmbase.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.harness.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J13: saving a knowledge record through the operation runs KMTemplateSaveOpPlugin, which splits its content. */
class KMTemplateSaveOpPluginTest {
    private static final String ENTITY = "knl_demo";

    @BeforeEach
    void setUp() {
        Host.start();
        DynamicObject config = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_knl_kmconfig"));
        config.set("number", ENTITY);
        config.set("kmformid", ENTITY);
        config.set("indexmethod", EmbeddingModel.values()[0].name());
        config.set("chunksize", 40);
        config.set("separators", "\n");
        config.set("vector", true);
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    private static String content(String word, int lines) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines; i++) {
            text.append(word).append(' ').append(i).append(" of the knowledge text, long enough to fill a chunk.\n");
        }
        return text.toString();
    }

    @Test
    void saveSplitsContentIntoSegmentsNumberedFromOne() {
        DynamicObject knowledge = (DynamicObject) EntityMetadataCache.getDataEntityType(ENTITY).createInstance();
        knowledge.set("name", "demo");
        knowledge.set("type", "common");
        knowledge.set("inputcontent_tag", content("Line", 5));

        OperationResult result = OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{knowledge}, OperateOption.create());

        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo().isEmpty() ? "" : result.getAllErrorOrValidateInfo().get(0).getMessage()));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), ENTITY);
        DynamicObjectCollection segments = stored.getDynamicObjectCollection("segmententity");
        assertTrue(segments.size() >= 5, "segments: " + segments.size());
        for (int i = 0; i < segments.size(); i++) {
            DynamicObject segment = segments.get(i);
            assertEquals(i + 1, segment.getInt("seq"));
            assertNotEquals(0L, segment.getLong("id"));
            assertEquals("1", segment.getString("creatway"));
            assertTrue(segment.getString("segment_tag").startsWith("Line"));
        }

        // Saved again unchanged, the segments stay; a changed content is split again.
        long firstId = segments.get(0).getLong("id");
        OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{stored}, OperateOption.create());
        assertEquals(firstId, stored.getDynamicObjectCollection("segmententity").get(0).getLong("id"));
        stored.set("inputcontent_tag", content("Row", 2));
        OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{stored}, OperateOption.create());
        DynamicObjectCollection again = BusinessDataServiceHelper.loadSingle(stored.getPkValue(), ENTITY).getDynamicObjectCollection("segmententity");
        assertTrue(again.get(0).getString("segment_tag").startsWith("Row"));
        assertEquals(again.size(), again.get(again.size() - 1).getInt("seq"));
    }
}
