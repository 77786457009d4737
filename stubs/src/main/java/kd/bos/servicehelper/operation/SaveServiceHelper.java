/*
 * Stand-in for the host platform: writes records with their entries; new records and rows get
 * ids from DB.genLongIds. Afterwards the records' changed-property lists are empty.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Orm;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Inserts or updates the records; returns them with their ids. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        return Orm.save(objs, false);
    }

    /** Updates the records that are stored; returns those. */
    public static DynamicObject[] update(DynamicObject[] objs) {
        return Orm.save(objs, true);
    }
}
