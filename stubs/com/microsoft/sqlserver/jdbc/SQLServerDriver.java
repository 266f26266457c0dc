/*
 * Stand-in for the SQL Server JDBC driver and server, for running charlist where no SQL Server can
 * be had. It is not the real driver: it takes the URL as mssql.connect() builds it
 * (jdbc:sqlserver://HOST;database=DB;user=U;password=P), ignores HOST and opens the H2 file
 * database standin-data/DB under the working directory, created with that user and password on
 * first use. Names and text compare without regard to case, and the dbo schema is the default, as
 * SQL Server has them. Before H2 sees a statement it rewrites only the T-SQL that charlist sends and
 * H2 does not take; rows, keys, defaults, IDENTITY and LIKE are H2's own work.
 */
package com.microsoft.sqlserver.jdbc;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLServerDriver implements Driver {

    private static final String PREFIX = "jdbc:sqlserver://";

    // String literals, which are never rewritten, and the text between them.
    private static final Pattern PARTS = Pattern.compile("'(?:[^']|'')*'|[^']+");

    private static final Pattern HEX = Pattern.compile("\\b0x([0-9a-fA-F]+)\\b");

    // CREATE TRIGGER n ON t AFTER events AS BEGIN [SET NOCOUNT ON;] UPDATE t SET s FROM t l
    // JOIN inserted i ON j WHERE w; END
    private static final Pattern TRIGGER = Pattern.compile("CREATE TRIGGER (\\w+) ON (\\w+)\\s+AFTER ([\\w, ]+?)\\s+AS\\s+"
            + "BEGIN\\s+(?:SET NOCOUNT ON;\\s*)?UPDATE \\w+\\s+SET (.+?)\\s+FROM (\\w+) (\\w+)\\s+"
            + "JOIN inserted (\\w+) ON (.+?)\\s+WHERE (.+?);\\s*END;?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Map<String, String> options = new HashMap<>();
        for (String option : url.substring(PREFIX.length()).split(";")) {
            int equals = option.indexOf('=');
            if (equals > 0) {
                options.put(option.substring(0, equals).trim().toLowerCase(), option.substring(equals + 1));
            }
        }
        String file = new File("standin-data", options.get("database")).getAbsolutePath();
        Connection h2 = DriverManager.getConnection("jdbc:h2:" + file + ";MODE=MSSQLServer;IGNORECASE=TRUE;"
                + "INIT=CREATE SCHEMA IF NOT EXISTS DBO\\;SET SCHEMA DBO", options.get("user"), options.get("password"));
        return wrap(Connection.class, h2, h2);
    }

    /** Hands every call on to target, the SQL in it rewritten, and wraps the statements it makes. */
    private static <T> T wrap(Class<T> type, Object target, Connection h2) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String) {
                args[0] = rewrite(h2, (String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                if (result instanceof PreparedStatement) {
                    return wrap(PreparedStatement.class, result, h2);
                }
                return result instanceof Statement ? wrap(Statement.class, result, h2) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    static String rewrite(Connection h2, String sql) throws SQLException {
        Matcher trigger = TRIGGER.matcher(sql);
        if (trigger.matches()) {
            return rewriteTrigger(h2, trigger);
        }
        StringBuilder out = new StringBuilder();
        Matcher part = PARTS.matcher(sql);
        while (part.find()) {
            String text = part.group();
            if (!text.startsWith("'")) {
                text = text.replaceAll("\\[(\\w+)\\]", "$1")
                        .replaceAll("(?i)\\s+CLUSTERED\\b", "")
                        .replaceAll("(?i)\\)\\s*ON PRIMARY\\b", ")")
                        .replaceAll("(?i)\\b\\w+\\.INFORMATION_SCHEMA\\.TABLES\\b",
                                "(SELECT CAST(TABLE_NAME AS VARCHAR_IGNORECASE) TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
                                + " WHERE TABLE_SCHEMA = 'DBO') TABLES");
                text = HEX.matcher(text).replaceAll(hex -> Long.toString(Long.parseLong(hex.group(1), 16)));
            }
            out.append(text);
        }
        return out.toString();
    }

    /**
     * An H2 row trigger that runs the body's UPDATE as a MERGE with the one row as inserted. The
     * MERGE is kept as the trigger's comment, so it outlasts a restart.
     */
    private static String rewriteTrigger(Connection h2, Matcher trigger) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (PreparedStatement stmt = h2.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = 'DBO' AND TABLE_NAME = UPPER(?) ORDER BY ORDINAL_POSITION")) {
            stmt.setString(1, trigger.group(2));
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                columns.add(rs.getString(1));
            }
        }
        String merge = "MERGE INTO " + trigger.group(5) + " " + trigger.group(6)
                + " USING (VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")) "
                + trigger.group(7) + "(" + String.join(", ", columns) + ")"
                + " ON " + trigger.group(8) + " AND " + trigger.group(9)
                + " WHEN MATCHED THEN UPDATE SET " + trigger.group(4);
        return "CREATE TRIGGER " + trigger.group(1) + " AFTER " + trigger.group(3) + " ON " + trigger.group(2)
                + " FOR EACH ROW CALL '" + InsertedRowTrigger.class.getName() + "';"
                + "COMMENT ON TRIGGER " + trigger.group(1) + " IS '" + merge.replace("'", "''") + "'";
    }

    public static class InsertedRowTrigger implements org.h2.api.Trigger {

        private String schema;
        private String name;
        private String merge;
        // SQL Server leaves recursive triggers off: the trigger's own update does not fire it.
        private boolean running;

        @Override
        public void init(Connection conn, String schemaName, String triggerName, String tableName,
                boolean before, int type) {
            schema = schemaName;
            name = triggerName;
        }

        @Override
        public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
            if (running) {
                return;
            }
            running = true;
            try {
                if (merge == null) {
                    PreparedStatement stmt = conn.prepareStatement("SELECT REMARKS FROM INFORMATION_SCHEMA.TRIGGERS"
                            + " WHERE TRIGGER_SCHEMA = ? AND TRIGGER_NAME = ?");
                    stmt.setString(1, schema);
                    stmt.setString(2, name);
                    ResultSet rs = stmt.executeQuery();
                    rs.next();
                    merge = rs.getString(1);
                }
                try (PreparedStatement stmt = conn.prepareStatement(merge)) {
                    for (int i = 0; i < newRow.length; i++) {
                        stmt.setObject(i + 1, newRow[i]);
                    }
                    stmt.executeUpdate();
                }
            } finally {
                running = false;
            }
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(SQLServerDriver.class.getName());
    }
}
