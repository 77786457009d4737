/*
 * Stand-in for the host platform: a per-thread cache that lives for one request (here: one
 * operation, see OperationServiceHelper); a value is computed once per request and key.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key, Supplier<?> loader) {
        Map<String, Object> map = CACHE.get();
        if (!map.containsKey(key)) {
            map.put(key, loader.get());
        }
        return map.get(key);
    }

    /** Ends the request: the next one computes its values anew. */
    public static void clear() {
        CACHE.get().clear();
    }
}
