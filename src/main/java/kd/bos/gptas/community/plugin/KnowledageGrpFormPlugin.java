/*
 * Form plugin for a knowledge assistant domain that always opens as a modal dialog and keeps the
 * bill in edit status. Saving or submitting forces status to C before the operation runs. A
 * successful save switches the view back to edit status and refreshes it.
 */
package kd.bos.gptas.community.plugin;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 知识助理域
 *
 */
public class KnowledageGrpFormPlugin extends AbstractFormPlugin {


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 设置为弹框打开
        e.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
    }

    @Override
    public void afterBindData(EventObject e) {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT.equals(operationStatus)) {
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
            // Clearing the changed flag after binding stops the freshly loaded record from
            // counting as unsaved edits.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) source;
            String opKey = operate.getOperateKey();
            // 保存、提交时直接将状态置为C
            if ("save".equals(opKey) || "submit".equals(opKey)) {
                // The value is set on the model before the operation proceeds, so the record is
                // stored with status C.
                this.getModel().setValue("status", "C");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            // 重新设置成编辑态，不然是新增态
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
            // updateView pushes the new status to the client.
            this.getView().updateView();
        }

    }
}
