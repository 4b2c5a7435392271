package com.talnoro.ghv.jdbc.common;

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Quiet closing of JDBC resources and handling of "schema.name" paths.
 */
public final class DbHelper {

    private static final Logger logger = LoggerFactory.getLogger(DbHelper.class);

    private DbHelper() {
    }

    /**
     * Closes the result set, if any; a failure is only logged.
     */
    public static void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                logger.log(Level.WARNING, e, "Caught exception closing result set");
            }
        }
    }

    /**
     * Closes the statement, if any; a failure is only logged.
     */
    public static void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                logger.log(Level.WARNING, e, "Caught exception closing statement");
            }
        }
    }

    /**
     * @return "schema.name", or just the name when there is no schema
     */
    public static String createFullDbPath(String schema, String name) {
        return schema == null || schema.isEmpty() ? name : schema + "." + name;
    }

    /**
     * @return null for an unqualified name, else the dot-separated parts ({schema, name} for "a.b")
     */
    public static String[] parseFullDbPath(String fullPath) {
        if (fullPath == null || fullPath.indexOf('.') < 0) {
            return null;
        }
        return fullPath.split("\\.");
    }
}
