/*
 * Stand-in for the host platform (internal): the ORM behind the service helpers. Records are read
 * with plain SELECTs (entries, sub-entries and multi-select rows by their parent's key,
 * references loaded by id when first read), then filtered, flattened and projected in Java.
 * A save writes the main row (MERGE by key) and rewrites every row below it; a delete removes the
 * record with all its rows.
 */
package kd.bos.servicehelper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Orm {

    private Orm() {
    }

    public static MainEntityType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    /** A pk in the entity's key type (Long, or String for a text-keyed entity); null when blank. */
    public static Object key(EntityType t, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null || pk.toString().trim().isEmpty()) {
            return null;
        }
        return t.isTextKey() ? pk.toString() : pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString().trim());
    }

    private static boolean blank(Object id) {
        return id == null || "".equals(id) || Long.valueOf(0).equals(id);
    }

    // ---------------------------------------------------------------- reading

    /** The stored records with those pks (all records when null), in key order, fully loaded. */
    public static List<DynamicObject> load(MainEntityType t, Collection<?> pks) {
        Store.ensure(t);
        List<Object> keys = null;
        if (pks != null) {
            keys = new ArrayList<>();
            for (Object pk : pks) {
                if (key(t, pk) != null) {
                    keys.add(key(t, pk));
                }
            }
        }
        List<Object> k = keys;
        List<DynamicObject> out = new ArrayList<>();
        Store.run(c -> {
            for (Object[] r : read(c, t, t.getPrimaryKey().getAlias(), k)) {
                out.add((DynamicObject) r[0]);
            }
            return null;
        });
        out.forEach(Orm::clean);
        return out;
    }

    /** Rows of a type whose column is in keys (all rows when null), each with its parent key. */
    private static List<Object[]> read(Connection c, EntityType t, String column, List<Object> keys) {
        List<Object[]> out = new ArrayList<>();
        if (keys != null && keys.isEmpty()) {
            return out;
        }
        String sql = "SELECT * FROM " + t.getAlias() + (keys == null ? "" : " WHERE " + column + " IN (" + marks(keys.size()) + ")")
                + " ORDER BY " + (t.getProperty("seq") != null ? "fseq, " : "") + t.getPrimaryKey().getAlias();
        Map<Object, DynamicObject> byKey = new HashMap<>();
        for (Row row : Store.query(c, sql, keys == null ? null : keys.toArray())) {
            DynamicObject o = new DynamicObject(t);
            for (DynamicProperty p : t.getProperties()) {
                if (p.getItemType() == null && !"seq".equals(p.getType())) {
                    o.set(p.getName(), row.get(p.getAlias()));
                }
            }
            byKey.put(o.getPkValue(), o);
            out.add(new Object[]{o, t.getParentColumn() == null ? null : row.get(t.getParentColumn())});
        }
        for (DynamicProperty p : t.getProperties()) {
            EntityType it = p.getItemType();
            if (it != null && !byKey.isEmpty()) {
                for (Object[] r : read(c, it, it.getParentColumn(), keys == null ? null : new ArrayList<>(byKey.keySet()))) {
                    DynamicObject parent = byKey.get(r[1]);
                    if (parent != null) {
                        parent.getDynamicObjectCollection(p.getName()).add((DynamicObject) r[0]);
                    }
                }
            }
        }
        return out;
    }

    public static boolean exists(MainEntityType t, Object pk) {
        Store.ensure(t);
        Object k = key(t, pk);
        return k != null && Store.run(c -> exists(c, t, k));
    }

    private static boolean exists(Connection c, EntityType t, Object k) {
        return !Store.query(c, "SELECT 1 FROM " + t.getAlias() + " WHERE " + t.getPrimaryKey().getAlias() + " = ?", new Object[]{k}).isEmpty();
    }

    /** The records that match every filter, in key order. */
    public static List<DynamicObject> find(MainEntityType t, QFilter[] filters) {
        List<QFilter> fs = filters(filters);
        List<EntityType> chain = chain(t, paths(fs));
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : load(t, null)) {
            for (Map<EntityType, DynamicObject> ctx : contexts(o, chain)) {
                if (test(o, ctx, fs)) {
                    out.add(o);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Flat rows "path [alias], ..." of the matching records: one per entry (sub-entry) row when a
     * selected, filtered or ordering path goes into an entry; keyed by alias or the path itself.
     */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        MainEntityType t = type(entity);
        List<String[]> cols = words(select);
        List<String[]> order = words(orderBy);
        List<QFilter> fs = filters(filters);
        List<String> paths = paths(fs);
        cols.forEach(w -> paths.add(w[0]));
        order.forEach(w -> paths.add(w[0]));
        List<EntityType> chain = chain(t, paths);
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject o : load(t, null)) {
            for (Map<EntityType, DynamicObject> ctx : contexts(o, chain)) {
                if (test(o, ctx, fs)) {
                    hits.add(new Object[]{o, ctx});
                }
            }
        }
        if (!order.isEmpty()) {
            hits.sort((a, b) -> {
                for (String[] w : order) {
                    int r = QFilter.compare(first(a, w[0]), first(b, w[0]));
                    if (r != 0) {
                        return "desc".equalsIgnoreCase(w[w.length - 1]) ? -r : r;
                    }
                }
                return 0;
            });
        }
        DynamicObjectType ft = new DynamicObjectType(entity);
        for (String[] w : cols) {
            ft.addProperty(new DynamicProperty(w[w.length - 1], null, w[0], null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(ft);
        for (Object[] hit : hits) {
            DynamicObject row = rows.addNew();
            for (String[] w : cols) {
                row.set(w[w.length - 1], first(hit, w[0]));
            }
            row.getDataEntityState().clear();
        }
        return rows;
    }

    private static List<String[]> words(String list) {
        List<String[]> out = new ArrayList<>();
        for (String item : list == null ? new String[0] : list.split(",")) {
            if (!item.trim().isEmpty()) {
                out.add(item.trim().split("\\s+"));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object first(Object[] hit, String path) {
        List<Object> vs = values((DynamicObject) hit[0], path.split("\\."), 0, (Map<EntityType, DynamicObject>) hit[1]);
        Object v = vs.isEmpty() ? null : vs.get(0);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
    }

    private static List<QFilter> filters(QFilter[] filters) {
        List<QFilter> out = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                out.add(f);
            }
        }
        return out;
    }

    private static List<String> paths(List<QFilter> fs) {
        List<String> out = new ArrayList<>();
        fs.forEach(f -> out.addAll(f.paths()));
        return out;
    }

    private static boolean test(DynamicObject o, Map<EntityType, DynamicObject> ctx, List<QFilter> fs) {
        for (QFilter f : fs) {
            if (!f.test(path -> values(o, path.split("\\."), 0, ctx))) {
                return false;
            }
        }
        return true;
    }

    /** The longest run of entries (entry, sub-entry) that one of the paths starts with. */
    private static List<EntityType> chain(EntityType t, List<String> paths) {
        List<EntityType> best = Collections.emptyList();
        for (String path : paths) {
            List<EntityType> ch = new ArrayList<>();
            EntityType cur = t;
            for (String s : path.split("\\.")) {
                DynamicProperty p = cur.getProperty(s);
                if (p == null || !"entry".equals(p.getType())) {
                    break;
                }
                cur = p.getItemType();
                ch.add(cur);
            }
            best = ch.size() > best.size() ? ch : best;
        }
        return best;
    }

    /** One context per combination of rows along the chain; an empty entry gives one null row. */
    private static List<Map<EntityType, DynamicObject>> contexts(DynamicObject o, List<EntityType> chain) {
        List<Map<EntityType, DynamicObject>> out = new ArrayList<>();
        expand(o, chain, 0, new HashMap<>(), out);
        return out;
    }

    private static void expand(DynamicObject cur, List<EntityType> chain, int i, Map<EntityType, DynamicObject> ctx,
            List<Map<EntityType, DynamicObject>> out) {
        if (i == chain.size()) {
            out.add(new HashMap<>(ctx));
            return;
        }
        EntityType t = chain.get(i);
        List<DynamicObject> rows = cur == null ? Collections.emptyList() : cur.getDynamicObjectCollection(t.getName());
        for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
            ctx.put(t, row);
            expand(row, chain, i + 1, ctx, out);
        }
    }

    /** The values at a path: entries fixed by the context give their row, other collections each row. */
    private static List<Object> values(DynamicObject o, String[] segs, int i, Map<EntityType, DynamicObject> ctx) {
        if (o == null) {
            return Collections.singletonList(null);
        }
        String s = segs[i];
        boolean last = i == segs.length - 1;
        DynamicProperty p = o.getDataEntityType().getProperty(s);
        if (p != null && p.getItemType() != null) {
            if (ctx.containsKey(p.getItemType())) {
                return last ? Collections.singletonList(null) : values(ctx.get(p.getItemType()), segs, i + 1, ctx);
            }
            List<Object> out = new ArrayList<>();
            for (DynamicObject row : o.getDynamicObjectCollection(s)) {
                out.addAll(!last ? values(row, segs, i + 1, ctx)
                        : Collections.singletonList("mulbasedata".equals(p.getType()) ? row.get("fbasedataid_id") : null));
            }
            return out.isEmpty() ? Collections.singletonList(null) : out;
        }
        if (p != null && "basedata".equals(p.getType())
                && (last || (i + 2 == segs.length && "id".equalsIgnoreCase(segs[i + 1])))) {
            return Collections.singletonList(o.get(p.getName() + "_id"));
        }
        Object v = o.get(s);
        if (last) {
            return Collections.singletonList(v);
        }
        return v instanceof DynamicObject ? values((DynamicObject) v, segs, i + 1, ctx) : Collections.singletonList(null);
    }

    // ---------------------------------------------------------------- writing

    /** Saves the records (only the stored ones when onlyStored); returns the ones written. */
    public static DynamicObject[] save(DynamicObject[] objs, boolean onlyStored) {
        for (DynamicObject o : objs) {
            Store.ensure((MainEntityType) o.getDataEntityType());
        }
        List<DynamicObject> done = new ArrayList<>();
        Store.tx(c -> {
            for (DynamicObject o : objs) {
                EntityType t = (EntityType) o.getDataEntityType();
                Object k = key(t, o.getPkValue());
                if (onlyStored && (blank(k) || !exists(c, t, k))) {
                    continue;
                }
                if (!blank(k)) {
                    deleteRows(c, t, Collections.singletonList(k));
                }
                assignIds(t, o);
                write(c, t, o, null);
                done.add(o);
            }
            return null;
        });
        done.forEach(Orm::clean);
        return done.toArray(new DynamicObject[0]);
    }

    /** Gives the record and its entry and sub-entry rows that have no id a new one from their table. */
    public static void assignIds(EntityType t, DynamicObject o) {
        if (blank(o.getPkValue())) {
            long id = DB.genLongIds(t.getAlias(), 1)[0];
            o.set("id", t.isTextKey() ? String.valueOf(id) : id);
        }
        for (DynamicProperty p : t.getProperties()) {
            if (p.getItemType() != null) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    assignIds(p.getItemType(), row);
                }
            }
        }
    }

    private static void write(Connection c, EntityType t, DynamicObject o, Object parentKey) {
        // A new record is its own master: an empty masterid takes the record's id (new, or given
        // to it by the save operation before its transaction).
        if (t.getParentColumn() == null && t.getProperty("masterid") != null && blank(o.get("masterid"))) {
            o.set("masterid", o.getPkValue());
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (t.getParentColumn() != null) {
            cols.add(t.getParentColumn());
            vals.add(parentKey);
        }
        for (DynamicProperty p : t.getProperties()) {
            if (p.getItemType() == null) {
                Object v = o.get("basedata".equals(p.getType()) ? p.getName() + "_id" : p.getName());
                cols.add(p.getAlias());
                vals.add(v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue()
                        : v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v);
            }
        }
        Store.exec(c, "MERGE INTO " + t.getAlias() + " (" + String.join(",", cols) + ") KEY (" + t.getPrimaryKey().getAlias()
                + ") VALUES (" + marks(cols.size()) + ")", vals.toArray());
        for (DynamicProperty p : t.getProperties()) {
            if (p.getItemType() != null) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    write(c, p.getItemType(), row, o.getPkValue());
                }
            }
        }
    }

    /** Deletes the records with those pks and all their rows; returns how many records went. */
    public static int delete(MainEntityType t, Collection<?> pks) {
        Store.ensure(t);
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            if (key(t, pk) != null) {
                keys.add(key(t, pk));
            }
        }
        if (keys.isEmpty()) {
            return 0;
        }
        return Store.tx(c -> {
            deleteRows(c, t, keys);
            return Store.exec(c, "DELETE FROM " + t.getAlias() + " WHERE " + t.getPrimaryKey().getAlias()
                    + " IN (" + marks(keys.size()) + ")", keys.toArray());
        });
    }

    /** Deletes every row below the given parent keys, deepest first. */
    private static void deleteRows(Connection c, EntityType t, List<Object> parentKeys) {
        for (DynamicProperty p : t.getProperties()) {
            EntityType it = p.getItemType();
            if (it != null) {
                String where = " FROM " + it.getAlias() + " WHERE " + it.getParentColumn() + " IN (" + marks(parentKeys.size()) + ")";
                List<Object> keys = new ArrayList<>();
                for (Row r : Store.query(c, "SELECT " + it.getPrimaryKey().getAlias() + " AS k" + where, parentKeys.toArray())) {
                    keys.add(r.get("k"));
                }
                if (!keys.isEmpty()) {
                    deleteRows(c, it, keys);
                }
                Store.exec(c, "DELETE" + where, parentKeys.toArray());
            }
        }
    }

    /** Forgets the changed properties of a record and its rows. */
    public static void clean(DynamicObject o) {
        o.getDataEntityState().clear();
        for (DynamicProperty p : o.getDataEntityType().getProperties()) {
            if (p.getItemType() != null) {
                o.getDynamicObjectCollection(p.getName()).forEach(Orm::clean);
            }
        }
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }
}
