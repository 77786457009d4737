/*
 * Stand-in for the host platform (internal): the one H2 database behind DB, the ORM helpers and
 * TX. The URL is the system property kd.db.url, read at each connection (default
 * jdbc:h2:./fi-ai-opplugin). On the first use of a URL it runs schema.sql from the class path and
 * creates the tables of every metadata file (class path and kd.metadata.dir); an entity met later
 * gets its tables on first use. A transaction opened by TX keeps one connection per thread.
 */
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public final class Store {

    /** Work on a connection. */
    public interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    private static final class Tx {
        Connection c;
        int depth;
        boolean rollback;
    }

    private static final ThreadLocal<Tx> TX = new ThreadLocal<>();
    private static final Map<String, Connection> KEEP = new HashMap<>();
    private static final Set<String> ENSURED = ConcurrentHashMap.newKeySet();

    private Store() {
    }

    private static String url() {
        return System.getProperty("kd.db.url", "jdbc:h2:./fi-ai-opplugin");
    }

    /** Runs the work on the thread's transaction connection, or on a new auto-commit one. */
    public static <T> T run(Work<T> w) {
        Tx tx = TX.get();
        try {
            if (tx != null) {
                return w.run(tx.c);
            }
            try (Connection c = open()) {
                return w.run(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs the work inside a transaction (the thread's open one, or a new one). */
    public static <T> T tx(Work<T> w) {
        begin();
        try {
            return run(w);
        } catch (RuntimeException | Error e) {
            markRollback();
            throw e;
        } finally {
            end();
        }
    }

    public static void begin() {
        Tx tx = TX.get();
        if (tx == null) {
            tx = new Tx();
            try {
                tx.c = open();
                tx.c.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            TX.set(tx);
        }
        tx.depth++;
    }

    public static void markRollback() {
        Tx tx = TX.get();
        if (tx != null) {
            tx.rollback = true;
        }
    }

    public static void end() {
        Tx tx = TX.get();
        if (tx == null || --tx.depth > 0) {
            return;
        }
        TX.remove();
        try (Connection c = tx.c) {
            if (tx.rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static List<Row> query(Connection c, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new Row(row));
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int exec(Connection c, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p instanceof Character ? p.toString() : p);
        }
        return ps;
    }

    /** New ids from one sequence, unique across the database. */
    public static long[] ids(int count) {
        List<Row> rows = run(c -> query(c, "SELECT NEXT VALUE FOR kd_ids AS id FROM SYSTEM_RANGE(1, " + count + ")", null));
        long[] ids = new long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).getLong("id");
        }
        return ids;
    }

    /** Creates the tables of an entity when the current database has not got them yet. */
    public static void ensure(MainEntityType t) {
        String url = url();
        if (!ENSURED.contains(url + "|" + t.getName())) {
            synchronized (KEEP) {
                try {
                    ensure(keeper(url), url, t);
                } catch (SQLException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        }
    }

    private static Connection open() throws SQLException {
        String url = url();
        synchronized (KEEP) {
            keeper(url);
        }
        return DriverManager.getConnection(url, "sa", "");
    }

    /** A connection kept open per URL, so that the database lives on; it does the DDL. */
    private static Connection keeper(String url) throws SQLException {
        Connection k = KEEP.get(url);
        if (k == null) {
            k = DriverManager.getConnection(url, "sa", "");
            KEEP.put(url, k);
            try {
                init(k, url);
            } catch (RuntimeException | SQLException e) {
                KEEP.remove(url);
                k.close();
                throw e;
            }
        }
        return k;
    }

    private static void init(Connection k, String url) throws SQLException {
        exec(k, "CREATE SEQUENCE IF NOT EXISTS kd_ids START WITH 1000000", null);
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream("schema.sql")) {
            if (in != null) {
                StringBuilder sql = new StringBuilder();
                Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A");
                for (String line : (all.hasNext() ? all.next() : "").split("\n")) {
                    sql.append(line.trim().startsWith("--") ? "" : line).append('\n');
                }
                for (String s : sql.toString().split(";")) {
                    if (!s.trim().isEmpty()) {
                        exec(k, s, null);
                    }
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        for (String name : metadataNames()) {
            ensure(k, url, EntityMetadataCache.getDataEntityType(name));
        }
    }

    private static Set<String> metadataNames() {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Store.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL u = dirs.nextElement();
                if ("file".equals(u.getProtocol())) {
                    addNames(new File(u.toURI()), names);
                } else if ("jar".equals(u.getProtocol())) {
                    Enumeration<JarEntry> es = ((JarURLConnection) u.openConnection()).getJarFile().entries();
                    while (es.hasMoreElements()) {
                        String n = es.nextElement().getName();
                        if (n.matches("metadata/[^/]+\\.json")) {
                            names.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list metadata: " + e, e);
        }
        String dir = System.getProperty("kd.metadata.dir");
        if (dir != null) {
            addNames(new File(dir), names);
        }
        return names;
    }

    private static void addNames(File dir, Set<String> names) {
        String[] files = dir.list();
        for (String f : files == null ? new String[0] : files) {
            if (f.endsWith(".json")) {
                names.add(f.substring(0, f.length() - 5));
            }
        }
    }

    private static void ensure(Connection k, String url, MainEntityType t) {
        if (!ENSURED.contains(url + "|" + t.getName())) {
            create(k, t);
            ENSURED.add(url + "|" + t.getName());
        }
    }

    /** Creates the tables of a type and its rows in one statement each, or adds the missing columns. */
    private static void create(Connection k, EntityType t) {
        DynamicProperty pk = t.getPrimaryKey();
        Map<String, String> cols = new LinkedHashMap<>();
        if (t.getParentColumn() != null) {
            cols.put(t.getParentColumn(), t.getParent().isTextKey() ? "VARCHAR(200)" : "BIGINT");
        }
        for (DynamicProperty p : t.getProperties()) {
            if (p.getItemType() != null) {
                create(k, p.getItemType());
            } else if (p != pk) {
                cols.putIfAbsent(p.getAlias(), sqlType(p));
            }
        }
        Set<String> have = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Row r : query(k, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA()"
                + " AND UPPER(TABLE_NAME) = UPPER(?)", new Object[]{t.getAlias()})) {
            have.add(r.getString("COLUMN_NAME"));
        }
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (" + pk.getAlias() + " "
                + (t.isTextKey() ? "VARCHAR(200)" : "BIGINT") + " PRIMARY KEY");
        for (Map.Entry<String, String> c : cols.entrySet()) {
            if (have.isEmpty()) {
                ddl.append(", ").append(c.getKey()).append(' ').append(c.getValue());
            } else if (!have.contains(c.getKey())) {
                exec(k, "ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + c.getKey() + " " + c.getValue(), null);
            }
        }
        if (have.isEmpty()) {
            exec(k, ddl.append(')').toString(), null);
        }
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getType()) {
            case "long": return "BIGINT";
            case "integer": case "seq": return "INT";
            case "decimal": return "DECIMAL(23,10)";
            case "boolean": return "BOOLEAN";
            case "date": return "TIMESTAMP";
            case "basedata": return ((BasedataProp) p).isRefTextKey() ? "VARCHAR(200)" : "BIGINT";
            default: return "VARCHAR";
        }
    }
}
