/*
 * Exercises the corpus library wizard bill and its list through the test host. The wizard tests
 * open corpus_libs blank or by id and walk the steptab tabs with the next and previous buttons.
 * They check the defaults, which buttons are visible, the strategy cards in strategyentry, and
 * what save requires. libraryWithKnowledge builds a chain of records that both the locking test
 * and the list test rely on. The list test checks the knlcount column and the custom parameters of
 * the knowledge list that knl_mgmt opens.
 */
package kd.bos.gptas.kmbase.knowledge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.gptas.community.CommunitySyncTest;
import kd.bos.harness.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;

/** The corpus library wizard (CorpusLibsFormPlugin) and the corpus library list (CorpusLibsListPlugin). */
class CorpusLibsTest {

    @BeforeEach
    void setUp() {
        Host.start();
    }

    /** A library LIB1 whose group type holds two knowledge records; returns the library's id. */
    private static Object libraryWithKnowledge() {
        // The group points at the library by holding its number LIB1 in type, not its id; the two
        // corpus records in that group are what the library counts as its knowledge.
        Object type = save("knl_type", "number", "knowledge_qa");
        Object group = save("knl_group", "number", "g1", "type", "LIB1");
        save("knl_corpus", "group", group);
        save("knl_corpus", "group", group);
        // The index method and the type are what the list later passes on as repoid and, through
        // the type's number, as assistanttype.
        return save("corpus_libs", "number", "LIB1", "type", type, "indexmethod", "BAIDU_EMBEDDING_V1",
            "datasource", "local", "status", "A");
    }

    /**
     * Reads the tab the steptab control currently shows, since the step buttons move the control's
     * tab rather than a model field.
     */
    private static String tab(BillView view) {
        return ((Tab) view.getControl("steptab")).getCurrentTab();
    }

    @Test
    void wizardMovesBetweenTabsAndOffersStrategyCards() {
        // A new bill starts with the community data source, weekly updates and custom chunking,
        // yet reports no data change, so these defaults do not count as user edits.
        BillView view = Host.openBill("corpus_libs", null);
        assertEquals("community", view.getModel().getValue("datasource"));
        assertEquals("week", view.getModel().getValue("updatestrategy"));
        assertEquals("custom", view.getModel().getValue("chunkstrategy"));
        assertFalse(view.getModel().getDataChanged());
        assertEquals(Boolean.FALSE, view.getVisible("btnok"));

        // Selecting the first tab fixes the starting point. Next moves one tab forward and
        // previous one tab back, so two nexts from base info land on the strategy tab.
        Host.selectTab(view, "steptab", "tabbaseinfo");
        Host.click(view, "btnnextstep");
        assertEquals("tabdatasource", tab(view));
        Host.click(view, "btnlaststep");
        assertEquals("tabbaseinfo", tab(view));
        Host.click(view, "btnnextstep");
        Host.click(view, "btnnextstep");
        assertEquals("tabstrategy", tab(view));

        // Entering the strategy tab shows btnok and hides btnnextstep. It also builds two cards,
        // auto then custom, and selects the card matching the current chunkstrategy: custom, at
        // row 1.
        Host.selectTab(view, "steptab", "tabstrategy");
        assertEquals(Boolean.TRUE, view.getVisible("btnok"));
        assertEquals(Boolean.FALSE, view.getVisible("btnnextstep"));
        DynamicObjectCollection cards = view.getModel().getEntryEntity("strategyentry");
        assertEquals(2, cards.size());
        assertEquals("auto", cards.get(0).getString("strategyvalue"));
        assertEquals("custom", cards.get(1).getString("strategyvalue"));
        assertArrayEquals(new int[]{1}, ((CardEntry) view.getControl("strategyentry")).getSelectedRows());
        // Clicking a card writes that card's strategyvalue into chunkstrategy.
        Host.rowClick(view, "strategyentry", 0);
        assertEquals("auto", view.getModel().getValue("chunkstrategy"));
        // Entering the tab again still leaves two cards, so the cards are rebuilt rather than
        // appended.
        Host.selectTab(view, "steptab", "tabstrategy");
        assertEquals(2, cards.size());
    }

