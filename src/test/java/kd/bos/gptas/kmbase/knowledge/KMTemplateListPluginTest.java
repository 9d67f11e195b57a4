/*
 * Drives the knowledge list page of the demo entity through the test host and checks what the list
 * plugin does on toolbar clicks, filter searches and an import close callback. Each test starts
 * the host and opens a fresh list, then uses focus to pick a tree node and lastShown to read the
 * most recent form the list opened. Several tests first store a knowledge base config with
 * KMConfigWriter, because import, new and progress actions behave differently without one. The
 * results are read from the shown forms, the told messages and the refresh count.
 */
package kd.bos.gptas.kmbase.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.kmbase.common.KMConfigWriter;
import kd.bos.harness.Host;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The knowledge list of knl_demo. */
class KMTemplateListPluginTest {
    /**
     * The demo entity number, which the plugin is also expected to pass on as the entityNumber and
     * entityid custom params.
     */
    private static final String ENTITY = "knl_demo";

    private ListView list;

    @BeforeEach
    void setUp() {
        // A new host and list for each test, so shown forms, told messages and refresh counts
        // start empty and assertions on index 0 or the last entry see only this test's output.
        Host.start();
        list = Host.openList(ENTITY);
    }

    /**
     * Focuses a node in the list's tree view; an empty parentId makes the node a root, and the
     * guards in newAndImportAreGuardedByNodeAndConfig refuse a root.
     */
    private void focus(String id, String parentId) {
        ((TreeView) list.getControl("treeview")).focusNode(id, parentId);
    }

