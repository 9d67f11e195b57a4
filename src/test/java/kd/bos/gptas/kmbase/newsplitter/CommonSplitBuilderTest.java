/*
 * Calls CommonSplitBuilder.doSplit with a split config read for an entity, with its type
 * overridden by the test, and compares the segment rows it returns. The setup stores a config with
 * the q and qa flags on; split fetches it through KMConfigReader, and values pulls one field from
 * each row. One test covers the common, excel, qa, java and kingscript types. The other covers a
 * second entity whose split repeats parent headings, and an import-plugin splitter whose row of
 * another entity's type is refused.
 */
package kd.bos.gptas.kmbase.newsplitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.CustomSplitter;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.km.split.SplitEvent;
import kd.bos.gptas.entity.KMEntityType;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.gptas.kmbase.parser.ParserFixtures;
import kd.bos.harness.Host;

/** CommonSplitBuilder splits content by the config's type; a custom splitter's result wins. */
public class CommonSplitBuilderTest {
    private static final String ENTITY = "knl_demo";

    @BeforeEach
    void setUp() {
        Host.start();
        // Turns on q and qa, so a qa split yields both a question segment and a question-answer
        // segment.
        ParserFixtures.saveConfig(ENTITY, "q", true, "qa", true);
    }

    private static List<DynamicObject> split(String entity, String type, String content) {
        SplitConfig config = KMConfigReader.getSplitConfig(entity);
        // Overrides the stored type, so one config can be split as each type.
        config.setType(type);
        return CommonSplitBuilder.doSplit(config, content);
    }

    private static List<String> values(List<DynamicObject> rows, String field) {
        return rows.stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    @Test
    void splitsContentByTheTypeOfTheConfig() {
        // The first two lines are 30 and 31 characters: 30 + 1 + 31 = 62 exceeds the 40-character
        // chunk, while 31 + 1 + 5 = 37 fits, so the second line and Third form one segment.
        List<DynamicObject> common = split(ENTITY, "common", "The first line of the text, 31\nThe second line of the text, 32\nThird");
        assertEquals(Arrays.asList("The first line of the text, 31", "The second line of the text, 32\nThird"), values(common, "segment_tag"));
        assertEquals(Arrays.asList("TEXT", "TEXT"), values(common, "segmenttype"));
        assertEquals(Arrays.asList("1", "1"), values(common, "creatway"));

        // excel: one segment per row, cells joined by "|"; a row over the chunk size is split and keeps the row as extend content.
        String longCell = "a long cell value that is more than forty characters";
        // The long cell has 52 characters, so the row "x|" plus the cell (54) exceeds 40 and
        // yields two segments, x and the cell.
        List<DynamicObject> excel = split(ENTITY, "excel", "[{\"A1\":\"apple\",\"B1\":\"3\"},{\"A2\":\"x\",\"B2\":\"" + longCell + "\"}]");
        assertEquals("apple|3", excel.get(0).getString("segment_tag"));
        assertEquals("apple|3", excel.get(0).getString("extendcontent_tag"));
        assertEquals(Arrays.asList("x", longCell), values(excel.subList(1, excel.size()), "segment_tag"));
        assertEquals("x|" + longCell, excel.get(2).getString("extendcontent_tag"));

        // qa with Q and QA on: a question segment and a question-answer segment, the answer as extend content.
        List<DynamicObject> qa = split(ENTITY, "qa", "[{\"Q\":\"Why?\",\"A\":\"Because.\"}]");
        assertEquals(Arrays.asList("{\"Q\":\"Why?\"}", "{\"Q\":\"Why?\",\"A\":\"Because.\"}"), values(qa, "segment_tag"));
        assertEquals(Arrays.asList("Q", "QA"), values(qa, "segmenttype"));
        assertEquals("Because.", qa.get(1).getString("extendcontent_tag"));
        // A question that is only blank is rejected with a KDBizException.
        assertThrows(KDBizException.class, () -> split(ENTITY, "qa", "[{\"Q\":\" \",\"A\":\"no question\"}]"));

        // java: the class description, then one block per method.
        List<DynamicObject> java = split(ENTITY, "java", "package p;\npublic class A {\n    int x;\n\n    /** Adds. */\n    int add(int y) {\n        return x + y;\n    }\n}\n");
        // The class segment keeps the package, the declaration and the fields but no methods; the
        // method block keeps its doc comment and loses one indent level.
        assertEquals("package p;\npublic class A {\n    int x;\n}", java.get(0).getString("segment_tag"));
        assertEquals("/** Adds. */\nint add(int y) {\n    return x + y;\n}", java.get(1).getString("segment_tag"));

        // kingscript: blocks between separator lines, cut into pieces of the chunk size.
        List<DynamicObject> script = split(ENTITY, "kingscript", "let a = 1;\n####################\n" + longCell);
        // The separator line splits the script in two; the 52-character tail is cut at 40, the
        // first piece is trimmed, and the last 12 characters form the third segment.
        assertEquals(Arrays.asList("let a = 1;", longCell.substring(0, 40).trim(), longCell.substring(40)), values(script, "segment_tag"));
    }

    /** Answers a segment row of another entity's type. */
    public static class ForeignRowSplitter implements CustomSplitter {
        @Override
        public List<DynamicObject> split(SplitEvent event) {
            // Returns a row produced by splitting for knl_corpus, which is not of the demo
            // entity's segment type.
            return Collections.singletonList(CommonSplitBuilderTest.split("knl_corpus", "common", "x").get(0));
        }
    }

    @Test
    void customSplitterResultWins() {
        // knl_corpus gets a config of its own before it is split.
        ParserFixtures.saveConfig("knl_corpus");
        List<DynamicObject> rows = split("knl_corpus", "common", "# Install\nRun it.\n## Config\nSet it.\n# Use\nCall it.");
        assertEquals(Arrays.asList("# Install\nRun it.", "# Install\n## Config\nSet it.", "# Use\nCall it."), values(rows, "segment_tag"));
        assertEquals("1", rows.get(0).getString("creatway"));
        // seq holds the strings 1, 2 and 3 in row order.
        assertEquals(Arrays.asList("1", "2", "3"), values(rows, "seq"));

        // Rows not of the entity's segment type are refused.
        KMEntityType type = (KMEntityType) EntityMetadataCache.getDataEntityType(ENTITY);
        // The entity type comes from the shared metadata cache, so its import plugins are swapped
        // for the foreign-row splitter and restored in finally, keeping the change out of later
        // tests.
        List<Plugin> plugins = type.getImportPlugins();
        Plugin plugin = new Plugin();
        plugin.setClassName(ForeignRowSplitter.class.getName());
        try {
            type.setImportPlugins(Collections.singletonList(plugin));
            // The custom splitter's row is of knl_corpus's type, so doSplit refuses it with the
            // data-type error message.
            RuntimeException e = assertThrows(RuntimeException.class, () -> split(ENTITY, "common", "text"));
            assertEquals("数据类型不正确。", e.getMessage());
        } finally {
            type.setImportPlugins(plugins);
        }
    }
}
