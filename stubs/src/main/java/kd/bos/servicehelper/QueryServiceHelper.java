/*
 * Stand-in for the host platform: queries that give flat rows keyed by the selected path or its
 * alias ("path alias"), one per entry row when the query goes into an entry; see Orm.query.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Orm.find(Orm.type(entity), filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Orm.exists(Orm.type(entity), pk);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Orm.query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.query(entity, selectFields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    /** The query's rows as a DataSet; top > 0 keeps the first top rows. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject o : query(entity, selectFields, filters, orderBy)) {
            if (top > 0 && rows.size() == top) {
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (DynamicProperty p : o.getDataEntityType().getProperties()) {
                row.put(p.getName(), o.get(p.getName()));
            }
            rows.add(new Row(row));
        }
        return new DataSet(rows);
    }
}
