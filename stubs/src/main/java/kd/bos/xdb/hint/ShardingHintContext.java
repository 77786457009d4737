/*
 * Stand-in for the host platform: a sharding hint for the queries of a sharded table. There is one
 * database and no shards here, so the hint does nothing.
 */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    protected ShardingHintContext(String table, HintCondition... conditions) {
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
