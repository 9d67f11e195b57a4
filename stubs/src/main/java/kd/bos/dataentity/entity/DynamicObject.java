// Stand-in for the host platform: a data entity (record, entry row, query row) of a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState(this);
    private boolean initializing;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            Object value = p.getDefaultValue();
            if (p instanceof DynamicCollectionProperty) {
                value = ((DynamicCollectionProperty) p).createCollection(this);
            } else if (p.getPropertyType() == OrmLocaleValue.class) {
                value = OrmLocaleValue.of(value);
            }
            values.put(p.getName(), value);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** While initializing, changes mark no property dirty. */
    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk != null ? values.get(pk.getName()) : values.get("id");
    }

    /** Value by property name or by dotted path through basedata ("group.number"; "group.id" is the reference id). */
    public Object get(String name) {
        DynamicProperty p = property(type, name);
        if (p != null) {
            return get(p);
        }
        int dot = name.indexOf('.');
        DynamicProperty head = dot > 0 ? type.getProperty(name.substring(0, dot)) : null;
        if (head == null) {
            throw new IllegalArgumentException("No property '" + name + "' in " + type.getName());
        }
        String rest = name.substring(dot + 1);
        if (head instanceof BasedataProp && "id".equals(rest)) {
            return values.get(((BasedataProp) head).getRefIdPropName());
        }
        Object value = get(head);
        return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
    }

    /** The property of that name; "id" also names the primary key. */
    public static DynamicProperty property(DynamicObjectType type, String name) {
        DynamicProperty p = type.getProperty(name);
        return p == null && "id".equals(name) ? type.getPrimaryKey() : p;
    }

    public Object get(IDataEntityProperty property) {
        Object value = values.get(property.getName());
        if (value == null && property instanceof BasedataProp) {
            BasedataProp bp = (BasedataProp) property;
            Object id = values.get(bp.getRefIdPropName());
            if (!isEmptyId(id) && EntityMetadataCache.hasMetadata(bp.getBaseEntityId())) {
                value = BusinessDataServiceHelper.loadSingle(id, bp.getBaseEntityId());
                values.put(bp.getName(), value);
            }
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty p = property(type, name);
        if (p == null) {
            throw new IllegalArgumentException("No property '" + name + "' in " + type.getName());
        }
        set(p, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        String name = property.getName();
        DynamicProperty p = (DynamicProperty) property;
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            p = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (p instanceof BasedataProp) {
            setReference((BasedataProp) p, value);
        } else if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            if (rows != value) {
                rows.clear();
                addRows(rows, (DynamicCollectionProperty) p, value);
            }
        } else {
            Object newValue = convert(p.getPropertyType(), value);
            if (!Objects.equals(values.put(name, newValue), newValue)) {
                markDirty(name);
            }
        }
    }

    private void setReference(BasedataProp p, Object value) {
        Object id;
        if (value instanceof DynamicObject) {
            id = ((DynamicObject) value).getPkValue();
        } else if (StringUtils.isBlank(value)) {
            id = null;
        } else {
            id = convert(p.getRefIdType(), value);
        }
        String refName = p.getRefIdPropName();
        boolean changed = !Objects.equals(values.put(refName, id), id);
        values.put(p.getName(), value instanceof DynamicObject ? value : null);
        if (changed) {
            markDirty(refName);
            markDirty(p.getName());
        }
    }

    private static void addRows(DynamicObjectCollection rows, DynamicCollectionProperty p, Object value) {
        Collection<?> items = value instanceof Map ? ((Map<?, ?>) value).values()
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : null;
        if (items == null) {
            return;
        }
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == p.getItemType()) {
                rows.add((DynamicObject) item);
            } else if (p instanceof MulBasedataProp) {
                rows.addNew().set(MulBasedataProp.BASEDATA_ID, item);
            } else {
                throw new IllegalArgumentException("Not a row of " + p.getName() + ": " + item);
            }
        }
    }

    private void markDirty(String name) {
        if (!initializing) {
            state.markDirty(name);
        }
    }

    /** The basedata reference id for a basedata property, else the value. */
    private Object scalar(String name) {
        DynamicProperty p = type.getProperty(name);
        return p instanceof BasedataProp ? values.get(((BasedataProp) p).getRefIdPropName()) : get(name);
    }

    public String getString(String name) {
        Object value = scalar(name);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue())
                : value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toDecimal(scalar(name)).longValue();
    }

    public int getInt(String name) {
        return toDecimal(scalar(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = scalar(name);
        return value == null ? null : toDecimal(value);
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** Stand-in only: a deep copy (entries copied, basedata kept as reference ids), with no dirty flags. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.values.get(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
            } else if (!(value instanceof DynamicObject)) {
                copy.values.put(e.getKey(), value instanceof OrmLocaleValue ? OrmLocaleValue.of(value)
                        : value instanceof Date ? new Date(((Date) value).getTime()) : value);
            }
        }
        copy.state.setFromDatabase(state.getFromDatabase());
        return copy;
    }

    public static boolean isEmptyId(Object id) {
        return StringUtils.isBlank(id) || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    /** Converts a value to a property type: String, Long, Integer, BigDecimal, Boolean, Date, OrmLocaleValue. */
    public static Object convert(Class<?> type, Object value) {
        if (type == OrmLocaleValue.class) {
            return value instanceof OrmLocaleValue ? value : OrmLocaleValue.of(value);
        }
        if (value == null) {
            return type == Boolean.class ? Boolean.FALSE : type == Integer.class ? Integer.valueOf(0)
                    : type == Long.class ? Long.valueOf(0L) : type == BigDecimal.class ? BigDecimal.ZERO : null;
        }
        if (type == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString();
        }
        if (type == Boolean.class) {
            return toBoolean(value);
        }
        BigDecimal number = toDecimal(value);
        if (type == Long.class) {
            return number.longValue();
        }
        if (type == Integer.class) {
            return number.intValue();
        }
        if (type == Date.class) {
            return new Date(number.longValue());
        }
        return type == BigDecimal.class ? number : value;
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value instanceof DynamicObject) {
            return toDecimal(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value == null ? "" : value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    @Override
    public String toString() {
        return type.getName() + ":" + getPkValue();
    }
}
