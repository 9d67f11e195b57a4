// Stand-in for the host platform: an operation of a form or list view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String entityId, OperateOption option) {
        super(operateKey, entityId, option);
    }
}
