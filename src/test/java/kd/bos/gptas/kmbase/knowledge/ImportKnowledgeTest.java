/*
 * Tests the import_knowledge form as the knl_demo list opens it from the importknl and importqa
 * toolbar items. setUp saves a parser config for knl_demo with vector on, opens the list and
 * focuses tree node 1001, which becomes the group of imported records. Each test uploads named
 * byte contents, built by files and zip, and checks the row names and refusal messages. It then
 * confirms with btnok, which runs the import in the background. Host.await has to come before
 * records or the attachment table are read back.
 */
package kd.bos.gptas.kmbase.knowledge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.gptas.kmbase.parser.ParserFixtures;
import kd.bos.harness.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Batch import of knowledge files, opened from the knl_demo list as the list opens it. */
class ImportKnowledgeTest {
    private static final String ENTITY = "knl_demo";
    private static final String ROWS = "entryentity";
    /**
     * The list the import form was opened from; once the form closes, import results come back to
     * it as messages.
     */
    private ListView list;

    @BeforeEach
    void setUp() {
        Host.start();
        ParserFixtures.saveConfig(ENTITY, "vector", true);
        list = Host.openList(ENTITY);
        ((TreeView) list.getControl("treeview")).focusNode("1001", "1000");
    }

    private FormView openImport(String item) {
        // Asserts that the toolbar click succeeds, then takes the import view the list opened.
        assertTrue(Host.itemClick(list, item));
        return list.getShownView("import_knowledge");
    }

