// Stand-in for the host platform: base of operation plug-ins (events in the order the operation runner calls them).
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    private OperateOption option;
    private String opKey;
    private OperationResult operationResult;

    /** Called by the operation runner before any event. */
    public void setContext(MainEntityType billEntityType, OperateOption option, String opKey, OperationResult result) {
        this.billEntityType = billEntityType;
        this.option = option;
        this.opKey = opKey;
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOpKey() {
        return opKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void initialize(InitOperationArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
