package com.talnoro.ghv.jdbc.common;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A Derby Java procedure with IN, INOUT and OUT parameters and a result set, standing for a live
 * database's stored procedure.
 */
public final class TestProcedures {

    public static final String CREATE_CALC = "CREATE PROCEDURE APP.CALC(IN A INT, INOUT B VARCHAR(10), OUT C DECIMAL(5,2)) "
            + "PARAMETER STYLE JAVA READS SQL DATA LANGUAGE JAVA DYNAMIC RESULT SETS 1 "
            + "EXTERNAL NAME 'com.talnoro.ghv.jdbc.common.TestProcedures.calc'";

    private TestProcedures() {
    }

    /** B becomes B followed by A, C is twice A, and the result set has the rows numbered up to A. */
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
