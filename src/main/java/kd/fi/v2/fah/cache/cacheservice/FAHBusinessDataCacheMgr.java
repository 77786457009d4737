/*
 * The process-wide entry to the FAH business-data caches: one instance holding one service per kind
 * of cached configuration.
 */
package kd.fi.v2.fah.cache.cacheservice;

public class FAHBusinessDataCacheMgr {

    private static final FAHBusinessDataCacheMgr INSTANCE = new FAHBusinessDataCacheMgr();

    private final EventRuleModelCfgCacheService eventRuleModelCfgCacheService = new EventRuleModelCfgCacheService();

    private FAHBusinessDataCacheMgr() {
    }

    public static FAHBusinessDataCacheMgr getInstance() {
        return INSTANCE;
    }

    // 事件规则运行配置缓存
    public EventRuleModelCfgCacheService getEventRuleModelCfgCacheService() {
        return eventRuleModelCfgCacheService;
    }
}
