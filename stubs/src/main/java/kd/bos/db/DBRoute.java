/*
 * Stand-in for the host platform: a database route. Every route is the one database of the
 * stand-in.
 */
package kd.bos.db;

public final class DBRoute {

    private final String key;

    private DBRoute(String key) {
        this.key = key;
    }

    public static DBRoute of(String key) {
        return new DBRoute(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
