/*
 * Lookups shared by the FAH configuration forms (mapping, purposes, accounting rules).
 */
package kd.fi.v2.fah.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FahMappingUtils {

    /**
     * Whether another record of the entity (id other than excludeId) already has this number. An
     * empty number is never a repeat; the required check reports it.
     */
    public static boolean isNumberRepeat(String entityNumber, String number, long excludeId) {
        if (StringUtils.isBlank(number)) {
            return false;
        }
        QFilter filter = new QFilter("number", "=", number).and(new QFilter("id", "!=", excludeId));
        return QueryServiceHelper.exists(entityNumber, filter.toArray());
    }
}
