// Stand-in for the host platform: arguments of an operation plug-in's initialize event.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class InitOperationArgs extends OperationArgs {
    public InitOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
