// Stand-in for the host platform: provides the rows of a list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {

    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();

    /** Stub-only: set by the list before it asks for data. */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** Stub-only: set by the list before it asks for data. */
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The records matching the list's filters, from start, at most limit of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        String fields = type.getProperties().stream().filter(p -> !(p instanceof DynamicCollectionProperty))
            .map(p -> p.getName()).collect(Collectors.joining(","));
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityId, fields, qFilters.toArray(new QFilter[0]));
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (int i = start; i < rows.length && i - start < limit; i++) {
            result.add(rows[i]);
        }
        return result;
    }
}
