/*
 * Tests the knl_demo knowledge record bill and its plugin through the test host, with a parser
 * config that turns on vector and OCR and allows pdf and text files. Uploading to the attachment
 * panel parses the file into inputcontent_tag, the markdown preview, filehash and name. Changing
 * the type or the OCR switch asks for confirmation first and, on Yes, parses the file again.
 * Segments are edited through a detail field, filtered by search and filterway, then saved,
 * submitted and audited, and audit starts background work that Host.await lets finish.
 */
package kd.bos.gptas.kmbase.knowledge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.gptas.kmbase.parser.ParserFixtures;
import kd.bos.harness.Host;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The knowledge record form of knl_demo (chunks of 40 characters). */
class KMTemplateFormPluginTest {
    private static final String ENTITY = "knl_demo";
    private static final String PANEL = "attachmentpanelap";
    private static final String SEGMENTS = "segmententity";
    /**
     * Four lines of 19 characters each, newline included, 76 in all, so the 40-character chunk
     * limit forces at least two segments.
     */
    private static final String TEXT = "Line 1 says hello.\nLine 2 says hello.\nLine 3 says hello.\nLine 4 says hello.\n";
    private static final byte[] FILE = TEXT.getBytes(UTF_8);

    @BeforeEach
    void setUp() {
        Host.start();
        ParserFixtures.saveConfig(ENTITY, "vector", true, "enableocr", true, "filetype", "pdf,text");
    }

    private static UploadEvent upload(BillView bill, String name, byte[] content) {
        // Returns the upload event, whose cancel flag and message show whether the plugin refused
        // the file.
        return Host.upload(bill, PANEL, Collections.singletonMap(name, content));
    }

    private static void changeType(BillView bill, String type, MessageBoxResult answer) {
        // Setting type raises a confirmation, and the answer decides whether the change stays and
        // the file is parsed again.
        bill.getModel().setValue("type", type);
        Host.answerConfirm(bill, answer);
    }

    private static String markdown(BillView bill) {
        return ((Markdown) bill.getControl("markdownap")).getText();
    }

    @Test
    void uploadTypeChangeSegmentEditSearchSaveAndAudit() {
        BillView bill = Host.openBill(ENTITY, null);
        BaseModel model = bill.getModel();
        // The type is set before the upload, and the upload keeps it.
        model.setValue("type", "java");
        UploadEvent upload = upload(bill, "notes.txt", FILE);

        assertFalse(upload.isCancel(), upload.getCancelMsg());
        assertEquals(TEXT, model.getValue("inputcontent_tag"));
        // With type java, the preview is the text preceded by a code fence line.
        assertEquals("```\n" + TEXT, markdown(bill));
        // filehash is the SHA-256 hex of the parsed text.
        assertEquals(DigestUtils.sha256Hex(TEXT), model.getValue("filehash"));
        assertEquals("notes.txt", ((ILocaleString) model.getValue("name")).getLocaleValue());
        assertEquals("java", model.getValue("type"));

        // Changing the type asks first; Yes parses the file again and splits it with the new type.
        changeType(bill, "common", MessageBoxResult.Yes);
        DynamicObjectCollection segments = model.getEntryEntity(SEGMENTS);
        assertTrue(segments.size() >= 2, "segments: " + segments.size());
        // Segments are numbered from 1 in order, and none is longer than the 40-character chunk
        // size.
        for (int i = 0; i < segments.size(); i++) {
            assertEquals(i + 1, segments.get(i).getInt("seq"));
            assertTrue(segments.get(i).getString("segment_tag").length() <= 40);
        }

        // A clicked segment fills the detail; reset brings its text back; too long is refused, emptied is taken.
        Host.rowClick(bill, SEGMENTS, 1);
        String second = segments.get(1).getString("segment_tag");
        // focusrow is one-based: clicking row index 1 gives 2.
        assertEquals(2, model.getValue("focusrow"));
        assertEquals(second, model.getValue("segcontent_tag"));
        model.setValue("segcontent_tag", "draft");
        Host.click(bill, "reset");
        assertEquals(second, model.getValue("segcontent_tag"));
        // 41 characters, one over the chunk size, is refused with a tip and leaves the segment
        // unchanged.
        model.setValue("segcontent_tag", String.join("", Collections.nCopies(41, "x")));
        Host.click(bill, "savebtn");
        assertEquals(Collections.singletonList("输入字符数为41，超过了分块长度40"), bill.getTold("tip"));
        assertEquals(second, segments.get(1).getString("segment_tag"));
        // An emptied detail is accepted and clears the segment's text.
        model.setValue("segcontent_tag", null);
        Host.click(bill, "savebtn");
        assertNull(segments.get(1).getString("segment_tag"));
        model.setValue("segcontent_tag", "Edited hello");
        Host.click(bill, "savebtn");
        assertEquals("Edited hello", segments.get(1).getString("segment_tag"));
        // A segment saved from the detail is marked with creatway 3.
        assertEquals("3", segments.get(1).getString("creatway"));

        Host.search(bill, "searchap", "Edited");
        assertEquals(Collections.singletonList(1), model.getShownRows(SEGMENTS));
        // Filterway 1 hides the edited row, and an empty search then shows every row again.
        model.setValue("filterway", "1");
        assertFalse(model.getShownRows(SEGMENTS).contains(1));
        Host.search(bill, "searchap", "");
        assertEquals(segments.size(), model.getShownRows(SEGMENTS).size());

        // Saving splits through the operation and stores the file as the record's attachment.
        assertTrue(Host.itemClick(bill, "bar_save", "save"));
        Object pk = model.getDataEntity().getPkValue();
        // The stored record keeps the text, the new type and as many segments as the form showed,
        // and the file is stored as an attachment keyed by the record's primary key.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, ENTITY);
        assertEquals(TEXT, stored.getString("inputcontent_tag"));
        assertEquals("common", stored.getString("type"));
        assertEquals(segments.size(), stored.getDynamicObjectCollection(SEGMENTS).size());
        assertEquals("notes.txt", QueryServiceHelper.queryOne("bos_attachment", "fattachmentname",
                new QFilter("finterid", "=", String.valueOf(pk)).toArray()).getString("fattachmentname"));

        // Submit and audit must both succeed. Audit opens the progress view, and once the
        // background work ends uploadstatus is S.
        assertTrue(bill.invokeOperation("submit").isSuccess());
        assertTrue(bill.invokeOperation("audit").isSuccess());
        Host.await();
        assertNotNull(bill.getShownView("bos_knl_progress"));
        assertEquals("S", BusinessDataServiceHelper.loadSingle(pk, ENTITY).getString("uploadstatus"));
    }

