// Stand-in for the host platform: a column of a list's filter panel.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {

    private final String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        defaultValues.add(value);
    }
}
