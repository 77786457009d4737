/*
 * Stand-in for the host platform: comparison types of a sharding hint condition.
 */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, ge, le
}
