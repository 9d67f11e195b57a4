// Stand-in for the host platform: a bill view (a record opened by primary key, or a new one) with its attachments.
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillView extends FormView implements IBillView {

    private static final String SAVED = "saved";

    public BillView(BillShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    private BillShowParameter bill() {
        return (BillShowParameter) parameter;
    }

    public OperationStatus getStatus() {
        return parameter.getStatus();
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        bill().setBillStatus(status);
        parameter.setStatus(status.toOperationStatus());
    }

    /** Loads the record of the pk id (with its attachments), or creates a new one. */
    @Override
    protected void loadData() {
        Object pkId = bill().getPkId();
        if (DynamicObject.isEmptyId(pkId)) {
            super.loadData();
            return;
        }
        getModel().load(pkId);
        QFilter filter = new QFilter("fbilltype", "=", getEntityId()).and("finterid", "=", String.valueOf(pkId));
        DynamicObject[] rows = BusinessDataServiceHelper.load("bos_attachment",
            "fattachmentpanel,fattachmentname,fattachmentsize,furl", filter.toArray());
        for (String key : getDeclaredKeys("AttachmentPanel")) {
            AttachmentPanel panel = getControl(key);
            for (DynamicObject row : rows) {
                if (key.equals(row.getString("fattachmentpanel"))) {
                    Map<String, Object> file = new HashMap<>();
                    file.put("name", row.getString("fattachmentname"));
                    file.put("size", row.getLong("fattachmentsize"));
                    file.put("url", row.getString("furl"));
                    file.put("relativeUrl", row.getString("furl"));
                    file.put(SAVED, true);
                    panel.getAttachmentData().add(file);
                }
            }
        }
    }

    /** After a successful operation the bill remembers the record's primary key and stores new attachments. */
    @Override
    protected OperationResult execute(FormOperate operate) {
        OperationResult result = super.execute(operate);
        Object pkId = getModel().getDataEntity().getPkValue();
        if (result.isSuccess() && !DynamicObject.isEmptyId(pkId)) {
            bill().setPkId(pkId);
            for (String key : getDeclaredKeys("AttachmentPanel")) {
                List<Map<String, Object>> files = ((AttachmentPanel) getControl(key)).getAttachmentData().stream()
                    .filter(f -> !f.containsKey(SAVED)).collect(Collectors.toList());
                if (!files.isEmpty()) {
                    AttachmentServiceHelper.upload(getEntityId(), pkId, key, files);
                    files.forEach(f -> f.put(SAVED, true));
                }
            }
        }
        return result;
    }
}
