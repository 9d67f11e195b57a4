// Stand-in for the host platform: saving data entities (directly, or through the "save" operation).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.StubStore;

public class SaveServiceHelper {
    /** Stores the entities without running operation plug-ins; returns their primary keys. */
    public static Object[] save(DynamicObject[] dataEntities) {
        return StubStore.save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        StubStore.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        StubStore.save(new DynamicObject[]{dataEntity});
    }

    public static OperationResult saveOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
    }
}
