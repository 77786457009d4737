/*
 * Stand-in for the host platform (for the operation command): records to and from JSON using the
 * metadata's field names. A base-data field is its id, a multi-select one a list of ids, an entry
 * a list of row objects (with "id" and "seq" on the way out), a date "yyyy-MM-dd", a
 * multi-language field its text.
 */
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;

public final class RecordJson {

    private RecordJson() {
    }

    /**
     * Sets each given value through set(), so the changes are tracked. An entry's rows replace the
     * old ones: a row whose "id" is an existing row's updates that row, the others are new.
     */
    public static void apply(DynamicObject obj, JSONObject values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String name = e.getKey();
            DynamicProperty p = obj.getDataEntityType().getProperty(name);
            if (p == null && !name.endsWith("_id")) {
                throw new KDBizException("unknown field: " + name);
            }
            if (p == null || !"entry".equals(p.getType())) {
                obj.set(name, e.getValue());
                continue;
            }
            DynamicObjectCollection old = obj.getDynamicObjectCollection(name);
            DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType());
            for (Object item : e.getValue() == null ? new JSONArray() : (List<?>) e.getValue()) {
                JSONObject rowValues = new JSONObject(new LinkedHashMap<>((JSONObject) item));
                Object id = rowValues.remove("id");
                rowValues.remove("seq");
                DynamicObject row = null;
                for (DynamicObject o : old) {
                    if (id != null && String.valueOf(o.getPkValue()).equals(id.toString())) {
                        row = o;
                    }
                }
                row = row != null ? row : new DynamicObject(p.getItemType());
                apply(row, rowValues);
                rows.add(row);
            }
            obj.set(name, rows);
        }
    }

    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            String n = p.getName();
            Object v;
            switch (String.valueOf(p.getType())) {
                case "basedata":
                    v = obj.get(n + "_id");
                    break;
                case "mulbasedata":
                    JSONArray ids = new JSONArray();
                    obj.getDynamicObjectCollection(n).forEach(r -> ids.add(r.get("fbasedataid_id")));
                    v = ids;
                    break;
                case "entry":
                    JSONArray rows = new JSONArray();
                    obj.getDynamicObjectCollection(n).forEach(r -> rows.add(toJson(r)));
                    v = rows;
                    break;
                case "mltext":
                    v = obj.getString(n);
                    break;
                case "date":
                    Date d = obj.getDate(n);
                    v = d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
                    break;
                default:
                    v = obj.get(n);
            }
            json.put(n, v);
        }
        return json;
    }
}
