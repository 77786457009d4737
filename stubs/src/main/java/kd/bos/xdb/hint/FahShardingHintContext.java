/*
 * Stand-in for the host platform: the FAH variant of the sharding hint; it does nothing either.
 */
package kd.bos.xdb.hint;

public class FahShardingHintContext extends ShardingHintContext {

    private FahShardingHintContext(String table, HintCondition... conditions) {
        super(table, conditions);
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new FahShardingHintContext(table, conditions);
    }
}
