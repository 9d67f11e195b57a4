// Stand-in for the host platform: rows deleted from an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs extends EntryRowEventArgs {

    public AfterDeleteRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp, rowDataEntities);
    }
}
