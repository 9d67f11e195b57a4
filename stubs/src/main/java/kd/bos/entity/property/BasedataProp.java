// Stand-in for the host platform: basedata field (a reference kept as "<name>_id", resolved by primary key).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        setName(name);
        setPropertyType(DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getRefIdPropName() {
        return getName() + "_id";
    }

    /** Type of the reference id: the referenced entity's primary key type (long when it has no metadata). */
    public Class<?> getRefIdType() {
        return EntityMetadataCache.hasMetadata(baseEntityId) ? getComplexType().getPrimaryKey().getPropertyType() : Long.class;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