    /** Name and content pairs (text or bytes), in order. */
    private static Map<String, byte[]> files(Object... namesAndContents) {
        // Reads the arguments two at a time, so there must be an even number of them, each name a
        // String. String contents become UTF-8 bytes and anything else is cast to byte[].
        // LinkedHashMap keeps upload order, and a repeated name replaces its earlier content.
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Object content = namesAndContents[i + 1];
            files.put((String) namesAndContents[i], content instanceof String ? ((String) content).getBytes(UTF_8) : (byte[]) content);
        }
        return files;
    }

    private static byte[] zip(Object... pathsAndContents) throws IOException {
        // Builds the zip in memory, one entry per pair in order; entry names may include folders
        // such as dir/a.txt.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try-with-resources closes the zip stream, which writes the zip's closing directory
        // before the bytes are taken from out.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files(pathsAndContents).entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
            }
        }
        return out.toByteArray();
    }

    private Set<String> rowNames(FormView form) {
        // Collects each row's filename into a set, so the checks ignore row order.
        Set<String> names = new HashSet<>();
        form.getModel().getEntryEntity(ROWS).forEach(row -> names.add(row.getString("filename")));
        return names;
    }

    private static Map<String, DynamicObject> records(String fields) {
        // Reads every knl_demo record with name plus the given fields and keys them by name; a
        // later record with the same name replaces an earlier one.
        Map<String, DynamicObject> records = new HashMap<>();
        QueryServiceHelper.query(ENTITY, "name," + fields, new QFilter[0]).forEach(r -> records.put(r.getString("name"), r));
        return records;
    }

    @Test
    void filesAndZipBecomeRecordsWithAttachments() throws IOException {
        FormView form = openImport("importknl");
        Host.upload(form, "btn_upload", files("a.txt", "Alpha text.", "B.java", "class B {}",
                "docs.zip", zip("dir/a.txt", "Alpha text.", "dir/c.txt", "Gamma text.")));
        // Zipped files come in under their base names, without the folder. dir/a.txt has the same
        // name and content as the direct a.txt, so it is refused, which gives the first message
        // below.
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "B.java", "c.txt")), rowNames(form));
        // A later upload counts the form's rows as existing, though the knowledge base is empty.
        Host.upload(form, "btn_upload", files("more.zip", zip("c.txt", "Gamma text.")));
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "B.java", "c.txt")), rowNames(form));
        assertEquals(Arrays.asList("存在上传失败的知识。\n[a.txt]与内容已存在，请勿重复上传。",
                "存在上传失败的知识。\n[c.txt]与内容已存在，请勿重复上传。"), form.getTold("message"));

        // btnok closes the form and starts the import in the background; Host.await lets it finish
        // before the list's message and the records are checked.
        assertTrue(Host.click(form, "btnok"));
        assertTrue(form.isClosed());
        Host.await();
        assertEquals(Collections.singletonList("知识导入完成。"), list.getTold("success"));
        Map<String, DynamicObject> records = records("id,number,type,inputcontent_tag,group,segmententity.segment_tag");
        assertEquals(3, records.size());
        assertEquals("Alpha text.", records.get("a.txt").getString("inputcontent_tag"));
        assertEquals("Gamma text.", records.get("c.txt").getString("segmententity.segment_tag"));
        assertEquals("java", records.get("B.java").getString("type"));
        // Java numbers carry the record's id after the date, so two of them never collide.
        assertTrue(records.get("B.java").getString("number").matches("jv-\\d{8}-" + records.get("B.java").getString("id")));
        assertTrue(records.get("a.txt").getString("number").startsWith("doc-"));
        // Records go into the tree node focused in setUp.
        assertEquals("1001", records.get("c.txt").getString("group"));
        // Java files skip the file service; the others are stored there and linked as attachments.
        Map<String, String> urls = new HashMap<>();
        QueryServiceHelper.query("bos_attachment", "fattachmentname,furl", new QFilter[0])
                .forEach(r -> urls.put(r.getString("fattachmentname"), r.getString("furl")));
        assertEquals("", urls.get("B.java"));
        assertTrue(urls.get("c.txt").endsWith("/c.txt"));

        // Clicking the finished task on the list tells its success message again, making two.
        Host.clickTask(list, list, Host.lastTaskId(list));
        assertEquals(2, list.getTold("success").size());
    }

    @Test
    void duplicateNamesSizeLimitAndFailureSummary() throws IOException {
        FormView form = openImport("importknl");
        // Confirming with no rows is refused with a tip.
        assertFalse(Host.click(form, "btnok"));
        assertEquals("未获取到有效文件，请检查上传文件。", form.getTold("tip").get(0));
        Host.upload(form, "btn_upload", files("a.txt", "Alpha text.", "blank.txt", " "));
        Host.click(form, "btnok");
        Host.await();
        // The blank file is accepted as a row but fails at import. The summary counts one success
        // and one failure and then names the file with its reason.
        assertEquals("知识导入成功1条，失败1条。\nblank.txt:知识内容不能为空。", list.getTold("message").get(0));

        // Refused when stored under the same name; repeated names in the form get "(n)"; over 100 MB is refused.
        FormView again = openImport("importknl");
        // Alpha text. under a.txt matches the record imported above, so it is refused; the later
        // a.txt uploads differ in content and are kept.
        Host.upload(again, "btn_upload", files("a.txt", "Alpha text."));
        Host.upload(again, "btn_upload", files("a.txt", "Other text."));
        // The form already holds a.txt, so this one becomes a(1).txt. The two zipped r.txt files
        // become r.txt and r(1).txt. big.txt is one byte over 100 × 1024 × 1024 and is refused.
        Host.upload(again, "btn_upload", files("a.txt", "Third text.", "pack.zip",
                zip("x/r.txt", "R one.", "y/r.txt", "R two.", "big.txt", new byte[100 * 1024 * 1024 + 1])));
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "a(1).txt", "r.txt", "r(1).txt")), rowNames(again));
        assertEquals(Arrays.asList("存在上传失败的知识。\n[a.txt]与内容已存在，请勿重复上传。",
                "存在上传失败的知识。\nbig.txt文件大小超过100M。"), again.getTold("message"));
    }

    @Test
    void qaImportTakesSpreadsheetsOnly() throws IOException {
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            // A header row followed by two question and answer pairs, the second with an empty
            // answer.
            String[][] cells = {{"Q", "A"}, {"How to post?", "Audit first."}, {"Why?", ""}};
            for (int i = 0; i < cells.length; i++) {
                Row row = sheet.createRow(i);
                row.createCell(0).setCellValue(cells[i][0]);
                row.createCell(1).setCellValue(cells[i][1]);
            }
            workbook.write(xlsx);
        }
        FormView form = openImport("importqa");
        assertEquals(Boolean.TRUE, form.getVisible("btn_upload_qa"));
        Host.upload(form, "btn_upload_qa", files("notes.txt", "Text.", "faq.xlsx", xlsx.toByteArray()));
        // Only the spreadsheet becomes a row on this upload button.
        assertEquals(Collections.singleton("faq.xlsx"), rowNames(form));
        Host.click(form, "btnok");
        Host.await();
        DynamicObject record = records("type,inputcontent_tag").get("faq.xlsx");
        assertEquals("qa", record.getString("type"));
        assertTrue(record.getString("inputcontent_tag").contains("Audit first."));
        // The completion message counts the pairs whose answer is empty, one here.
        assertEquals("知识导入完成。\n当前有【1】个问答对的答案为空，请确保提供有效的答案内容。", list.getTold("message").get(0));
    }
}
