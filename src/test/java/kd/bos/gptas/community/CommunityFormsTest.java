/*
 * Drives the community knowledge forms through the Host harness. It covers the import-option
 * dialog opened from a list, the assistant category that list operations pick up, the group and
 * sync-parameter forms, request signing by CloudAPIHelper, the data-source list filter and the
 * article URL creator. Each test starts the host first, and several use CommunitySyncTest helpers
 * to seed the sign key, the config and the groups before acting. The assertions read back saved
 * records, data returned by dialogs, and tips shown to the user.
 */
package kd.bos.gptas.community;

import static kd.bos.gptas.community.CommunitySyncTest.ENTITY;
import static kd.bos.gptas.community.CommunitySyncTest.record;
import static kd.bos.gptas.community.CommunitySyncTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.control.TreeView;
import kd.bos.gptas.api.km.KMUrlCreator;
import kd.bos.gptas.api.km.event.UrlCreateEvent;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.KMSearchOption;
import kd.bos.gptas.community.article.handler.CloudAPIHelper;
import kd.bos.gptas.kmbase.common.KMEntityImportPluginService;
import kd.bos.gptas.kmbase.service.KnowledgeVectorService;
import kd.bos.harness.Host;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The community forms and lists, the request signing and the article link. */
class CommunityFormsTest {
    /**
     * A second knowledge entity, used to show that the import also works for an entity other than
     * the community one.
     */
    private static final String CORPUS = "knl_corpus";

    @BeforeEach
    void setUp() {
        Host.start();
    }

    /**
     * Clicks the list's import item and returns the option dialog it opens; both import tests
     * reach the dialog this way.
     */
    private static FormView openOption(ListView list) {
        Host.itemClick(list, "importarticle");
        return list.getShownView("import_option");
    }

    @Test
    void importArticleListItemPullsTheCheckedDomainsIntoTheListsEntity() {
        CommunitySyncTest.prepare(CORPUS);
        CommunitySyncTest.group("hr", 2, "1");
        ListView list = Host.openList(CORPUS);
        FormView option = openOption(list);
        TreeView cloud = option.getControl("cloudtreeviewap");
        // Only the enabled first-level groups fi and scm from prepare appear under the root; hr is
        // saved at level 2 and is left out.
        assertEquals(Arrays.asList("rootnode", "fi", "scm"), new ArrayList<>(cloud.getNodes().keySet()));

        // Confirming before anything has been moved to the selected tree is refused with a tip,
        // and the dialog stays open.
        Host.click(option, "btnok");
        assertEquals(Arrays.asList("请选择数据。"), option.getTold("tip"));
        assertFalse(option.isClosed());
        // The root and both domains are checked and moved across, and only then does confirming
        // close the dialog.
        cloud.selectNodes("rootnode", "fi", "scm");
        Host.click(option, "btnadd");
        Host.click(option, "btnok");
        Host.await();

        assertTrue(option.isClosed());
        // The returned data holds only the domain numbers; rootnode is not among them.
        assertEquals(Arrays.asList("fi", "scm"), option.getReturnData());
        // Both records are imported into knl_corpus, not the community entity, and each must end
        // audited (status C) and uploaded (uploadstatus S).
        for (String number : new String[]{"91001", "91005"}) {
            assertEquals("C", record(CORPUS, number).getString("status"), number);
            assertEquals("S", record(CORPUS, number).getString("uploadstatus"), number);
        }
        // A search on the corpus finds hits, which shows the imported text was also embedded with
        // the model that prepare configured.
        assertFalse(KnowledgeVectorService.create(EmbeddingModel.BAIDU_EMBEDDING_V1)
                .search(CORPUS, null, "采购订单变更的审批流程", 3, KMSearchOption.defaults()).isEmpty());
        // Exporting this list is refused with a business exception.
        assertThrows(KDBizException.class, () -> Host.export(list));
    }

    @Test
    void optionDialogMovesNodesBothWaysAndCancelImportsNothing() {
        CommunitySyncTest.prepare(ENTITY);
        ListView list = Host.openList(ENTITY);
        FormView option = openOption(list);
        // With nothing checked, each move button only shows a tip, so two clicks give two tips.
        Host.click(option, "btnadd");
        Host.click(option, "btndel");
        assertEquals(2, option.getTold("tip").size());
        ((TreeView) option.getControl("cloudtreeviewap")).selectNodes("fi", "scm");
        Host.click(option, "btnadd");
        TreeView selected = option.getControl("selectedtreeviewap");
        // Removing rootnode and scm from the selected tree leaves rootnode and fi there: the root
        // stays and only scm moves back.
        selected.selectNodes("rootnode", "scm");
        Host.click(option, "btndel");
        assertEquals(Arrays.asList("rootnode", "fi"), new ArrayList<>(selected.getNodes().keySet()));
        Host.click(option, "btnok");
        assertEquals(Arrays.asList("fi"), option.getReturnData());

        // A second dialog closed without confirming imports nothing. 91005, which comes in through
        // scm, stays absent because only fi was confirmed.
        openOption(list).close();
        Host.await();
        assertNull(record("91005"));
    }

    @Test
    void listOperationsCarryTheAssistantCategory() {
        ListView list = Host.openList(ENTITY);
        // The cache holds cosmic_codegen_kingscript, but the operation receives cosmic_codegen as
        // the assistant type, together with the list's entity id.
        list.getPageCache().put("type", "cosmic_codegen_kingscript");
        FormOperate submit = new FormOperate("submit", ENTITY, OperateOption.create());
        list.fireListPlugins(p -> p.beforeDoOperation(new BeforeDoOperationEventArgs(submit)));
        assertEquals("cosmic_codegen", submit.getOption().getVariableValue("assistant_type"));
        assertEquals(ENTITY, submit.getOption().getVariableValue("entityid"));

        // Without a type in the page cache, neither variable is set on the operation.
        list.getPageCache().remove("type");
        FormOperate save = new FormOperate("save", ENTITY, OperateOption.create());
        list.fireListPlugins(p -> p.beforeDoOperation(new BeforeDoOperationEventArgs(save)));
        assertFalse(save.getOption().containsVariable("entityid"));
        assertFalse(save.getOption().containsVariable("assistant_type"));
    }

