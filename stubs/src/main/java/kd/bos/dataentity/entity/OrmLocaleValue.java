// Stand-in for the host platform: value of a multilingual text field.
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public static OrmLocaleValue of(Object value) {
        OrmLocaleValue result = new OrmLocaleValue();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                result.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
        } else if (value instanceof ILocaleString) {
            result.setLocaleValue(((ILocaleString) value).getLocaleValue());
        } else if (value != null) {
            result.setLocaleValue(value.toString());
        }
        return result;
    }
}
