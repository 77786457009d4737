/*
 * Stand-in for the host platform: deletes records with their entry, sub-entry and multi-select
 * rows; returns how many records were deleted.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Orm;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : Orm.find(Orm.type(entity), filters)) {
            pks.add(o.getPkValue());
        }
        return Orm.delete(Orm.type(entity), pks);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Orm.delete(Orm.type(type.getName()), Arrays.asList(pks));
    }
}
