// Stand-in for the host platform: change state of a data entity (dirty properties, loaded from database).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {
    private final DynamicObject owner;
    private final Set<String> dirtyNames = new LinkedHashSet<>();
    private boolean fromDatabase;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        List<IDataEntityProperty> result = new ArrayList<>(dirtyNames.size());
        for (String name : dirtyNames) {
            result.add(owner.getDataEntityType().getProperty(name));
        }
        return result;
    }

    /** false clears all dirty flags; true marks every property dirty. */
    public void setDirty(boolean dirty) {
        dirtyNames.clear();
        if (dirty) {
            for (IDataEntityProperty property : owner.getDataEntityType().getProperties()) {
                dirtyNames.add(property.getName());
            }
        }
    }

    void markDirty(String name) {
        dirtyNames.add(name);
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
