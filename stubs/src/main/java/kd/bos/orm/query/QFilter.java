/*
 * Stand-in for the host platform: a filter "property path, operator, value", joined with and().
 * The store evaluates it in Java on the values found at the path (the filter holds when one of
 * them matches; a null never matches). Numbers compare by value, everything else as text (a base
 * data record by its pk, a char '1' equals "1", a Boolean is "1"/"0"). Operators: =, !=, <>, in,
 * not in (a Collection or an array), >, <, >=, <=, like (% and _).
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path of this filter and the ones joined to it. */
    public List<String> paths() {
        List<String> out = new ArrayList<>();
        out.add(property);
        for (QFilter f : ands) {
            out.addAll(f.paths());
        }
        return out;
    }

    /** Whether the filter holds, given the values found at each path. */
    public boolean test(Function<String, List<Object>> valuesAt) {
        boolean hit = false;
        for (Object v : valuesAt.apply(property)) {
            if (plain(v) != null && matches(plain(v))) {
                hit = true;
                break;
            }
        }
        if (!hit) {
            return false;
        }
        for (QFilter f : ands) {
            if (!f.test(valuesAt)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=": return eq(v, value);
            case "!=": case "<>": return plain(value) != null && !eq(v, value);
            case "in": return items().stream().anyMatch(x -> eq(v, x));
            case "not in": return items().stream().noneMatch(x -> eq(v, x));
            case ">": return plain(value) != null && compare(v, plain(value)) > 0;
            case "<": return plain(value) != null && compare(v, plain(value)) < 0;
            case ">=": return plain(value) != null && compare(v, plain(value)) >= 0;
            case "<=": return plain(value) != null && compare(v, plain(value)) <= 0;
            case "like":
                StringBuilder re = new StringBuilder();
                for (char c : String.valueOf(value).toCharArray()) {
                    re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                }
                return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
            default:
                throw new IllegalArgumentException("unsupported QFilter operator: " + cp);
        }
    }

    private List<?> items() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private static boolean eq(Object a, Object b) {
        b = plain(b);
        return b != null && compare(a, b) == 0;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v;
    }

    /** Orders two plain values: nulls first, numbers by value, dates by time, others as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
