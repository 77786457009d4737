/*
 * Stand-in for the host platform: builds an SQL text with its "?" parameters.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "expr IN (?, ...)"; an empty list matches nothing. */
    public SqlBuilder appendIn(String expr, Object[] values) {
        return appendIn(expr, Arrays.asList(values));
    }

    public SqlBuilder appendIn(String expr, List<Object> values) {
        sql.append(expr).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(values.isEmpty() ? "NULL)" : ")");
        params.addAll(values);
        return this;
    }

    String sql() {
        return sql.toString();
    }

    Object[] params() {
        return params.toArray();
    }
}
