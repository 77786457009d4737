/*
 * Entry point to the FAH business-data cache services; one process-wide instance.
 */
package kd.fi.v2.fah.cache.cacheservice;

public class FAHBusinessDataCacheMgr {

    private static final FAHBusinessDataCacheMgr INSTANCE = new FAHBusinessDataCacheMgr();

    private final XLARuleModelConfigCacheService xlaRuleModelConfigCacheService = new XLARuleModelConfigCacheService();

    private FAHBusinessDataCacheMgr() {
    }

    public static FAHBusinessDataCacheMgr getInstance() {
        return INSTANCE;
    }

    public XLARuleModelConfigCacheService getXLARuleModelConfigCacheService() {
        return xlaRuleModelConfigCacheService;
    }
}
