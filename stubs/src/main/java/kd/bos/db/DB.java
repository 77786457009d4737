/*
 * Stand-in for the host platform: plain SQL on the stand-in's one H2 database (see Store), and
 * ids that are unique across the database.
 */
package kd.bos.db;

import kd.bos.algo.DataSet;

public final class DB {

    private DB() {
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        Store.run(c -> Store.exec(c, sql, params));
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        execute(route, sql.sql(), sql.params());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.sql(), sql.params());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(Store.run(c -> Store.query(c, sql, params)));
    }

    public static long[] genLongIds(String table, int count) {
        return Store.ids(count);
    }
}
