/*
 * The in-process cache of the voucher builders (one map per process), keyed by CacheKey.
 */
package kd.fi.ai.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalCacheHelper {

    private static final Map<CacheKey, Object> CACHE = new ConcurrentHashMap<>();

    private LocalCacheHelper() {
    }

    /** The cached value, or null. */
    public static Object get(CacheKey key) {
        return CACHE.get(key);
    }

    public static void put(CacheKey key, Object value) {
        CACHE.put(key, value);
    }

    /** Drops the entry; nothing happens when it is absent. */
    public static void remove(CacheKey key) {
        CACHE.remove(key);
    }
}
