package com.talnoro.ghv.jdbc.common;

/**
 * The example host's Derby Java procedure, standing for a live database's stored procedure with
 * IN, INOUT and OUT parameters and a result set.
 */
public final class TestProcedures {

    public static final String CREATE_CALC = "CREATE PROCEDURE APP.CALC(IN A INT, INOUT B VARCHAR(10), OUT C DECIMAL(5,2)) "
            + "PARAMETER STYLE JAVA READS SQL DATA LANGUAGE JAVA DYNAMIC RESULT SETS 1 "
            + "EXTERNAL NAME 'com.zaldarex.vie.host.ExampleHost.calc'";

    private TestProcedures() {
    }
}
