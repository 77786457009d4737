/*
 * Stand-in for the host platform: a sharding hint for the queries of a sharded table. There is one
 * database and no shards here, so the hint only records its table and conditions.
 */
package kd.bos.xdb.hint;

import java.util.Arrays;
import java.util.List;

public class ShardingHintContext implements AutoCloseable {

    private final String table;
    private final List<HintCondition> conditions;

    protected ShardingHintContext(String table, HintCondition... conditions) {
        this.table = table;
        this.conditions = Arrays.asList(conditions);
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext(table, conditions);
    }

    public ShardingHintContext prepareShardingIndex() {
        return this;
    }

    @Override
    public void close() {
    }
}
