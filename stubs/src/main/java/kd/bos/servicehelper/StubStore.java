// Stand-in for the host platform: the in-memory data store per entity, mirrored to H2 for entities with a table;
// records read back show what SQL wrote into their mapped columns.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Holds each entity's records in insertion-ordered in-memory maps keyed by primary key, storing
 * copies on save and handing out copies on read. Types with a table alias are also written to H2
 * through DB, and reads lay the current column values from there over the stored copy, so SQL run
 * against those tables shows up in loaded records. All of this static state is shared across
 * callers until reset, and the public methods are synchronized.
 */
public final class StubStore {
    private static final String ENTITY_OBJECT = "bos_entityobject";
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final Set<String> MIRRORED = new HashSet<>();

    private StubStore() {
    }

    /** Clears all stored data, the H2 database, the registered services and the app parameters. */
    public static synchronized void reset() {
        TABLES.clear();
        MIRRORED.clear();
        DispatchServiceHelper.clear();
        SystemParamServiceHelper.clear();
        DB.reset();
    }

    /** Copies of the stored records that match all filters, in the order they were first stored. */
    public static synchronized List<DynamicObject> find(MainEntityType type, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Object, Map<DynamicProperty, Object>> columnValues = columnValues(type, null);
        for (DynamicObject record : table(type).values()) {
            DynamicObject copy = loaded(record, columnValues);
            if (QFilter.matchAll(filters, path -> QFilter.values(copy, path))) {
                result.add(copy);
            }
        }
        return result;
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject load(MainEntityType type, Object pk) {
        DynamicObject record = table(type).get(DynamicObject.convert(type.getPrimaryKey().getPropertyType(), pk));
        return record == null ? null : loaded(record, columnValues(type, record.getPkValue()));
    }

    /**
     * Stores copies of the entities (of main entity types), giving ids to records and entry rows that have none.
     * An entry the metadata marks "dbIgnore" is stored without rows.
     */
    public static synchronized Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject entity = dataEntities[i];
            MainEntityType type = (MainEntityType) entity.getDataEntityType();
            assignIds(entity);
            pks[i] = entity.getPkValue();
            DynamicObject stored = entity.copy();
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof EntryProp && ((EntryProp) property).isDbIgnore()) {
                    stored.getDynamicObjectCollection(property.getName()).clear();
                }
            }
            table(type).put(pks[i], stored);
            mirror(type, entity);
            entity.getDataEntityState().setFromDatabase(true);
            entity.getDataEntityState().setDirty(false);
        }
        return pks;
    }

    public static synchronized void delete(MainEntityType type, Object pk) {
        Object key = DynamicObject.convert(type.getPrimaryKey().getPropertyType(), pk);
        // The H2 row is deleted only when the record was present in memory and the type has a
        // table.
        if (table(type).remove(key) != null && StringUtils.isNotBlank(type.getAlias())) {
            DB.update(null, "DELETE FROM " + type.getAlias() + " WHERE fid = ?", new Object[]{key});
        }
    }

    /** A copy of the stored record with the values that its table's mapped columns hold now. */
    private static DynamicObject loaded(DynamicObject record, Map<Object, Map<DynamicProperty, Object>> columnValues) {
        DynamicObject copy = record.copy();
        // Values read from H2 replace the in-memory values of the same properties.
        columnValues.getOrDefault(copy.getPkValue(), new HashMap<>()).forEach(copy::set);
        copy.getDataEntityState().setDirty(false);
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    /** The mapped column values of the table's rows (of the row with this key, unless null), by primary key. */
    private static Map<Object, Map<DynamicProperty, Object>> columnValues(MainEntityType type, Object pk) {
        Map<Object, Map<DynamicProperty, Object>> rows = new HashMap<>();
        List<DynamicProperty> columns = columns(type);
        if (columns.isEmpty()) {
            return rows;
        }
        StringBuilder names = new StringBuilder("fid");
        for (DynamicProperty p : columns) {
            names.append(", ").append(p.getAlias());
        }
        return DB.query(null, "SELECT " + names + " FROM " + type.getAlias() + (pk == null ? "" : " WHERE fid = ?"),
                pk == null ? null : new Object[]{pk}, rs -> {
                    while (rs.next()) {
                        Map<DynamicProperty, Object> row = new LinkedHashMap<>();
                        for (int i = 0; i < columns.size(); i++) {
                            row.put(columns.get(i), rs.getObject(i + 2));
                        }
                        rows.put(rs.getObject(1), row);
                    }
                    return rows;
                });
    }

    private static void assignIds(DynamicObject entity) {
        DynamicObjectType type = entity.getDataEntityType();
        // A missing id is generated only for Long primary keys; any other key type throws instead.
        if (DynamicObject.isEmptyId(entity.getPkValue())) {
            if (type.getPrimaryKey().getPropertyType() != Long.class) {
                throw new IllegalArgumentException("No primary key value for " + type.getName());
            }
            entity.set(type.getPrimaryKey(), ID.genLongId());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                entity.getDynamicObjectCollection(p.getName()).forEach(StubStore::assignIds);
            }
        }
    }

    private static Map<Object, DynamicObject> table(MainEntityType type) {
        Map<Object, DynamicObject> table = TABLES.get(type.getName());
        if (table == null) {
            table = new LinkedHashMap<>();
            TABLES.put(type.getName(), table);
            if (ENTITY_OBJECT.equals(type.getName())) {
                seedEntityObjects(type, table);
            }
        }
        return table;
    }

    /** The entity table holds one row per metadata file (its primary key is the entity number). */
    private static void seedEntityObjects(MainEntityType type, Map<Object, DynamicObject> table) {
        for (String id : EntityMetadataCache.getMetadataIds()) {
            JSONObject json = EntityMetadataCache.getMetadataJson(id);
            DynamicObject row = new DynamicObject(type);
            row.set(type.getPrimaryKey(), id);
            setIfPresent(row, "number", id);
            setIfPresent(row, "dentityid", id);
            setIfPresent(row, "name", json.getString("caption"));
            setIfPresent(row, "modeltype", json.containsKey("entityTypeClass") ? "KMModel" : "");
            row.getDataEntityState().setDirty(false);
            table.put(id, row);
        }
    }

    public static void setIfPresent(DynamicObject entity, String name, Object value) {
        if (entity.containsProperty(name)) {
            entity.set(name, value);
        }
    }

    /** The properties with a column of the entity's table (none without a table). */
    private static List<DynamicProperty> columns(MainEntityType type) {
        List<DynamicProperty> columns = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (StringUtils.isNotBlank(type.getAlias()) && p != type.getPrimaryKey() && StringUtils.isNotBlank(((DynamicProperty) p).getAlias())) {
                columns.add((DynamicProperty) p);
            }
        }
        return columns;
    }

    /** Writes a new record's mapped columns, and of a record read from the database only those changed since. */
    private static void mirror(MainEntityType type, DynamicObject entity) {
        String table = type.getAlias();
        if (StringUtils.isBlank(table)) {
            return;
        }
        List<DynamicProperty> columns = columns(type);
        if (MIRRORED.add(type.getName())) {
            DB.update(null, "CREATE TABLE IF NOT EXISTS " + table + " (fid " + sqlType(type.getPrimaryKey()) + " PRIMARY KEY)", null);
            for (DynamicProperty p : columns) {
                DB.update(null, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + sqlType(p), null);
            }
        }
        StringBuilder names = new StringBuilder("fid");
        StringBuilder marks = new StringBuilder("?");
        List<Object> values = new ArrayList<>();
        values.add(entity.getPkValue());
        // A record read back from the store writes only its dirty mapped columns, while a fresh
        // record writes all of them.
        if (entity.getDataEntityState().getFromDatabase()) {
            columns.retainAll(entity.getDataEntityState().GetDirtyProperties());
        }
        for (DynamicProperty p : columns) {
            names.append(", ").append(p.getAlias());
            marks.append(", ?");
            Object value = p instanceof BasedataProp ? entity.get(((BasedataProp) p).getRefIdPropName()) : entity.get(p);
            values.add(value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
        }
        DB.update(null, "MERGE INTO " + table + " (" + names + ") KEY (fid) VALUES (" + marks + ")", values.toArray());
    }

    private static String sqlType(DynamicProperty p) {
        Class<?> type = p instanceof BasedataProp ? ((BasedataProp) p).getRefIdType() : p.getPropertyType();
        return type == Long.class ? "BIGINT" : type == Integer.class ? "INT" : type == BigDecimal.class ? "DECIMAL(23,10)"
                : type == Boolean.class ? "BOOLEAN" : type == Date.class ? "TIMESTAMP" : "VARCHAR";
    }
}
