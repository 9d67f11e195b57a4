// Stand-in for the host platform: arguments of the event after an operation's transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends OperationArgs {
    public AfterOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
