// Stand-in for the host platform: reads data entities from the in-memory store, keyed by primary key.
package kd.bos.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.StubStore;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    /** All properties are loaded, whatever is selected. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return byPk(StubStore.find((MainEntityType) type, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(loadAll(pks, type));
    }

    /** The stored entities with these primary keys (missing ones are left out). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadAll(pks, type).toArray(new DynamicObject[0]);
    }

    /**
     * selectProperties is ignored here and every property loads; the platform loads only the
     * selected ones.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return StubStore.load(EntityMetadataCache.getDataEntityType(entityName), pk);
    }

    private static List<DynamicObject> loadAll(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject entity = StubStore.load((MainEntityType) type, pk);
            if (entity != null) {
                result.add(entity);
            }
        }
        return result;
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> entities) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject entity : entities) {
            result.put(entity.getPkValue(), entity);
        }
        return result;
    }
}
