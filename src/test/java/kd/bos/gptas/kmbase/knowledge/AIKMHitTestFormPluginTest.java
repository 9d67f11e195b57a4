/*
 * Drives the knowledge hit test form bos_km_hittest through the test host. Each test opens the
 * form with a source custom parameter, fills in the question, recall count and threshold, clicks
 * hittest, and reads the scored rows of entryentity. setUp configures ENTITY through
 * KnowledgeSearchTest and audits two knowledge texts, posting and orders, so each search runs
 * against the same records. The entity source takes the entity through entityid. The km source
 * takes the ids of saved aikm_knl_manager records through knowledgeids.
 */
package kd.bos.gptas.kmbase.knowledge;

import static kd.bos.gptas.kmbase.service.KnowledgeSearchTest.ENTITY;
import static kd.bos.gptas.kmbase.service.KnowledgeSearchTest.ORDERS;
import static kd.bos.gptas.kmbase.service.KnowledgeSearchTest.POSTING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.gptas.kmbase.service.KnowledgeSearchTest;
import kd.bos.harness.Host;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The hit test form searches the knowledge of an entity or of knowledge-management records. */
class AIKMHitTestFormPluginTest {

    @BeforeEach
    void setUp() {
        Host.start();
        KnowledgeSearchTest.configure(ENTITY, null);
        KnowledgeSearchTest.audit(ENTITY, "posting", POSTING);
        KnowledgeSearchTest.audit(ENTITY, "orders", ORDERS);
    }

    /**
     * Builds the show parameter the way a caller would: source picks the search mode, and
     * key/value carry its target, an entity number for entityid or a list of record ids for
     * knowledgeids.
     */
    private static FormView open(String source, String key, Object value) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_km_hittest");
        parameter.setCustomParam("source", source);
        parameter.setCustomParam(key, value);
        return Host.open(parameter);
    }

    /**
     * Recall count is fixed at 5, and threshold is parsed with new BigDecimal, so it must be a
     * decimal string. The returned collection is the live entry of the view, so it reflects
     * whatever the form shows after the click.
     */
    private static DynamicObjectCollection test(FormView view, String question, String threshold) {
        view.getModel().setValue("retrievalques", question);
        view.getModel().setValue("recallcount", new BigDecimal(5));
        view.getModel().setValue("threshold", new BigDecimal(threshold));
        Host.click(view, "hittest");
        return view.getModel().getEntryEntity("entryentity");
    }

    @Test
    void entitySourceFillsScoredRowsWithTheOwningEntity() {
        FormView view = open("entity", "entityid", ENTITY);
        DynamicObjectCollection rows = test(view, "采购订单变更", "0");
        assertEquals(2, rows.size());
        assertEquals(ORDERS, rows.get(0).getString("content"));
        assertEquals("orders", rows.get(0).getString("knlname"));
        assertEquals(1, rows.get(0).getInt("segseq"));
        assertEquals("示例知识", rows.get(0).getString("belongknl"));
        assertTrue(rows.get(0).getBigDecimal("matchscore").compareTo(rows.get(1).getBigDecimal("matchscore")) > 0);

        // The filter button keeps shown the rows that reach the minimum score and contain the text.
        BaseModel model = view.getModel();
        // The minimum is the mean of the two scores, so only the higher first row reaches it;
        // scores of 0.9 and 0.5, for instance, give 0.7 and leave row 0 alone shown.
        model.setValue("minscore", rows.get(0).getBigDecimal("matchscore").add(rows.get(1).getBigDecimal("matchscore")).divide(new BigDecimal(2)));
        Host.click(view, "btn_filter");
        assertEquals(Collections.singletonList(0), model.getShownRows("entryentity"));
        // A minimum of -10 lets every score through, so only the text filter decides, keeping row
        // 1, the text other than ORDERS.
        model.setValue("minscore", new BigDecimal(-10));
        model.setValue("serachcontent", "凭证");
        Host.click(view, "btn_filter");
        assertEquals(Collections.singletonList(1), model.getShownRows("entryentity"));

        // A blank question runs no search: the two earlier rows stay, and the form shows a single
        // tip.
        assertEquals(2, test(view, " ", "0").size());
        assertEquals(Collections.singletonList("请输入检索问题。"), view.getTold("tip"));
    }

    @Test
    void knowledgeSourceKeepsBestFirstUnderAThreshold() {
        // The knowledge-management record that owns ENTITY's knowledge; its name is what belongknl
        // shows for km-source rows.
        DynamicObject km = (DynamicObject) EntityMetadataCache.getDataEntityType("aikm_knl_manager").createInstance();
        km.set("number", "km1");
        km.set("name", "财务知识");
        km.set("kmentityid", ENTITY);
        SaveServiceHelper.save(new DynamicObject[]{km});
        // A third text, the first 27 characters of POSTING, gives a close match that is not
        // identical to POSTING.
        KnowledgeSearchTest.audit(ENTITY, "short", POSTING.substring(0, 27));
        FormView view = open("km", "knowledgeids", Collections.singletonList(km.getPkValue()));

        // Only the two close matches reach the threshold; the best (distance 0) comes first.
        DynamicObjectCollection rows = test(view, POSTING, "0.1");
        assertEquals(2, rows.size());
        assertEquals(POSTING, rows.get(0).getString("content"));
        assertEquals("财务知识", rows.get(0).getString("belongknl"));
        assertTrue(rows.get(0).getBigDecimal("matchscore").compareTo(rows.get(1).getBigDecimal("matchscore")) > 0);

        // No text reaches 0.5 for this question, and an empty result shows its own tip.
        assertEquals(0, test(view, "采购", "0.5").size());
        assertEquals(Collections.singletonList("检索结果为空。"), view.getTold("tip"));
    }
}