    /**
     * Returns the last form the list has shown, or null when none was shown, so a test that opened
     * nothing fails on the null instead of reading an older form.
     */
    private FormShowParameter lastShown() {
        List<FormShowParameter> shown = list.getShownForms();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    @Test
    void importOpensImportFormWithEntityGroupAndKind() {
        // Without a saved config the import click is refused, as the next test shows, so the
        // config is stored first.
        KMConfigWriter.save(ENTITY, EmbeddingModel.BAIDU_EMBEDDING_V1, null, null);
        focus("1001", "1000");

        // itemClick returns true when the click went through; the import form carries the focused
        // group id 1001 and the request's org as useOrg.
        assertTrue(Host.itemClick(list, "importknl"));
        FormShowParameter shown = lastShown();
        assertEquals("import_knowledge", shown.getFormId());
        assertEquals("false", shown.getCustomParam("isQAKnl"));
        assertEquals(ENTITY, shown.getCustomParam("entityNumber"));
        assertEquals("1001", shown.getCustomParam("groupId"));
        assertEquals(String.valueOf(RequestContext.get().getOrgId()), shown.getCustomParam("useOrg"));

        // The QA import opens the same form and differs only in the isQAKnl flag.
        assertTrue(Host.itemClick(list, "importqa"));
        assertEquals("true", lastShown().getCustomParam("isQAKnl"));
    }

    @Test
    void newAndImportAreGuardedByNodeAndConfig() {
        // No config is saved yet, so even a non-root node is refused with the initialization tip.
        focus("1001", "1000");
        assertFalse(Host.itemClick(list, "importknl"));
        assertEquals("当前知识库未初始化，请先执行“初始化知识库”。", list.getTold("tip").get(0));

        KMConfigWriter.save(ENTITY, EmbeddingModel.BAIDU_EMBEDDING_V1, null, null);
        // With a config but the root node 1000 focused, both new and QA import are refused with
        // the same non-root tip, which fills told tips 1 and 2 after the initialization tip at 0.
        focus("1000", "");
        assertFalse(Host.itemClick(list, "tblnew"));
        assertFalse(Host.itemClick(list, "importqa"));
        assertEquals(Arrays.asList("请选择一个非根节点。", "请选择一个非根节点。"), list.getTold("tip").subList(1, 3));
        // None of the refused clicks may have opened a form.
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void orgChosenInFilterReachesNewBills() {
        // On open, the page cache already holds the request's org as useOrg, before any filter is
        // applied.
        String requestOrg = String.valueOf(RequestContext.get().getOrgId());
        assertEquals(requestOrg, list.getPageCache().get("useOrg"));
        KMConfigWriter.save(ENTITY, EmbeddingModel.BAIDU_EMBEDDING_V1, null, null);
        // Filtering by org 4711 makes a new bill opened from the list get 4711 as useOrg; clearing
        // the filter with an empty id falls back to the request's org.
        Host.filterSearch(list, Collections.singletonMap("org.id", "4711"));
        assertEquals("4711", Host.showBill(list, null).getFormShowParameter().getCustomParam("useOrg"));
        Host.filterSearch(list, Collections.singletonMap("org.id", ""));
        assertEquals(requestOrg, list.getPageCache().get("useOrg"));
    }

    @Test
    void configFormCreatesConfigAndRelabelsButton() {
        // With an audited record already stored, the config form still opens in add-new mode with
        // the entity and index method fields locked.
        DynamicObject audited = (DynamicObject) EntityMetadataCache.getDataEntityType(ENTITY).createInstance();
        audited.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[]{audited});

        assertTrue(Host.itemClick(list, "kmconfig"));
        BillView config = (BillView) list.getShownView("bos_knl_kmconfig");
        assertEquals(OperationStatus.ADDNEW, config.getStatus());
        assertEquals(ENTITY, config.getModel().getDataEntity().getString("kmformid.id"));
        assertEquals(Boolean.FALSE, config.getEnable("kmformid"));
        assertEquals(Boolean.FALSE, config.getEnable("indexmethod"));
        // Before the first config save the kmconfig button has no control metadata; after the save
        // it carries the zh_CN caption the plugin sets.
        assertNull(list.getControlMetadata("kmconfig"));

        // Fills the index method and the q flag, then clicks OK with the save operation; on
        // failure the message shown is the dialog's told tips.
        config.getModel().setValue("indexmethod", "BAIDU_EMBEDDING_V1");
        config.getModel().setValue("q", true);
        assertTrue(Host.click(config, "btnok", "save"), String.valueOf(config.getTold("tip")));
        config.close();
        assertEquals(Collections.singletonMap("zh_CN", "知识库配置"), list.getControlMetadata("kmconfig").get("text"));

        // A second click finds the stored config and opens it in edit mode on the same primary
        // key.
        Host.itemClick(list, "kmconfig");
        BillView again = (BillView) list.getShownView("bos_knl_kmconfig");
        assertEquals(OperationStatus.EDIT, again.getStatus());
        assertEquals(config.getModel().getDataEntity().getPkValue(), again.getModel().getDataEntity().getPkValue());
    }

    @Test
    void hitTestProgressAndAuditOpenTheirPages() {
        // Hit test opens without any config check and receives the entity id and the source
        // entity.
        Host.itemClick(list, "hittest");
        assertEquals("bos_km_hittest", lastShown().getFormId());
        assertEquals(ENTITY, lastShown().getCustomParam("entityid"));
        assertEquals("entity", lastShown().getCustomParam("source"));

        KMConfigWriter.save(ENTITY, EmbeddingModel.BAIDU_EMBEDDING_V1, null, null);
        // With nothing uploaded, progress inquiry only shows a tip and refreshes the list once.
        Host.itemClick(list, "btnprogressinquiry");
        assertEquals("暂无上传数据。", list.getTold("tip").get(0));
        assertEquals(1, list.getRefreshCount());

        // Saves a record through the save-op test helper and selects it, so auditing it starts
        // vectorizing; after Host.await the list has opened the progress page for the entity.
        Object pk = KMTemplateSaveOpPluginTest.run("save", OperateOption.create(),
            KMTemplateSaveOpPluginTest.knowledge("Posting needs an audited voucher.")).getSuccessPkIds().get(0);
        list.setSelectedRows(pk);
        assertTrue(Host.itemClick(list, "tblaudit", "audit"));
        Host.await();
        assertEquals("bos_knl_progress", lastShown().getFormId());
        assertEquals(ENTITY, lastShown().getCustomParam("formId"));

        // Once an upload exists, a progress inquiry opens one more progress page instead of the
        // tip.
        int shown = list.getShownForms().size();
        Host.itemClick(list, "btnprogressinquiry");
        assertEquals(shown + 1, list.getShownForms().size());
        assertEquals("bos_knl_progress", lastShown().getFormId());
    }

    /**
     * Simulates the import task closing: the data map is serialized into a finished TaskInfo,
     * which is serialized again under taskinfo and fired as the close callback keyed taskImportKnl
     * on the list plugin class.
     */
    private void importResult(Map<String, Object> data) {
        TaskInfo task = new TaskInfo();
        task.setTaskEnd(true);
        task.setData(SerializationUtils.toJsonString(data));
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", SerializationUtils.toJsonString(task));
        Host.fireClosedCallBack(list, new CloseCallBack(KMTemplateListPlugin.class.getName(), "taskImportKnl"), returnData);
    }

    @Test
    void importResultShowsSummary() {
        // Three files with one success give the counts 1 and 3 - 1 = 2 in the message, followed by
        // each error info on its own line; the list is refreshed once.
        Map<String, Object> data = new HashMap<>();
        data.put("success", "false");
        data.put("importFileCount", 3);
        data.put("successCount", 1);
        data.put("errorInfos", Arrays.asList("a.txt: empty", "b.pdf: broken"));
        importResult(data);
        assertEquals("知识导入成功1条，失败2条。\na.txt: empty\nb.pdf: broken", list.getTold("message").get(0));
        assertEquals(1, list.getRefreshCount());

        // When success is true and no error infos remain, only a success tip is shown.
        data.put("success", "true");
        data.remove("errorInfos");
        importResult(data);
        assertEquals("知识导入完成。", list.getTold("success").get(0));
    }
}
