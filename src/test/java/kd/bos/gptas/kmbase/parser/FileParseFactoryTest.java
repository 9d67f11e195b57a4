package kd.bos.gptas.kmbase.parser;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.Plugin;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.entity.KMEntityType;
import kd.bos.gptas.kmbase.knowledge.test.MarkdownSplitter;
import kd.bos.harness.Host;

/** FileParseFactory gives each file type its parser behind the cleaning proxy; an import plug-in parser wins. */
public class FileParseFactoryTest {
    private static final String ENTITY = "knl_demo";

    @BeforeEach
    void setUp() {
        Host.start();
        ParserFixtures.saveConfig(ENTITY, "cleanemailurl", true, "cleanspecsym", true);
    }

    private static String parse(DocParser parser, byte[] content) throws IOException {
        return parser.parse(new ByteArrayInputStream(content), "", null);
    }

    private static String parse(String type, String splitType, byte[] content) throws IOException {
        DocParser parser = FileParseFactory.getParser(type, ENTITY);
        parser.setSplitType(splitType);
        return parse(parser, content);
    }

    /** Rows "Q A", "q1 a1" and "q2" with no answer cell, from row index firstRow on, with the merged regions. */
    private static byte[] sheet(Workbook workbook, int firstRow, String... merged) throws IOException {
        String[][] rows = {{"Q", "A"}, {"q1", "a1"}, {"q2"}};
        Sheet sheet = workbook.createSheet();
        for (String region : merged) {
            sheet.addMergedRegion(CellRangeAddress.valueOf(region));
        }
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(firstRow + r);
            for (int c = 0; c < rows[r].length; c++) {
                row.createCell(c).setCellValue(rows[r][c]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return out.toByteArray();
    }

    @Test
    void parsesEachFileTypeThroughTheCleaningProxy() throws IOException {
        assertEquals("Mail  or see  now.", parse("TXT", null, "Mail a.b@example.com or see https://example.com/a?b=1 now\u0001.".getBytes(UTF_8)));
        assertEquals("class A {}", parse("java", null, "class A {}".getBytes(UTF_8)));

        XWPFDocument word = new XWPFDocument();
        word.createParagraph().createRun().setText("Word text");
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        word.write(docx);
        assertEquals("Word text\n", parse("docx", null, docx.toByteArray()));
        assertEquals("page 1\npage 2\n", parse("pdf", null, ParserFixtures.pdf(2)));

        byte[] xlsx = sheet(new XSSFWorkbook(), 0);
        assertEquals("Q A \nq1 a1 \nq2 \n", parse("xlsx", "common", xlsx));
        assertEquals(JSON.parse("[{\"A1\":\"Q\",\"B1\":\"A\"},{\"A2\":\"q1\",\"B2\":\"a1\"},{\"A3\":\"q2\"}]"), JSON.parse(parse("xlsx", "excel", xlsx)));

        // qa mode: the header row is skipped; the blank answer reaches the warning through the proxy.
        DocParser qa = FileParseFactory.getParser("xls", ENTITY);
        qa.setSplitType("qa");
        assertEquals(JSON.parse("[{\"Q\":\"q1\",\"A\":\"a1\"},{\"Q\":\"q2\",\"A\":\"\"}]"), JSON.parse(parse(qa, sheet(new HSSFWorkbook(), 0))));
        assertEquals("当前有【1】个问答对的答案为空，请确保提供有效的答案内容。", qa.getWarnMsg());
        // No parser for another type: the upload refuses it.
        assertNull(FileParseFactory.getParser("md", ENTITY));
    }

    @Test
    void parsesSheetsWithRowsAndMergedCellsNotStored() throws IOException {
        // qa: the first row is not stored, the header is the second.
        assertEquals(JSON.parse("[{\"Q\":\"q1\",\"A\":\"a1\"},{\"Q\":\"q2\",\"A\":\"\"}]"), JSON.parse(parse("xlsx", "qa", sheet(new XSSFWorkbook(), 1))));
        // "a1" merged down over cell B3, not stored, and row 4, not stored.
        assertEquals("Q A \nq1 a1 \nq2 \n", parse("xlsx", "common", sheet(new XSSFWorkbook(), 0, "B2:B4")));
    }

    @Test
    void ocrParsesALargePdfInPartsWithoutAListener() throws IOException {
        DocParser parser = FileParseFactory.getParser("pdf", ENTITY);
        parser.setEnableOCR(true);
        String text = parser.parse(null, ParserFixtures.tempFile("big.pdf", ParserFixtures.pdf(201)), null);
        assertTrue(text.startsWith("page 1\n") && text.endsWith("page 201\n"), text);
    }

    public static class UpperCaseParser implements DocParser {
        @Override
        public String parse(InputStream in, String url, ParseListener listener) throws IOException {
            return IOUtils.toString(in, UTF_8).toUpperCase();
        }

        @Override
        public void setEnableOCR(boolean enableOCR) {
        }

        @Override
        public String getFileType() {
            return "TXT";
        }
    }

    private static Plugin plugin(Class<?> type) {
        Plugin plugin = new Plugin();
        plugin.setClassName(type.getName());
        return plugin;
    }

    @Test
    void importPluginParserWinsForItsTypeWithoutCleaning() throws IOException {
        KMEntityType type = (KMEntityType) EntityMetadataCache.getDataEntityType(ENTITY);
        List<Plugin> plugins = type.getImportPlugins();
        try {
            // The splitter among the import plug-ins is no parser and is passed over.
            type.setImportPlugins(Arrays.asList(plugin(MarkdownSplitter.class), plugin(UpperCaseParser.class)));
            assertEquals("SEE HTTPS://EXAMPLE.COM", parse("txt", null, "see https://example.com".getBytes(UTF_8)));
            assertTrue(FileParseFactory.getParser("pdf", ENTITY) instanceof ParseProxy);
        } finally {
            type.setImportPlugins(plugins);
        }
    }
}
