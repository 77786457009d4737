/*
 * Stand-in for the host platform: the process-wide local cache of the voucher-building service.
 */
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DapLocalCache4H {

    private static final Map<LocalCacheKey, Object> CACHE = new ConcurrentHashMap<>();

    public static Object get(LocalCacheKey key) {
        return CACHE.get(key);
    }

    public static void put(LocalCacheKey key, Object value) {
        CACHE.put(key, value);
    }

    public static void remove(LocalCacheKey key) {
        CACHE.remove(key);
    }
}