    @Test
    void refusedFilesAnswersRemovalDuplicatesSubmitAndOcr() {
        BillView bill = Host.openBill(ENTITY, null);
        BaseModel model = bill.getModel();
        // A name with no extension and a png file are both outside the configured types and are
        // refused.
        assertEquals("上传文件类型不支持。", upload(bill, "README", FILE).getCancelMsg());
        assertEquals("上传文件类型不支持。", upload(bill, "photo.png", FILE).getCancelMsg());
        assertFalse(upload(bill, "notes.txt", FILE).isCancel());
        // A text upload sets the type to common. Answering No to a change keeps common and builds
        // no segments.
        assertEquals("common", model.getValue("type"));
        changeType(bill, "java", MessageBoxResult.No);
        assertEquals("common", model.getValue("type"));
        assertTrue(model.getEntryEntity(SEGMENTS).isEmpty());

        // Removing the attachment clears the content and resets the type to auto.
        Host.removeAttachments(bill, PANEL);
        assertEquals("", model.getValue("inputcontent_tag"));
        assertEquals("auto", model.getValue("type"));

        // The same file under the same name (in any case) is refused once stored; another name passes.
        upload(bill, "notes.txt", FILE);
        assertTrue(Host.itemClick(bill, "bar_save", "save"));
        BillView other = Host.openBill(ENTITY, null);
        // The refusal message repeats the name as it was uploaded.
        assertEquals("[NOTES.TXT]与内容已存在，请勿重复上传。", upload(other, "NOTES.TXT", FILE).getCancelMsg());
        assertFalse(upload(other, "copy.txt", FILE).isCancel());

        // A changed content asks the submit operation to split again, though another form saves between.
        model.setValue("inputcontent_tag", "Other words.\n");
        assertTrue(Host.itemClick(other, "bar_save", "save"));
        assertTrue(bill.invokeOperation("submit").isSuccess());
        DynamicObjectCollection stored = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), ENTITY)
                .getDynamicObjectCollection(SEGMENTS);
        // Submit splits the edited text into a single segment without its trailing newline.
        assertEquals("Other words.", stored.get(0).getString("segment_tag"));
        assertEquals(1, stored.size());

        // With OCR on, a file of a listed type (label "text" for .txt) is read by the OCR task and its
        // result comes back to the form; reopened, the option stays shown and on.
        BillView first = Host.openBill(ENTITY, null);
        // With enableocr on before the upload, the .txt file goes to the OCR task; its result
        // fills the content, a success tip appears and the type stays common.
        first.getModel().setValue("enableocr", true);
        assertFalse(upload(first, "memo.txt", FILE).isCancel());
        Host.await();
        assertTrue(first.getModel().getValue("inputcontent_tag").toString().contains("Line 4"));
        assertEquals(Collections.singletonList("解析完成"), first.getTold("success"));
        assertEquals("common", first.getModel().getValue("type"));
        assertTrue(Host.itemClick(first, "bar_save", "save"));
        BillView ocr = Host.openBill(ENTITY, first.getModel().getDataEntity().getPkValue());
        assertEquals(true, ocr.getVisible("enableocr"));
        assertEquals(true, ocr.getModel().getValue("enableocr"));
        // Switching OCR off asks, then parses the file again without it; No switches back.
        ocr.getModel().setValue("inputcontent_tag", "");
        ocr.getModel().setValue("enableocr", false);
        Host.answerConfirm(ocr, MessageBoxResult.Yes);
        assertEquals(TEXT, ocr.getModel().getValue("inputcontent_tag"));
        // Answering No to switching OCR on leaves enableocr off.
        ocr.getModel().setValue("enableocr", true);
        Host.answerConfirm(ocr, MessageBoxResult.No);
        assertEquals(false, ocr.getModel().getValue("enableocr"));
    }
}
