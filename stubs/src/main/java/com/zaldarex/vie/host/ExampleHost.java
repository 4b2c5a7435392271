package com.zaldarex.vie.host;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the host application: loads the driver class a properties file names, connects to
 * its URL with the file's other entries as settings, runs the SQL files given and prints what each
 * statement returns.
 * <p>
 * A statement ends with ";" at the end of a line. A trailing "-- params: a | b | OUT DECIMAL |
 * INOUT VARCHAR x" binds its "?" placeholders in order: plain values as strings, OUT and INOUT with
 * their JDBC type. Statements starting with CALL run as callable statements.
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        Reader reader = new FileReader(args[0]);
        try {
            settings.load(reader);
        } finally {
            reader.close();
        }
        String driverClass = (String) settings.remove("driverClass");
        String url = (String) settings.remove("url");
        java.sql.Driver driver = (java.sql.Driver) Class.forName(driverClass).getDeclaredConstructor().newInstance();
        Connection connection = driver.connect(url, settings);
        try {
            System.out.println("Connected through " + driverClass + ": " + connection);
            for (int i = 1; i < args.length; i++) {
                for (String statement : statements(args[i])) {
                    run(connection, statement);
                }
            }
        } finally {
            connection.close();
        }
    }

    private static List<String> statements(String file) throws IOException {
        List<String> statements = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.trim().isEmpty() || (current.length() == 0 && line.trim().startsWith("--") && !line.contains("params:"))) {
                continue;
            }
            current.append(line).append('\n');
            if (line.replaceAll("--.*$", "").trim().endsWith(";")) {
                statements.add(current.toString().trim());
                current.setLength(0);
            }
        }
        return statements;
    }

    private static void run(Connection connection, String statement) {
        String[] parts = statement.split("--\\s*params:", 2);
        String sql = parts[0].trim().replaceAll(";$", "");
        String[] params = parts.length > 1 ? parts[1].split("\\|") : new String[0];
        System.out.println("> " + sql + (parts.length > 1 ? "  " + parts[1].trim() : ""));
        boolean callable = sql.toUpperCase().startsWith("CALL") || sql.startsWith("{");
        try {
            PreparedStatement ps = callable ? connection.prepareCall(sql) : connection.prepareStatement(sql);
            try {
                List<Integer> outputs = new ArrayList<Integer>();
                for (int i = 0; i < params.length; i++) {
                    String[] param = params[i].trim().split("\\s+", 3);
                    if (param[0].equals("OUT") || param[0].equals("INOUT")) {
                        ((CallableStatement) ps).registerOutParameter(i + 1, JDBCType.valueOf(param[1]).getVendorTypeNumber());
                        outputs.add(i + 1);
                        if (param[0].equals("INOUT")) {
                            ps.setString(i + 1, param[2]);
                        }
                    } else {
                        ps.setString(i + 1, params[i].trim());
                    }
                }
                boolean results = ps.execute();
                while (true) {
                    if (results) {
                        ResultSet rs = ps.getResultSet();
                        try {
                            print(rs);
                        } finally {
                            rs.close();
                        }
                    } else if (ps.getUpdateCount() >= 0) {
                        System.out.println("  " + ps.getUpdateCount() + " row(s) changed");
                    } else {
                        break;
                    }
                    results = ps.getMoreResults();
                }
                for (int index : outputs) {
                    System.out.println("  OUT " + index + " = " + ((CallableStatement) ps).getObject(index));
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            System.out.println("  failed: " + e.getMessage());
        }
    }

    private static void print(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        StringBuilder header = new StringBuilder("  |");
        for (int c = 1; c <= md.getColumnCount(); c++) {
            header.append(' ').append(md.getColumnLabel(c)).append(" |");
        }
        System.out.println(header);
        while (rs.next()) {
            StringBuilder row = new StringBuilder("  |");
            for (int c = 1; c <= md.getColumnCount(); c++) {
                row.append(' ').append(rs.getString(c)).append(" |");
            }
            System.out.println(row);
        }
    }

    /**
     * A stored procedure of the example's live database (a Derby Java procedure): B becomes B
     * followed by A, C is twice A, and the result set has the numbered rows up to A.
     */
    public static void calc(int a, String[] b, BigDecimal[] c, ResultSet[] rows) throws SQLException {
        b[0] = b[0] + a;
        c[0] = new BigDecimal(a * 2).setScale(2);
        Connection connection = DriverManager.getConnection("jdbc:default:connection");
        PreparedStatement ps = connection.prepareStatement(
                "SELECT N, S FROM (VALUES (1, 'one'), (2, 'two'), (3, 'three')) AS T(N, S) WHERE N <= ? ORDER BY N");
        ps.setInt(1, a);
        rows[0] = ps.executeQuery();
    }
}
