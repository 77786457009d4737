/*
 * Stand-in for the host platform: the prefixes of the voucher-building local cache keys.
 */
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheKeyPrefix {
    VCHTEMPALTE
}
