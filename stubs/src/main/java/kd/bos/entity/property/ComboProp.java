// Stand-in for the host platform: combo field with its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicSimpleProperty {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, Object defaultValue) {
        super(name, String.class, defaultValue);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
