/*
 * Stand-in for the host platform: one condition of a sharding hint (column, comparison, value).
 * There are no shards here, so it is not kept.
 */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String column, FilterType filterType, Object value) {
    }
}
