// Stand-in for the host platform: property holding a collection of rows of one item type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** Creates the (empty) collection a new data entity holds for this property. */
    public DynamicObjectCollection createCollection(Object parent) {
        return new DynamicObjectCollection(itemType, parent);
    }
}