    @Test
    void groupFormSavesAuditedAndTurnsToEdit() {
        BillView bill = Host.openBill("knl_group", null);
        // The group form opens as a modal dialog.
        assertEquals(ShowType.Modal, bill.getFormShowParameter().getOpenStyle().getShowType());
        bill.getModel().setValue("number", "fi");
        // Submitting a new group leaves the form in add-new status.
        bill.invokeOperation("submit");
        assertEquals(OperationStatus.ADDNEW, bill.getStatus());
        // Status A is typed, but the stored group has status C, and after the save the form
        // switches to edit.
        bill.getModel().setValue("status", "A");
        bill.invokeOperation("save");
        Object pk = bill.getModel().getDataEntity().getPkValue();
        assertEquals("C", BusinessDataServiceHelper.loadSingle(pk, "knl_group").getString("status"));
        assertEquals(OperationStatus.EDIT, bill.getStatus());

        // Reopening the stored group gives an edit form with no pending changes.
        BillView again = Host.openBill("knl_group", pk);
        assertEquals(OperationStatus.EDIT, again.getStatus());
        assertFalse(again.getModel().getDataChanged());
    }

    @Test
    void typedSignKeyIsStoredEncodedAndSignsRequests() throws Exception {
        FormView form = Host.openForm("knl_syncparam");
        // The model holds the field name followed by the encoded key, not the plain key that was
        // typed.
        form.getModel().setValue("signkey", "s3cret");
        Object stored = form.getModel().getValue("signkey");
        assertEquals("signkey" + Encrypters.encode("s3cret"), stored);
        form.invokeOperation("save");
        // A blank value is kept exactly as typed and is not encoded.
        form.getModel().setValue("signkey", " ");
        assertEquals(" ", form.getModel().getValue("signkey"));

        String query = "page=1&domain=fi";
        CloudAPIHelper helper = new CloudAPIHelper();
        // The signature in the GET header equals what getSignStr computes from the same method,
        // path, query and signed-header list, using the key saved above.
        Map<String, String> header = helper.getGetRequestHeader("developer01", 1, "fi", "/p", query);
        assertEquals(helper.getSignStr("get", "/p", query, header.get("X-Api-SignHeaders"), header, "s3cret"), header.get("X-Api-Signature"));

        Map<String, String> signed = new HashMap<>();
        signed.put("X-Api-Nonce", "5");
        signed.put("X-Api-TimeStamp", "9");
        // The expected value is built by hand. The method is upper-cased, the path and query are
        // form-encoded (space becomes +, slash becomes %2F), and query parameters are sorted, so
        // "b=x y&a=1" becomes "a=1&b=x+y". The signed headers follow as lower-case name:value
        // pairs in name order, nonce before timestamp, each line ending in a newline. The
        // HMAC-SHA256 digest is hex-encoded and then Base64-encoded.
        String signature = helper.getSignStr("get", "/k p", "b=x y&a=1", "X-Api-TimeStamp,X-Api-Nonce", signed, "s3cret");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("s3cret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String hex = Hex.encodeHexString(mac.doFinal("GET\n%2Fk+p\na=1&b=x+y\nx-api-nonce:5\nx-api-timestamp:9\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(Base64.getEncoder().encodeToString(hex.getBytes(StandardCharsets.UTF_8)), signature);
        // The 64 hex characters form 22 Base64 groups of 4 characters, which gives 88.
        assertEquals(88, signature.length());
    }

    @Test
    void dataSourceListHidesTheCommunityEntities() {
        for (String number : new String[]{"developer_community_article", "local", "developer_community_qa"}) {
            // Of the three data sources saved, only local is listed; the two community numbers are
            // filtered out.
            save("knl_datasource", "number", number);
        }
        ListView list = Host.openList("knl_datasource");
        assertEquals(Arrays.asList("local"), list.getListData().stream().map(r -> r.getString("number"))
                .collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void articleLinkOnlyForCommunityRecordsWithANumber() {
        // Takes the first URL creator registered for the community entity.
        KMUrlCreator creator = KMEntityImportPluginService.newInstance(ENTITY, KMUrlCreator.class).get(0);
        // Data sources 1000 and 1001 give a knowledge URL that ends in the record number. A blank
        // number, or any other data source, gives an empty string.
        DynamicObject article = save(ENTITY, "number", "91001", "datasource", 1000L);
        DynamicObject answer = save(ENTITY, "number", "91002", "datasource", 1001L);
        DynamicObject blank = save(ENTITY, "number", " ", "datasource", 1000L);
        DynamicObject local = save(ENTITY, "number", "7", "datasource", 5L);
        assertEquals("https://community.example/knowledge/91001", creator.getUrl(new UrlCreateEvent(ENTITY, (Long) article.getPkValue())));
        assertEquals("https://community.example/knowledge/91002", creator.getUrl(new UrlCreateEvent(ENTITY, (Long) answer.getPkValue())));
        assertEquals("", creator.getUrl(new UrlCreateEvent(ENTITY, (Long) blank.getPkValue())));
        assertEquals("", creator.getUrl(new UrlCreateEvent(ENTITY, (Long) local.getPkValue())));
    }
}
