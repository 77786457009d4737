/*
 * Key of a local cache entry: a module and the key parts, compared by value.
 */
package kd.fi.ai.cache;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class CacheKey {

    private final CacheModule module;

    private final List<Object> keys;

    private CacheKey(CacheModule module, Object[] keys) {
        this.module = module;
        this.keys = keys == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(keys.clone()));
    }

    public static CacheKey getCacheKey(CacheModule module, Object... keys) {
        return new CacheKey(module, keys);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey other = (CacheKey) o;
        return module == other.module && keys.equals(other.keys);
    }

    @Override
    public int hashCode() {
        return Objects.hash(module, keys);
    }
}
