/*
 * Edits one knowledge segment in a popup form. Before binding it copies the opener's "segment" and
 * "seq" custom parameters into the "segment_tag" and "row" fields. Clicking "btnok" reads both
 * fields back, hands them to the parent as a map and closes the view.
 */
package kd.bos.gptas.kmbase.knowledge;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 编辑知识分段明细单据插件
 */
public class KnowledageSegmentFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Only "btnok" gets a listener, so click sees no other key.
        addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        String segment = (String) showParameter.getCustomParam("segment");
        getModel().setValue("segment_tag", segment);
        // The opener must pass "seq" as an Integer; if it is missing, the unboxing cast throws
        // before the field is set.
        int seq = (Integer) showParameter.getCustomParam("seq");
        getModel().setValue("row", seq);
    }

    @Override
    public void click(EventObject evt) {
        Button button = (Button) evt.getSource();
        String btnKey = button.getKey();
        switch (btnKey) {
            case "btnok":
                closeAndreturnData();
                break;
        }
    }

    private void closeAndreturnData() {
        Object segment = getModel().getValue("segment_tag");
        Object row = getModel().getValue("row");
        Map<String, Object> returnData = new HashMap<String, Object>();
        returnData.put("row", row);
        returnData.put("segment_tag", segment);
        // The map keys mirror the field names, and the data is handed back before the view closes.
        getView().returnDataToParent(returnData);
        getView().close();
    }

}
