// Stand-in for the host platform: the user searched with the list's filter panel.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {

    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(Object source, Map<String, Object> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Object getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }
}
