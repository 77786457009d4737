/*
 * Stand-in for the host platform: one condition of a sharding hint (column, comparison, value).
 */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    private final String column;
    private final FilterType filterType;
    private final Object value;

    public HintCondition(String column, FilterType filterType, Object value) {
        this.column = column;
        this.filterType = filterType;
        this.value = value;
    }
}
