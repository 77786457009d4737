/*
 * Stand-in for the host platform: creates and loads records of an entity (fully, with their
 * entries; references are loaded when first read).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Orm.type(entity));
    }

    /** The stored records among the pks, in the pks' order. */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        Map<Object, DynamicObject> byKey = new HashMap<>();
        for (DynamicObject o : Orm.load(type, Arrays.asList(pks))) {
            byKey.put(o.getPkValue(), o);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = byKey.remove(Orm.key(type, pk));
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** All matching records (null filters: all), ordered by id. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Orm.find(Orm.type(entity), filters).toArray(new DynamicObject[0]);
    }

    /** The stored record, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        MainEntityType t = Orm.type(entity);
        Object key = Orm.key(t, pk);
        List<DynamicObject> found = key == null ? Collections.<DynamicObject>emptyList() : Orm.load(t, Collections.singletonList(key));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first matching record (by id), or null. */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = Orm.find(Orm.type(entity), filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }
}
