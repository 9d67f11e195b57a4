// Stand-in for the host platform: SQL on an embedded H2 in-memory database (schema: /stubs-schema.sql).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * Both query and update ignore their route and open a new connection to the single in-memory
 * database, whereas the platform sends each statement to the database its route selects.
 */
public class DB {
    private static final String URL = "jdbc:h2:mem:kdstubs;DB_CLOSE_DELAY=-1";
    private static boolean ready;

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = connect(); PreparedStatement ps = prepare(connection, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(); PreparedStatement ps = prepare(connection, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Stand-in only: drops everything and runs the schema again. */
    public static synchronized void reset() {
        try (Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement()) {
            statement.execute("DROP ALL OBJECTS");
            statement.execute("RUNSCRIPT FROM 'classpath:/stubs-schema.sql'");
            ready = true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Connection connect() throws SQLException {
        synchronized (DB.class) {
            if (!ready) {
                reset();
            }
        }
        return DriverManager.getConnection(URL);
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof SqlParameter) {
                SqlParameter p = (SqlParameter) value;
                value = p.getValue() instanceof Number && p.getDbType() == Types.TIMESTAMP
                        ? new Timestamp(((Number) p.getValue()).longValue()) : p.getValue();
            }
            if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
        return ps;
    }
}
