// Stand-in for the host platform: loads data entities from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The matching records, whole (all properties are loaded). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return StubStore.find(EntityMetadataCache.getDataEntityType(entityName), filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return StubStore.load(EntityMetadataCache.getDataEntityType(entityName), pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> found = StubStore.find(EntityMetadataCache.getDataEntityType(entityName), filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
