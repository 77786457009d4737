/*
 * Stand-in for the host platform: the accounting module's query entry; the same database as DB.
 */
package kd.bos.db;

import kd.bos.algo.DataSet;

public final class FahDB {

    private FahDB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return DB.queryDataSet(algoKey, route, sql);
    }
}
