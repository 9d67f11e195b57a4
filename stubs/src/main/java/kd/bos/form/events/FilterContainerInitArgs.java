// Stand-in for the host platform: a list's filter panel being set up.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private final List<FilterColumn> columns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return columns.stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }
}
