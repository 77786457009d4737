/*
 * Stand-in for the host platform: a key of the voucher-building local cache, a prefix and its parts.
 */
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Arrays;
import java.util.Objects;

public class LocalCacheKey {

    private final CacheKeyPrefix prefix;
    private final Object[] parts;

    private LocalCacheKey(CacheKeyPrefix prefix, Object[] parts) {
        this.prefix = prefix;
        this.parts = parts;
    }

    public static LocalCacheKey getCacheKey(CacheKeyPrefix prefix, Object... parts) {
        return new LocalCacheKey(prefix, parts == null ? new Object[0] : parts);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocalCacheKey)) {
            return false;
        }
        LocalCacheKey other = (LocalCacheKey) o;
        return prefix == other.prefix && Arrays.deepEquals(parts, other.parts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, Arrays.deepHashCode(parts));
    }
}
