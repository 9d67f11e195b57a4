// Stand-in for the host platform: an operation invoked from a view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {

    private final String operateKey;
    private final String entityId;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, String entityId, OperateOption option) {
        this.operateKey = operateKey;
        this.entityId = entityId;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public OperateOption getOption() {
        return option;
    }
}
