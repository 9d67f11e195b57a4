/*
 * Exercises the knowledge-base config form through the Host harness. It covers the default and
 * capped chunk values, the checks btnok runs before save, the rerank switch and the limit on
 * related questions. filledForm gives each check a form that passes every other check, and lastTip
 * reads the newest tip, so a test can tell which check refused the save. A save that succeeds
 * returns the entity number to the parent, and the stored values are read back through
 * KMConfigReader.
 */
package kd.bos.gptas.kmbase.kmconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.kmbase.common.KMConfigReader;
import kd.bos.harness.Host;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** The knowledge base config form. */
class KMConfigEditPluginTest {

    @BeforeEach
    void setUp() {
        Host.start();
    }

    /** A new config form with knl_demo, a model and q chosen. */
    private static BillView filledForm(String model) {
        BillView view = Host.openBill("bos_knl_kmconfig", null);
        view.getModel().setValue("kmformid", "knl_demo");
        view.getModel().setValue("indexmethod", model);
        view.getModel().setValue("q", true);
        return view;
    }

    /**
     * Null when no tip has been shown.
     */
    private static String lastTip(BillView view) {
        List<String> tips = view.getTold("tip");
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }

    @Test
    void validSaveWritesConfigAndReturnsEntityToParent() {
        BillView view = Host.openBill("bos_knl_kmconfig", null);
        // The model combo offers exactly two embedding models.
        List<String> models = ((ComboEdit) view.getControl("indexmethod")).getComboItems().stream()
            .map(ComboItem::getValue).collect(Collectors.toList());
        assertEquals(2, models.size());
        assertTrue(models.contains("BAIDU_EMBEDDING_V1") && models.contains("AZURE_EMBEDDING_ADA_002"));

        view.getModel().setValue("kmformid", "knl_demo");
        // Choosing the entity also fills number, and the chunk size and overlap take the entity
        // defaults of 500 and 50.
        assertEquals("knl_demo", view.getModel().getValue("number"));
        assertEquals(500, view.getModel().getValue("chunksize"));
        assertEquals(50, view.getModel().getValue("chunkoverlap"));
        // The chosen model's dimension caps the chunk size.
        view.getModel().setValue("indexmethod", "BAIDU_EMBEDDING_V1");
        assertEquals(384, view.getModel().getValue("chunksize"));
        view.getModel().setValue("q", true);

        // click reports whether the save went through; on failure the tips are printed as the
        // assertion message.
        assertTrue(Host.click(view, "btnok", "save"), String.valueOf(view.getTold("tip")));
        assertEquals("knl_demo", view.getReturnData());
        // The reader sees the capped 384, the default overlap of 50 and the q scope.
        SplitConfig config = KMConfigReader.getSplitConfig("knl_demo");
        assertEquals(384, config.getChunkSize());
        assertEquals(50, config.getChunkover());
        assertTrue(config.isSplitByQ());
    }

    @Test
    void saveIsRefusedWithoutEntityWithoutScopeAndForDuplicate() {
        BillView empty = Host.openBill("bos_knl_kmconfig", null);
        // A blank form fails on the missing entity code first.
        assertFalse(Host.click(empty, "btnok", "save"));
        assertEquals("知识库编码不能为空。", lastTip(empty));

        BillView noScope = filledForm("BAIDU_EMBEDDING_V1");
        // Unchecking q leaves no QA vector scope selected.
        noScope.getModel().setValue("q", false);
        assertFalse(Host.click(noScope, "btnok", "save"));
        assertEquals("QA向量范围至少选择一个。", lastTip(noScope));

        // A chunk size typed above the model's dimension is refused, naming the dimension.
        BillView tooLong = filledForm("AZURE_EMBEDDING_ADA_002");
        tooLong.getModel().setValue("chunksize", 2000);
        assertFalse(Host.click(tooLong, "btnok", "save"));
        assertTrue(lastTip(tooLong).endsWith("维度:1536"), lastTip(tooLong));

        // A second config for the same entity is refused as a duplicate and returns nothing to the
        // parent.
        BillView first = filledForm("BAIDU_EMBEDDING_V1");
        assertTrue(Host.click(first, "btnok", "save"));
        BillView second = filledForm("BAIDU_EMBEDDING_V1");
        assertFalse(Host.click(second, "btnok", "save"));
        assertEquals("知识库配置已经存在，请检查。", lastTip(second));
        assertNull(second.getReturnData());

        // The stored config opened for edit saves again.
        BillView edit = Host.openBill("bos_knl_kmconfig", first.getModel().getDataEntity().getPkValue());
        // The duplicate check does not count the row being edited.
        assertTrue(Host.click(edit, "btnok", "save"), String.valueOf(edit.getTold("tip")));
    }

    @Test
    void rerankSwitchFillsTheModelsAndSetsOrClearsTheLlmType() {
        BillView view = filledForm("BAIDU_EMBEDDING_V1");
        // Switching rerank on enables the model combo with two choices, and picking a model sets
        // the llm type to rerank.
        view.getModel().setValue("enablererank", true);
        assertEquals(Boolean.TRUE, view.getEnable("reranknumber"));
        assertEquals(2, ((ComboEdit) view.getControl("reranknumber")).getComboItems().size());
        view.getModel().setValue("reranknumber", "bigram-rerank");
        assertEquals("rerank", view.getModel().getValue("rerankllmtype"));

        // Switching it off disables the combo and sets the type to an empty string.
        view.getModel().setValue("enablererank", false);
        assertEquals(Boolean.FALSE, view.getEnable("reranknumber"));
        assertEquals("", view.getModel().getValue("rerankllmtype"));
    }

    @Test
    void chunkSizeGivesMaxQAndSaveChecksIt() {
        // Sets the index span to 50, which the derived maxq below depends on.
        SystemParamServiceHelper.setAppParameter("3ACHGCGWU9MJ", "indexspan", 50);
        BillView view = filledForm("BAIDU_EMBEDDING_V1");
        view.getModel().setValue("enableindex", true);
        assertEquals(Boolean.TRUE, view.getEnable("maxq"));
        // Once indexing is on, maxq follows the chunk size; with a span of 50, a chunk size of 120
        // gives 3.
        view.getModel().setValue("chunksize", 120);
        assertEquals(3, ((Number) view.getModel().getValue("maxq")).intValue());

        // Save refuses a maxq above the derived 3 and a maxq of 0, and accepts exactly 3.
        view.getModel().setValue("maxq", 4);
        assertFalse(Host.click(view, "btnok", "save"));
        assertEquals("关联问题上限不能超过3，请检查。", lastTip(view));
        view.getModel().setValue("maxq", 0);
        assertFalse(Host.click(view, "btnok", "save"));
        assertEquals("关联问题上限不能为0，请检查。", lastTip(view));
        view.getModel().setValue("maxq", 3);
        assertTrue(Host.click(view, "btnok", "save"));
    }

    @Test
    void okChecksOcrServiceWhenOcrIsOn() {
        BillView view = filledForm("BAIDU_EMBEDDING_V1");
        view.getModel().setValue("enableocr", true);
        // Without the OCR host property, the availability check fails when OCR is on.
        System.clearProperty("cvp.ocr.service.host");
        try {
            assertFalse(Host.click(view, "btnok", "save"));
            assertEquals("当前环境未配置视觉服务模型，请联系管理员。", lastTip(view));
        } finally {
            // Restored in finally so that later tests still have an OCR host if an assertion
            // fails.
            System.setProperty("cvp.ocr.service.host", "localhost");
        }
        // With the host restored, the same form saves.
        assertTrue(Host.click(view, "btnok", "save"));
    }
}
