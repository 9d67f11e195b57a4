// Stand-in for the host platform: hears changes of a data model.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {

    void propertyChanged(PropertyChangedArgs e);

    void afterAddRow(AfterAddRowEventArgs e);

    void afterDeleteRow(AfterDeleteRowEventArgs e);
}
