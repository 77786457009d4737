/*
 * Common constants of the FAH module: the database route of its tables.
 */
package kd.fi.v2.fah.constant;

import kd.bos.db.DBRoute;

public final class FAHCommonConstant {

    /** 业务会计表所在的路由，与 DBRoute.of("ai") 相同。 */
    public static final DBRoute AI = DBRoute.of("ai");

    private FAHCommonConstant() {
    }
}
