/*
 * Stand-in for the host platform: a data entity (a record, an entry row, or a query result row)
 * holding its values by property name. get("a.b.c") walks references; a base-data field x also
 * answers "x_id"; unset numbers read as 0 and booleans as false; an entry row's "seq" is its
 * 1-based position. set() converts the value to the field's type and records the properties
 * whose value changed; a base-data field set with an id loads the record when first read.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    DynamicObjectCollection owner;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return type.getProperty("id") != null ? get("id") : values.get("id");
    }

    public Object get(IDataEntityProperty p) {
        return get(p.getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return value(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty ref = refOfId(name);
        if (ref != null) {
            return refId(ref.getName());
        }
        throw new IllegalArgumentException("no property '" + name + "' in " + type.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            p = refOfId(name);
            if (p == null) {
                throw new IllegalArgumentException("no property '" + name + "' in " + type.getName());
            }
        }
        String n = p.getName();
        boolean changed;
        switch (String.valueOf(p.getType())) {
            case "basedata":
                Object id = value instanceof DynamicObject ? null : toId((BasedataProp) p, value);
                Object newId = value instanceof DynamicObject ? blankToNull(((DynamicObject) value).getPkValue()) : id;
                changed = !String.valueOf(refId(n)).equals(String.valueOf(newId));
                values.put(n, value instanceof DynamicObject ? value : null);
                values.put(n + "_id", id);
                break;
            case "mulbasedata":
                DynamicObjectCollection rows = toRows(p, value);
                changed = !ids(value(p)).equals(ids(rows));
                values.put(n, rows);
                break;
            case "entry":
                changed = values.get(n) != value;
                values.put(n, value);
                break;
            default:
                Object v = convert(p.getType(), value);
                changed = !same(value(p), v == null ? empty(p.getType()) : v);
                values.put(n, v);
        }
        if (changed && p != type.getProperty("id")) {
            state.setBizChanged(p);
        }
    }

    public String getString(String name) {
        return text(get(name));
    }

    public String getString(IDataEntityProperty p) {
        return getString(p.getName());
    }

    public long getLong(String name) {
        BigDecimal d = number(get(name));
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String name) {
        BigDecimal d = number(get(name));
        return d == null ? 0 : d.intValue();
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(convert("boolean", get(name)));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = number(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String name) {
        return (Date) convert("date", get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return getDynamicObject(p.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(ICollectionProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new OrmLocaleValue(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return String.valueOf(getPkValue());
    }

    private Object value(DynamicProperty p) {
        String n = p.getName();
        Object v = values.get(n);
        switch (String.valueOf(p.getType())) {
            case "seq":
                int i = owner == null ? -1 : owner.indexOf(this);
                return i >= 0 ? Integer.valueOf(i + 1) : v == null ? Integer.valueOf(0) : v;
            case "basedata":
                Object id = values.get(n + "_id");
                if (v == null && id != null) {
                    v = BusinessDataServiceHelper.loadSingle(id, p.getRefEntity());
                    if (v == null) {
                        DynamicObject standIn = BusinessDataServiceHelper.newDynamicObject(p.getRefEntity());
                        standIn.values.put("id", id);
                        v = standIn;
                    }
                    values.put(n, v);
                }
                return v;
            case "mulbasedata":
            case "entry":
                if (v == null) {
                    v = new DynamicObjectCollection(p.getItemType());
                    values.put(n, v);
                }
                return v;
            default:
                return v == null ? empty(p.getType()) : v;
        }
    }

    private DynamicProperty refOfId(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
        return p instanceof BasedataProp ? p : null;
    }

    /** The id of a base-data field without loading the record. */
    private Object refId(String n) {
        Object o = values.get(n);
        return o instanceof DynamicObject ? blankToNull(((DynamicObject) o).getPkValue()) : values.get(n + "_id");
    }

    private DynamicObjectCollection toRows(DynamicProperty p, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType());
        Object[] ids = value instanceof Collection ? ((Collection<?>) value).toArray()
                : value instanceof Object[] ? (Object[]) value : value == null ? new Object[0] : new Object[]{value};
        for (Object id : ids) {
            rows.addNew().set("fbasedataid", id);
        }
        return rows;
    }

    private static String ids(Object rows) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : (DynamicObjectCollection) rows) {
            sb.append(row.get("fbasedataid_id")).append(',');
        }
        return sb.toString();
    }

    private static Object toId(BasedataProp p, Object v) {
        v = blankToNull(v);
        if (v == null || p.isRefTextKey()) {
            return v == null ? null : v.toString();
        }
        BigDecimal d = number(v);
        return d == null || d.signum() == 0 ? null : Long.valueOf(d.longValue());
    }

    private static Object blankToNull(Object v) {
        if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        return v == null || v.toString().trim().isEmpty() || Long.valueOf(0).equals(v) ? null : v;
    }

    private static Object empty(String type) {
        switch (String.valueOf(type)) {
            case "long": return 0L;
            case "integer": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof ILocaleString) {
            return String.valueOf(text(a)).equals(text(b));
        }
        return a.equals(b);
    }

    private static String text(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    private static BigDecimal number(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    /** Converts a value to the Java type of a field type (null type: kept as given). */
    private static Object convert(String type, Object v) {
        if (v == null || type == null) {
            return v;
        }
        switch (type) {
            case "long": return number(v) == null ? null : Long.valueOf(number(v).longValue());
            case "integer": case "seq": return number(v) == null ? null : Integer.valueOf(number(v).intValue());
            case "decimal":
                BigDecimal d = number(v);
                return d == null || d.scale() <= 0 ? d : d.stripTrailingZeros().setScale(Math.max(0, d.stripTrailingZeros().scale()));
            case "boolean":
                if (v instanceof Boolean) {
                    return v;
                }
                String b = v.toString().trim();
                return b.equals("1") || b.equalsIgnoreCase("true");
            case "date":
                if (v instanceof Date) {
                    return new Date(((Date) v).getTime());
                }
                if (v instanceof Number) {
                    return new Date(((Number) v).longValue());
                }
                String s = v.toString().trim();
                try {
                    return s.isEmpty() ? null : new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("not a date: " + s);
                }
            case "mltext":
                return v instanceof LocaleString ? v : new OrmLocaleValue(v.toString());
            default:
                return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : text(v);
        }
    }
}
