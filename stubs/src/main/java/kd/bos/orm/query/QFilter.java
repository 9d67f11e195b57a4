// Stand-in for the host platform: query filter, matched in memory against data entities.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in only: whether the entity matches (paths through entries match when any row does). */
    public boolean match(DynamicObject dataEntity) {
        return test(path -> values(dataEntity, path));
    }

    /** Stand-in only: whether all non-null filters match. */
    public static boolean matchAll(QFilter[] filters, Function<String, List<Object>> values) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(values)) {
                return false;
            }
        }
        return true;
    }

    /** Stand-in only: matches with the values a path has (conditions chained left to right). */
    public boolean test(Function<String, List<Object>> values) {
        List<Object> actual = values.apply(property);
        boolean result = false;
        for (Object v : actual.isEmpty() ? Collections.singletonList(null) : actual) {
            result = result || compare(v);
        }
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(values);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object actual) {
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "=":
                return equal(actual, value);
            // When the entity has no value for the path, actual is null, so "!=" and "<>" match
            // here, whereas in SQL a comparison of NULL with != or <> is never true.
            case "!=":
            case "<>":
                return !equal(actual, value);
            case "in":
                return in(actual);
            // A null actual value also passes "not in" here, while a SQL NOT IN test on a NULL
            // column is never true.
            case "not in":
                return !in(actual);
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "like":
                return actual != null && like(actual);
            case "not like":
                return actual != null && !like(actual);
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (actual == null || value == null) {
                    return false;
                }
                int c = compareTo(actual, value);
                return op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0;
            default:
                throw new IllegalArgumentException("Unsupported filter operator '" + cp + "'");
        }
    }

    private boolean in(Object actual) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object item : items) {
            if (equal(actual, item)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        StringBuilder regex = new StringBuilder();
        for (char ch : String.valueOf(value).toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(normalize(actual).toString()).matches();
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v;
    }

    private static boolean equal(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x == null || y == null) {
            return x == y;
        }
        return (x instanceof Number || y instanceof Number) ? compareTo(x, y) == 0 : x.toString().equals(y.toString());
    }

    private static int compareTo(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        BigDecimal nx = number(x);
        BigDecimal ny = number(y);
        return nx != null && ny != null ? nx.compareTo(ny) : x.toString().compareTo(y.toString());
    }

    private static BigDecimal number(Object v) {
        try {
            return v instanceof Number || (v instanceof String && !((String) v).trim().isEmpty())
                    ? new BigDecimal(v.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Stand-in only: the values of a path on an entity, as the database would give them: basedata as reference id,
     * multilingual text as its text, one value per row when the path goes through an entry or multi-basedata field.
     * A leading "&lt;entity name&gt;." is ignored.
     */
    public static List<Object> values(DynamicObject dataEntity, String path) {
        List<Object> out = new ArrayList<>();
        collect(dataEntity, path, out);
        return out;
    }

    private static void collect(DynamicObject obj, String path, List<Object> out) {
        DynamicObjectType type = obj.getDataEntityType();
        DynamicProperty p = DynamicObject.property(type, path);
        if (p instanceof MulBasedataProp) {
            for (DynamicObject row : obj.getDynamicObjectCollection(path)) {
                out.add(row.get(MulBasedataProp.BASEDATA_ID + "_id"));
            }
            return;
        }
        if (p != null) {
            Object v = p instanceof BasedataProp ? obj.get(((BasedataProp) p).getRefIdPropName()) : obj.get(p);
            out.add(v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v);
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("No property '" + path + "' in " + type.getName());
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        DynamicProperty hp = type.getProperty(head);
        if (hp == null && head.equals(type.getName())) {
            collect(obj, rest, out);
        } else if (hp instanceof BasedataProp && "id".equals(rest)) {
            out.add(obj.get(((BasedataProp) hp).getRefIdPropName()));
        } else if (hp == null) {
            throw new IllegalArgumentException("No property '" + head + "' in " + type.getName());
        } else {
            Object v = obj.get(hp);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    collect(row, rest, out);
                }
            } else if (v instanceof DynamicObject) {
                collect((DynamicObject) v, rest, out);
            }
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
