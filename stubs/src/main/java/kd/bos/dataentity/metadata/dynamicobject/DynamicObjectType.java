// Stand-in for the host platform: type of dynamic data entities (an entity, an entry, a query row).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private String alias;
    private LocaleString displayName;
    private DynamicProperty primaryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The database table of the entity (used for the H2 mirror). */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** Finds a property of this type or, failing that, of its entries. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty property = getProperty(name);
        for (int i = 0; property == null && i < properties.size(); i++) {
            if (properties.get(i) instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) properties.get(i)).getItemType();
                property = itemType == null ? null : itemType.findProperty(name);
            }
        }
        return property;
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Adds the property (if new) and makes it the primary key. */
    public void setPrimaryKey(DynamicProperty primaryKey) {
        if (!properties.contains(primaryKey)) {
            addProperty(primaryKey);
        }
        this.primaryKey = primaryKey;
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
