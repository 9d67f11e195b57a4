/*
 * Checks that save and submit on the demo entity split a record's content into segment rows, and
 * provides the shared helpers that other knowledge tests import statically. content builds text of
 * numbered lines, knowledge builds an unsaved record holding that text, run executes an operation
 * and asserts success, and load and segments reread a stored record. Segments must be numbered
 * from one, keep their ids on an unchanged save and be rebuilt from new content, while manual rows
 * are kept.
 */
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
import kd.bos.gptas.kmbase.parser.ParserFixtures;
import kd.bos.harness.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saving and submitting a knowledge record through the operations split its content. */
class KMTemplateSaveOpPluginTest {
    static final String ENTITY = "knl_demo";

    @BeforeEach
    void setUp() {
        configure();
    }

    /** Starts the host and stores the knowledge base config of the demo entity (chunks of 40 characters). */
    static void configure() {
        Host.start();
        ParserFixtures.saveConfig(ENTITY, "vector", true);
    }

    static String content(String word, int lines) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines; i++) {
            // Each line is the word, its index from 0 and a fixed tail, so content("Line", 5)
            // gives five lines that each start with Line.
            text.append(word).append(' ').append(i).append(" of the knowledge text, long enough to fill a chunk.\n");
        }
        return text.toString();
    }

    static DynamicObject knowledge(String content) {
        // Created from the entity's metadata and not saved; common is the plain text split type.
        DynamicObject knowledge = (DynamicObject) EntityMetadataCache.getDataEntityType(ENTITY).createInstance();
        knowledge.set("name", "demo");
        knowledge.set("type", "common");
        knowledge.set("inputcontent_tag", content);
        return knowledge;
    }

    /** Runs the operation on the records (entities or ids), asserts success and returns the result. */
    static OperationResult run(String operationKey, OperateOption option, Object... records) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, ENTITY, records, option);
        // The message supplier is evaluated only on failure and shows the first error or
        // validation message, or an empty string when there is none.
        assertTrue(result.isSuccess(), () -> result.getAllErrorOrValidateInfo().isEmpty() ? "" : result.getAllErrorOrValidateInfo().get(0).getMessage());
        return result;
    }

    static DynamicObject load(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, ENTITY);
    }

    static DynamicObjectCollection segments(Object pk) {
        return load(pk).getDynamicObjectCollection("segmententity");
    }

    private static void assertNumberedFromOne(DynamicObjectCollection segments) {
        for (int i = 0; i < segments.size(); i++) {
            // seq must equal the position plus one, so a gap or a start at 0 fails.
            assertEquals(i + 1, segments.get(i).getInt("seq"));
        }
    }

    @Test
    void saveSplitsContentIntoSegmentsNumberedFromOne() {
        OperationResult result = run("save", OperateOption.create(), knowledge(content("Line", 5)));

        DynamicObject stored = load(result.getSuccessPkIds().get(0));
        DynamicObjectCollection segments = stored.getDynamicObjectCollection("segmententity");
        // Each of the five lines is longer than a 40-character chunk, so at least five segments
        // result, each with a generated id, creatway 1 and text from the content.
        assertTrue(segments.size() >= 5, "segments: " + segments.size());
        assertNumberedFromOne(segments);
        for (DynamicObject segment : segments) {
            assertNotEquals(0L, segment.getLong("id"));
            assertEquals("1", segment.getString("creatway"));
            assertTrue(segment.getString("segment_tag").startsWith("Line"));
        }

        // Saved again unchanged, the segments stay; a changed content is split again.
        long firstId = segments.get(0).getLong("id");
        // An unchanged save must keep the first segment's id, which shows the segments were not
        // rebuilt.
        run("save", OperateOption.create(), stored);
        assertEquals(firstId, segments(stored.getPkValue()).get(0).getLong("id"));
        stored.set("inputcontent_tag", content("Row", 2));
        run("save", OperateOption.create(), stored);
        DynamicObjectCollection again = segments(stored.getPkValue());
        assertTrue(again.get(0).getString("segment_tag").startsWith("Row"));
        assertNumberedFromOne(again);
    }

    @Test
    void submitSplitsOnlyWithTheOptionAndManualSegmentsSurvive() {
        DynamicObject knowledge = knowledge(content("Line", 3));
        // Stored with SaveServiceHelper rather than the save operation; the submit below, without
        // isNeedSplit, leaves the record with no segments.
        SaveServiceHelper.save(new DynamicObject[]{knowledge});
        Object pk = knowledge.getPkValue();

        run("submit", OperateOption.create(), load(pk));
        assertTrue(segments(pk).isEmpty());
        OperateOption split = OperateOption.create();
        // With isNeedSplit set to true, submit splits the content and moves the record to status
        // B.
        split.setVariableValue("isNeedSplit", "true");
        run("submit", split, load(pk));
        assertEquals("B", load(pk).getString("status"));
        assertTrue(segments(pk).size() >= 3);

        // A manual segment stays when the content is split again; "auto" takes the type of the file extension.
        DynamicObject stored = load(pk);
        // A row with creatway 2 is added by hand; after the re-save it stays first, the rest are
        // new java segments with creatway 1, and all are numbered from one.
        DynamicObject manual = stored.getDynamicObjectCollection("segmententity").addNew();
        manual.set("segment_tag", "manual note");
        manual.set("creatway", "2");
        // With type auto and the fileExt variable java, the save sets the type to java.
        stored.set("type", "auto");
        stored.set("inputcontent_tag", "public class Demo {\n    public int size() {\n        return 1;\n    }\n}\n");
        OperateOption java = OperateOption.create();
        java.setVariableValue("fileExt", "java");
        run("save", java, stored);
        DynamicObject saved = load(pk);
        DynamicObjectCollection segments = saved.getDynamicObjectCollection("segmententity");
        assertEquals("java", saved.getString("type"));
        assertEquals("manual note", segments.get(0).getString("segment_tag"));
        assertTrue(segments.size() > 1);
        assertTrue(segments.stream().skip(1).allMatch(s -> "1".equals(s.getString("creatway")) && !s.getString("segment_tag").startsWith("Line")));
        assertNumberedFromOne(segments);
    }
}
