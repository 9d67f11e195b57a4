// Stand-in for the host platform: queries giving flat rows keyed by the selected field strings.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries by scanning every stored record of the entity in memory and copying the selected
 * paths into flat rows; at most one entry, the first one named among the selected fields, is
 * expanded into rows.
 */
public class QueryServiceHelper {
    /**
     * One row per matching record, or per matching entry row when a selected field is in an entry
     * (as the database joins them). Basedata give their id, multilingual text its text.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> fields = new ArrayList<>();
        String entry = null;
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String field : selectFields.split(",")) {
            field = field.trim();
            int dot = field.indexOf('.');
            if (!field.isEmpty() && !rowType.getProperties().containsKey(field)) {
                fields.add(field);
                rowType.addProperty(new DynamicSimpleProperty(field, Object.class, null));
                if (entry == null && dot > 0 && type.getProperty(field.substring(0, dot)) instanceof EntryProp) {
                    entry = field.substring(0, dot);
                }
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        String prefix = entry + ".";
        for (DynamicObject record : StubStore.find(type, null)) {
            List<DynamicObject> entryRows = entry == null ? null : record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows == null || entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                Function<String, List<Object>> values = path -> {
                    String p = path.startsWith(entityName + ".") ? path.substring(entityName.length() + 1) : path;
                    return entryRow != null && p.startsWith(prefix)
                            ? QFilter.values(entryRow, p.substring(prefix.length())) : QFilter.values(record, p);
                };
                if (QFilter.matchAll(filters, values)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String field : fields) {
                        List<Object> value = values.apply(field);
                        row.set(field, value.isEmpty() ? null : value.get(0));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Primary keys of the matching records (at most top of them when top is not negative). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        // The orderBys argument is ignored: keys come in the order the records were first stored.
        List<Object> pks = new ArrayList<>();
        for (DynamicObject record : StubStore.find(EntityMetadataCache.getDataEntityType(entityName), filters)) {
            if (top < 0 || pks.size() < top) {
                pks.add(record.getPkValue());
            }
        }
        return pks;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !StubStore.find(EntityMetadataCache.getDataEntityType(entityName), filters).isEmpty();
    }
}