    @Test
    void saveRefusesCustomWithoutSeparatorsAndFillsAutoDefaults() {
        BillView view = Host.openBill("corpus_libs", null);
        view.getModel().setValue("number", "LIB2");
        view.getModel().setValue("indexmethod", "BAIDU_EMBEDDING_V1");
        // Save through btnok fails with a tip while chunking is custom and no separator has been
        // chosen.
        assertFalse(Host.click(view, "btnok", "save"));
        assertEquals("请选择分隔符。", view.getTold("tip").get(0));

        // With auto chunking, save succeeds and fills the chunk size (350), overlap (0) and
        // separator list.
        view.getModel().setValue("chunkstrategy", "auto");
        Host.selectTab(view, "steptab", "tabstrategy");
        assertTrue(Host.click(view, "btnok", "save"));
        assertEquals(350, view.getModel().getValue("chunksize"));
        assertEquals(0, view.getModel().getValue("chunkoverlap"));
        assertEquals(",.,。,", view.getModel().getValue("separators"));

        // Reopened, the cards are built again, with the library's own strategy selected.
        BillView again = Host.openBill("corpus_libs", view.getModel().getDataEntity().getPkValue());
        Host.selectTab(again, "steptab", "tabstrategy");
        assertEquals(2, again.getModel().getEntryEntity("strategyentry").size());
        // The reopened library holds auto, so this time card 0 is the selected one.
        assertArrayEquals(new int[]{0}, ((CardEntry) again.getControl("strategyentry")).getSelectedRows());
    }

    @Test
    void existingKnowledgeLocksFieldsAndStrategy() {
        Object lib = libraryWithKnowledge();
        BillView view = Host.openBill("corpus_libs", lib);
        // Once the library's group holds knowledge, number, type, index method and the data source
        // and strategy tabs are all disabled, and the strategy tab offers a single card.
        for (String key : new String[]{"number", "type", "indexmethod", "tabdatasource", "tabstrategy"}) {
            assertEquals(Boolean.FALSE, view.getEnable(key), key);
        }
        Host.selectTab(view, "steptab", "tabstrategy");
        assertEquals(1, view.getModel().getEntryEntity("strategyentry").size());

        // A library opened for viewing stays in view status.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("corpus_libs");
        parameter.setPkId(save("corpus_libs", "number", "LIB3", "status", "A"));
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.setStatus(OperationStatus.VIEW);
        BillView viewed = (BillView) Host.open(parameter);
        assertEquals(OperationStatus.VIEW, viewed.getStatus());
    }

    @Test
    void listCountsKnowledgeAndOpensKnowledgeManagement() {
        Object lib = libraryWithKnowledge();
        // LIB4 has only a number, so no group points at it and its count is 0; the list holds
        // exactly these two libraries.
        Object noIndex = save("corpus_libs", "number", "LIB4");
        ListView list = Host.openList("corpus_libs");
        DynamicObjectCollection rows = list.getListData();
        assertEquals(2, rows.size());
        for (DynamicObject row : rows) {
            assertEquals("LIB1".equals(row.getString("number")) ? 2 : 0, row.getInt("knlcount"));
        }

        // knl_mgmt opens the knl_corpus list for the selected library. It passes the library
        // number as type, its data source, its index method as repoid and its type's number as
        // assistanttype, and it filters the tree by the library number.
        list.setSelectedRows(lib);
        assertTrue(Host.click(list, "knl_mgmt"));
        ListShowParameter shown = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("knl_corpus", shown.getBillFormId());
        assertEquals("LIB1", shown.getCustomParam("type"));
        assertEquals("local", shown.getCustomParam("datasource"));
        assertEquals("BAIDU_EMBEDDING_V1", shown.getCustomParam("repoid"));
        assertEquals("knowledge_qa", shown.getCustomParam("assistanttype"));
        assertEquals("type = LIB1", shown.getTreeFilterParameter().getQFilters().get(0).toString());

        // A library without an index method opens with no repository; one without a type, with no
        // assistant type.
        list.setSelectedRows(noIndex);
        assertTrue(Host.click(list, "knl_mgmt"));
        assertEquals("", ((ListShowParameter) list.getShownForms().get(1)).getCustomParam("repoid"));
        // LIB5 has an index method but no type.
        list.setSelectedRows(save("corpus_libs", "number", "LIB5", "indexmethod", "BAIDU_EMBEDDING_V1"));
        assertTrue(Host.click(list, "knl_mgmt"));
        assertEquals("", ((ListShowParameter) list.getShownForms().get(2)).getCustomParam("assistanttype"));
    }

    /**
     * Saves through CommunitySyncTest.save, which takes alternating field names and values, and
     * returns only the new primary key.
     */
    private static Object save(String entity, Object... keyValues) {
        return CommunitySyncTest.save(entity, keyValues).getPkValue();
    }
}
