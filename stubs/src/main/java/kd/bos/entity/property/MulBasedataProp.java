// Stand-in for the host platform: multi-basedata field (rows holding "fbasedataid").
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
    public static final String BASEDATA_ID = "fbasedataid";
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, newItemType(name, baseEntityId));
        this.baseEntityId = baseEntityId;
    }

    private static DynamicObjectType newItemType(String name, String baseEntityId) {
        DynamicObjectType itemType = new DynamicObjectType(name);
        itemType.setPrimaryKey(new DynamicSimpleProperty("pkid", Long.class, 0L));
        itemType.addProperty(new BasedataProp(BASEDATA_ID, baseEntityId));
        itemType.addProperty(new DynamicSimpleProperty(BASEDATA_ID + "_id", Object.class, null));
        return itemType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public DynamicObjectCollection createCollection(Object parent) {
        return new MulBasedataDynamicObjectCollection(getItemType(), parent);
    }
}
