// Stand-in for the platform class kd.bos.db.DB: runs SQL on an in-memory H2 database per route key.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.tx.TX;

/**
 * The KSQL forms the project uses are turned into H2 SQL: a guarded CREATE TABLE or CREATE INDEX
 * becomes its IF NOT EXISTS form, and EXEC P_ALTERPK adds a primary key.
 */
public class DB {

    private static final Pattern GUARD =
        Pattern.compile("^\\s*IF NOT EXISTS \\(SELECT 1 FROM KSQL_\\w+ WHERE KSQL_\\w+ = '\\w+'\\)\\s*CREATE (TABLE|UNIQUE INDEX|INDEX) (.*?);?\\s*$", Pattern.DOTALL);

    private static final Pattern ALTER_PK = Pattern.compile("^\\s*EXEC P_ALTERPK '(\\w+)', '(\\w+)', '([\\w,]+)', '\\d'\\s*$");

    public static boolean exitsTable(DBRoute dbRoute, String tableName) {
        return query(dbRoute, "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?", new Object[] {tableName.toUpperCase()},
            ResultSet::next);
    }

    public static boolean execute(DBRoute dbRoute, String sql) {
        return execute(dbRoute, sql, new Object[0]);
    }

    public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        return run(dbRoute, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(toH2(sql))) {
                setParams(ps, params);
                ps.execute();
                TX.written(dbRoute.getRouteKey());
                return true;
            }
        });
    }

    /**
     * Outside a transaction all rows or none: a failing row rolls back the rows before it.
     */
    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        return run(dbRoute, conn -> {
            boolean own = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    setParams(ps, params);
                    ps.addBatch();
                }
                int[] counts = ps.executeBatch();
                if (own) {
                    conn.commit();
                }
                TX.written(dbRoute.getRouteKey());
                return counts;
            } catch (SQLException e) {
                if (own) {
                    conn.rollback();
                }
                throw e;
            }
        });
    }

    public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(dbRoute, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                setParams(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    /**
     * Works on the current transaction's connection, or on a connection of its own outside one.
     */
    private static <T> T run(DBRoute dbRoute, Work<T> work) {
        try {
            Connection txConn = TX.connection(dbRoute.getRouteKey(), () -> connect(dbRoute));
            if (txConn != null) {
                return work.apply(txConn);
            }
            try (Connection conn = connect(dbRoute)) {
                return work.apply(conn);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static Connection connect(DBRoute dbRoute) throws SQLException {
        // Each route key opens its own in-memory H2 database, which DB_CLOSE_DELAY=-1 keeps alive
        // after its last connection closes, so tables and rows last until the JVM ends. The
        // platform instead sends the SQL to the database configured for the route.
        return DriverManager.getConnection("jdbc:h2:mem:" + dbRoute.getRouteKey() + ";DB_CLOSE_DELAY=-1");
    }

    private interface Work<T> {
        T apply(Connection conn) throws Exception;
    }

    private static void setParams(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            ps.setObject(i + 1, param instanceof Date ? new Timestamp(((Date)param).getTime()) : param);
        }
    }

    private static String toH2(String sql) {
        Matcher guard = GUARD.matcher(sql);
        if (guard.matches()) {
            return "CREATE " + guard.group(1) + " IF NOT EXISTS " + guard.group(2);
        }
        Matcher alterPk = ALTER_PK.matcher(sql);
        if (alterPk.matches()) {
            return "ALTER TABLE " + alterPk.group(2) + " ADD CONSTRAINT " + alterPk.group(1) + " PRIMARY KEY (" + alterPk.group(3) + ")";
        }
        return sql;
    }
}
