/*
 * Opens the segment edit dialog with a segment text and a row number, edits the text and clicks
 * OK. The dialog must then close and return a map of the row and the edited text.
 */
package kd.bos.gptas.kmbase.knowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.harness.Host;
import kd.bos.mvc.form.FormView;

/** The segment edit dialog returns its row and the edited text. */
class KnowledageSegmentFormPluginTest {

    @Test
    void okReturnsRowAndEditedText() {
        Host.start();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("knl_segment_edit");
        parameter.setCustomParam("segment", "old text");
        // seq is passed in and comes back as row in the return data.
        parameter.setCustomParam("seq", 3);
        FormView view = Host.open(parameter);
        assertEquals("old text", view.getModel().getValue("segment_tag"));

        view.getModel().setValue("segment_tag", "new text");
        Host.click(view, "btnok");

        Map<String, Object> expected = new HashMap<>();
        expected.put("row", 3);
        expected.put("segment_tag", "new text");
        assertEquals(expected, view.getReturnData());
        assertTrue(view.isClosed());
    }
}
