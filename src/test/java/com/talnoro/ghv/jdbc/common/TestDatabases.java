/*
 * Creates a differently named in-memory Derby database on each call and runs statements against it
 * for the tests. RecordingHandler implements ConnectionHandlerInterface with fixed schemas and
 * public fields the tests set, so parsers and helpers can be given a handler. Each notification it
 * receives is reduced to one "LEVEL message" string.
 */
package com.talnoro.ghv.jdbc.common;

import com.zaldarex.vie.comms.logger.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Embedded in-memory Derby databases for the tests, and a connection handler that keeps the
 * notifications it is sent.
 */
public final class TestDatabases {

    /**
     * Shared by every test in the JVM and incremented atomically. In-memory Derby databases last
     * as long as the JVM, so a repeated name would reopen a database with earlier tables.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private TestDatabases() {
    }

    /** The URL of a new, empty in-memory database. */
    public static String newUrl(String prefix) {
        // With the counter at 0 and prefix "uid" this gives jdbc:derby:memory:uid1;create=true,
        // and create=true makes the database on first connect.
        return "jdbc:derby:memory:" + prefix + COUNTER.incrementAndGet() + ";create=true";
    }

    public static Connection newDatabase(String prefix) throws SQLException {
        return DriverManager.getConnection(newUrl(prefix));
    }

    /**
     * Runs the statements in order on one Statement; the first failure throws and skips the rest,
     * and the statement is closed either way.
     */
    public static void execute(Connection connection, String... sqls) throws SQLException {
        Statement st = connection.createStatement();
        try {
            for (String sql : sqls) {
                st.execute(sql);
            }
        } finally {
            DbHelper.closeStatement(st);
        }
    }

    /** A handler over a real and a virtual connection that records what it is told. */
    public static class RecordingHandler implements ConnectionHandlerInterface {
        /**
         * Holds level and message only; any throwable or context is dropped, so all three
         * overloads record the same text.
         */
        public final List<String> notifications = new ArrayList<String>();
        public Connection real;
        public Connection virtual;
        /**
         * Public so tests can change the mode and row limit; maxRowCount starts at 0.
         */
        public Mode mode = Mode.LIVE;
        public int maxRowCount;

        public RecordingHandler(Connection real, Connection virtual) {
            this.real = real;
            this.virtual = virtual;
        }

        @Override
        public Mode getMode() {
            return mode;
        }

        @Override
        public boolean isLearnActionThread() {
            return false;
        }

        @Override
        public String getVirtualDefaultSchema() {
            // The virtual side uses SIM and the real side APP, the schemas the other tests create.
            return "SIM";
        }

        @Override
        public String getRealDefaultSchema() {
            return "APP";
        }

        @Override
        public String getVirtualDBSchema() {
            return "SIM";
        }

        @Override
        public Connection getRealConnection() {
            return real;
        }

        @Override
        public Connection getVirtualConnection() {
            return virtual;
        }

        @Override
        public String getConnectionURL() {
            // A fixed URL string that names no database any test creates.
            return "jdbc:derby:memory:real";
        }

        @Override
        public int getMaxRowCount() {
            return maxRowCount;
        }

        @Override
        public void emitNotification(Logger.LogEvent.Level level, String message) {
            notifications.add(level + " " + message);
        }

        @Override
        public void emitNotification(Logger.LogEvent.Level level, String message, Throwable thrown) {
            notifications.add(level + " " + message);
        }

        @Override
        public void emitNotification(Logger.LogEvent.Level level, String message, Throwable thrown, String context) {
            notifications.add(level + " " + message);
        }
    }
}
