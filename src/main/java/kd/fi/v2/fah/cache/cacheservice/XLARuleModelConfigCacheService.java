/*
 * Process-wide cache of the sub-ledger accounting (XLA) rule configuration of each event rule: the
 * configuration of the event rule's accounting rule, with its purposes. Saving a purpose drops the
 * entries of the event rules that use it, so the next read loads them again.
 */
package kd.fi.v2.fah.cache.cacheservice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.v2.fah.dao.event.FahAcctRuleDaoImpl;
import kd.fi.v2.fah.models.event.acctrule.AcctRuleCfg;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;

public class XLARuleModelConfigCacheService {

    private static final String KEY_PREFIX = "xla_rule_cfg_";

    private final Map<String, AcctRuleCfg> cache = new ConcurrentHashMap<>();

    /** The key of every cached configuration of the event rule. */
    public String buildCacheTypeKey(Long eventRuleId) {
        return KEY_PREFIX + eventRuleId;
    }

    public void removeFromCache(String typeKey) {
        cache.remove(typeKey);
    }

    /** The event rule's accounting rule configuration, loaded on the first read after a removal. */
    public AcctRuleCfg get(Long eventRuleId) {
        return cache.computeIfAbsent(buildCacheTypeKey(eventRuleId), key -> {
            List<Long> acctRuleIds = FahAcctRuleUtils.queryAcctRuleIdByEventRuleId(eventRuleId);
            return FahAcctRuleDaoImpl.loadFromDBById(acctRuleIds.isEmpty() ? 0L : acctRuleIds.get(0));
        });
    }
}
