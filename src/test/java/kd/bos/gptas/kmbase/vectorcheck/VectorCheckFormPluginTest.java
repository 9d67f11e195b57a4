/*
 * Runs the vector check form against a knowledge entity whose text was changed after auditing, so
 * that its segments and its stored vectors no longer match. setUp starts the host, configures the
 * entity, audits two records and saves one of them again with new text, then opens knl_vectorcheck
 * with that entity set as the repository. Each test clicks the form's buttons, then reads the two
 * entry grids, their row colours and the vector store through two helpers.
 */
package kd.bos.gptas.kmbase.vectorcheck;

import static kd.bos.gptas.kmbase.service.KnowledgeSearchTest.ENTITY;
import static kd.bos.gptas.kmbase.service.KnowledgeSearchTest.MODEL;
import static kd.bos.gptas.kmbase.service.KnowledgeSearchTest.POSTING;
import static kd.bos.gptas.kmbase.service.KnowledgeSearchTest.STEPS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.kmbase.service.KnowledgeSearchTest;
import kd.bos.harness.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The vector check lists segments and vectors of an entity, marks the difference and clears dirty vectors. */
class VectorCheckFormPluginTest {

    /**
     * Rebuilt by setUp before each test, so neither test sees the other's grids or tips.
     */
    private FormView view;

    @BeforeEach
    void setUp() {
        Host.start();
        KnowledgeSearchTest.configure(ENTITY, null);
        KnowledgeSearchTest.audit(ENTITY, "posting", POSTING);
        // The value audit returns is used as the key of the steps record, which is reloaded next.
        Object steps = KnowledgeSearchTest.audit(ENTITY, "steps", STEPS);
        // Changed content is split again: two new segments without vectors, three vectors left over.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(steps, ENTITY);
        record.set("inputcontent_tag", "打开应付单列表页面查看\n选择供应商后自动核销");
        OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{record}, OperateOption.create());
        view = Host.openForm("knl_vectorcheck");
        // The repository must be set before any click, because both grids are filled for this
        // entity.
        view.getModel().setValue("repos", ENTITY);
    }

    /**
     * Collects one field from every row of an entry as longs; in the stub DynamicObject an empty
     * value reads as 0.
     */
    private List<Long> column(String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.getLong(field)).collect(Collectors.toList());
    }

    /**
     * Ids the vector store for MODEL holds for the entity. They are cast to Long and compared in
     * query order against the grid's order.
     */
    private List<Long> storedVectorIds() {
        return VectorStoreFactory.create(MODEL).query(ENTITY, null, 0, 100).get("id").stream()
                .map(id -> (Long) id).collect(Collectors.toList());
    }

    @Test
    void checkMarksTheDifferenceAndClearDeletesDirtyVectors() {
        // Clearing before any check only tells a tip and deletes nothing.
        Host.click(view, "clear");
        assertEquals(Collections.singletonList("Please click 'Check' first to detect dirty vectors"), view.getTold("tip"));

        Host.click(view, "check");
        assertEquals(3, column("entrydb", "entryid").size());
        // Three segment rows against four vectors: one pair matches and the rest differ.
        assertEquals(4, column("entryvector", "chunkid").size());
        assertEquals(column("entryvector", "chunkid"), storedVectorIds());
        EntryGrid db = view.getControl("entrydb");
        EntryGrid vectors = view.getControl("entryvector");
        // Row colour keys mark the differing rows. Row 0 is unmarked in both grids, so its entryid
        // is the only vector the clear keeps.
        assertEquals(Arrays.asList(1, 2), db.getRowColors().keySet().stream().sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList(1, 2, 3), vectors.getRowColors().keySet().stream().sorted().collect(Collectors.toList()));
        Long kept = column("entrydb", "entryid").get(0);

        Host.click(view, "clear");
        assertEquals(Collections.singletonList(kept), storedVectorIds());
        assertEquals(Collections.singletonList(kept), column("entryvector", "chunkid"));
        // A second clear finds nothing to delete; its tip is the second one told during the test,
        // after the "check first" one.
        Host.click(view, "clear");
        assertEquals("No dirty vectors found", view.getTold("tip").get(1));
    }

    @Test
    void onlyTheDifferenceIsShownWhenAsked() {
        // With the difference filter on, only the coloured rows stay: 2 segments and 3 vectors,
        // the counts of marked rows in the other test.
        view.getModel().setValue("enabledifference", true);
        Host.click(view, "check");
        assertEquals(2, column("entrydb", "entryid").size());
        assertEquals(3, column("entryvector", "chunkid").size());
        // Also filtering on dirty data empties the segment grid, while the 3 leftover vectors stay
        // listed.
        view.getModel().setValue("enabledirtydata", true);
        Host.click(view, "check");
        assertEquals(0, column("entrydb", "entryid").size());
        assertEquals(3, column("entryvector", "chunkid").size());
    }
}
