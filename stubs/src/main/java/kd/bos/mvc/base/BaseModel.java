// Stand-in for the host platform: the data model of a view (one record of the entity, entries included).
package kd.bos.mvc.base;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseModel implements IDataModel {

    private final MainEntityType type;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, List<Integer>> shownRows = new HashMap<>();
    private DynamicObject data;
    private boolean init;
    private boolean dataChanged;

    public BaseModel(String entityName, String pageId, Map<Class<?>, Object> services) {
        this.type = EntityMetadataCache.getDataEntityType(entityName);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** A new record with the fields' defaults, which becomes the model's data. */
    @Override
    public Object createNewData() {
        data = new DynamicObject(type);
        dataChanged = false;
        return data;
    }

    /** Stub-only: loads the record with this primary key into the model. */
    public void load(Object pkId) {
        data = BusinessDataServiceHelper.loadSingle(pkId, type.getName());
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The flag is ignored in this stub, which returns the same held record either way; on the
     * platform, getDataEntity(true) is the call that makes sure the entry rows come with the
     * record.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        DynamicObject target = target(entry, rowIndex(entry, row));
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /** Stores the value in the field's kind; a change outside beginInit/endInit fires propertyChanged. */
    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        int index = rowIndex(entry, row);
        DynamicObject target = target(entry, index);
        if (target == null) {
            throw new IllegalArgumentException("No row " + row + " for field " + key + " of " + type.getName());
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (init || same(old, now)) {
            return;
        }
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(getProperty(key),
                new ChangeData[] {new ChangeData(index, target, old, now)});
        new ArrayList<>(listeners).forEach(l -> l.propertyChanged(args));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a != null && b != null && Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof ILocaleString && b instanceof ILocaleString) {
            return Objects.equals(((ILocaleString) a).getLocaleValue(), ((ILocaleString) b).getLocaleValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        BasedataProp prop = (BasedataProp) getProperty(key);
        setValue(key, BusinessDataServiceHelper.loadSingleFromCache(prop.getBaseEntityId(),
                new QFilter[] {new QFilter("number", "=", number)}));
    }

    /** The entry holding this field, or null for a field of the record itself. */
    private String entryOf(String key) {
        if (type.getProperties().containsKey(key)) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperties().containsKey(key)) {
                return p.getName();
            }
        }
        return null;
    }

    /** -1 for a field of the record itself; else the row given, or the entry's current row when none is. */
    private int rowIndex(String entry, int row) {
        return entry == null ? -1 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
    }

    private DynamicObject target(String entry, int index) {
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    /** Stub-only: the focused row of an entry (a row click sets it). */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        if (count > 0) {
            setEntryCurrentRowIndex(entryKey, indexes[count - 1]);
            AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) type.getProperty(entryKey), added);
            new ArrayList<>(listeners).forEach(l -> l.afterAddRow(args));
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject removed = rows.remove(row);
        for (int i = row; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs((EntryProp) type.getProperty(entryKey),
                new RowDataEntity[] {new RowDataEntity(row, removed)});
        new ArrayList<>(listeners).forEach(l -> l.afterDeleteRow(args));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        shownRows.remove(entryKey);
    }

    /** Keeps the rows matching every filter item (LIKE means "contains") as the rows shown. */
    @Override
    public void filterEntry(String entryKey, EntryQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        for (EntryFilterItemInfo item : param.getFilterItems()) {
            boolean like = "like".equals(item.getCompareType());
            filters.add(new QFilter(item.getPropName(), item.getCompareType(), like ? "%" + item.getValue() + "%" : item.getValue()));
        }
        List<Integer> shown = new ArrayList<>();
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (filters.stream().allMatch(f -> f.match(row))) {
                shown.add(i);
            }
        }
        shownRows.put(entryKey, shown);
    }

    /** Stub-only: the indexes of the rows the last filterEntry left shown (all rows when none). */
    public List<Integer> getShownRows(String entryKey) {
        List<Integer> shown = shownRows.get(entryKey);
        if (shown != null) {
            return shown;
        }
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < getEntryEntity(entryKey).size(); i++) {
            all.add(i);
        }
        return all;
    }

    /** Makes the given rows the rows of their entry. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() == rows.getDynamicObjectType()) {
                data.set(p.getName(), rows);
            }
        }
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
