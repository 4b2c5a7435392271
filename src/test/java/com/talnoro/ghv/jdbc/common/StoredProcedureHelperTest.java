/*
 * Tests the learning of a stored procedure. StoredProcedureHelper reads a live procedure's
 * parameter metadata into a ParameterList and generates the DDL for the result table and its
 * bookkeeping tables, which is then run on a fresh database. Other cases cover the DB2 procedure
 * text, the flag string codec, and StoredProcedureParameterRowSink writing one call's inputs and
 * outputs into the same result row.
 */
package com.talnoro.ghv.jdbc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

public class StoredProcedureHelperTest {

    /**
     * The table expected for CALC. IN_ columns for the input parameters and OUT_ columns for the
     * outputs, so INOUT B gets both, then RESULT_CODE, PROC_RESULT_ID and MARKER. The sink test
     * also creates it directly.
     */
    private static final String RESULT_TABLE = "CREATE TABLE SIM.COM_IBM_STPR_RESULT_CALC (IN_A INTEGER,IN_B VARCHAR(10),OUT_B VARCHAR(10),"
            + "OUT_C DECIMAL(5,2),RESULT_CODE INT,PROC_RESULT_ID INT,MARKER INT)";

    @Test
    public void buildsTheLearntProcedureTablesFromAProceduresMetadata() throws Exception {
        Connection live = TestDatabases.newDatabase("procLive");
        Connection sim = null;
        try {
            sim = TestDatabases.newDatabase("procSim");
            TestDatabases.execute(live, TestProcedures.CREATE_CALC);
            StoredProcedureHelper helper = new StoredProcedureHelper(VendorSupport.Derby, "SIM", null);

            ParameterList parms = helper.getParameters(live, new StoredProcedure("APP", "CALC", null), "APP");

            assertEquals(3, parms.size());
            assertEquals(Arrays.asList("A", "B", "C"), Arrays.asList(parms.getName(0), parms.getName(1), parms.getName(2)));
            // Parameter kinds are the DatabaseMetaData procedure column constants, in declaration
            // order A, B, C.
            assertEquals(Arrays.asList(DatabaseMetaData.procedureColumnIn, DatabaseMetaData.procedureColumnInOut, DatabaseMetaData.procedureColumnOut),
                    Arrays.asList(parms.getType(0), parms.getType(1), parms.getType(2)));
            assertEquals("VARCHAR(10)", parms.getDataType(1));
            assertTrue(parms.isInput(1) && parms.isOutput(1) && !parms.isInput(2));
            // The input A takes part in selection and the output C does not; two parameters, A and
            // B, count as active inputs.
            assertTrue(parms.useInSelect(0) && !parms.useInSelect(2));
            assertEquals(2, parms.activeInParameters());

            String resultTable = helper.generateResultTableSQL("COM_IBM_STPR_RESULT_CALC", parms);
            assertEquals(RESULT_TABLE, resultTable);
            // Running every generated statement on an empty database shows the DDL is valid Derby;
            // the id table's DDL is built with BigInteger.TEN.
            TestDatabases.execute(sim, resultTable, helper.getProcTableCreationSQL(), helper.getParmTableCreationSQL(),
                    helper.getResultSetsTableCreationSQL(), helper.getIdTableCreationSQL(java.math.BigInteger.TEN));
        } finally {
            if (sim != null) {
                sim.close();
            }
            live.close();
        }
    }

    @Test
    public void db2ProcedureMatchesABooleanInputThroughItsDeclaredTemporary() throws Exception {
        Connection live = TestDatabases.newDatabase("procBoolean");
        try {
            // The parameter name is quoted in lower case and typed BOOLEAN, so the generated SQL
            // must keep the case and convert the type.
            TestDatabases.execute(live, "CREATE PROCEDURE APP.FLAGGED(IN \"flag\" BOOLEAN) PARAMETER STYLE JAVA NO SQL LANGUAGE JAVA "
                    + "EXTERNAL NAME 'com.zaldarex.vie.host.ExampleHost.calc'");
            ParameterList parms = new StoredProcedureHelper(VendorSupport.Derby, "SIM", null).getParameters(live, new StoredProcedure("APP", "FLAGGED", null), "APP");

            String sql = new StoredProcedureDB2().generateProcedureSQL(null, "SIM", "FLAGGED", parms, "SIM.COM_IBM_STPR_RESULT_FLAGGED", 0, null, null);
            // The DB2 text declares a SMALLINT temporary for the boolean and compares the quoted
            // column "IN_flag" with it. This agrees with DB2 mapping BOOLEAN to SMALLINT in
            // VendorSupportTest.
            assertTrue(sql, sql.contains("DECLARE COM_IBM_TMP_flag SMALLINT;") && sql.contains("\"IN_flag\"=COM_IBM_TMP_flag ORDER BY"));
        } finally {
            live.close();
        }
    }

    @Test
    public void derbyHasNoProceduresToRestoreListOrDrop() throws Exception {
        Connection connection = TestDatabases.newDatabase("procNone");
        try {
            TestDatabases.execute(connection, TestProcedures.CREATE_CALC);
            StoredProcedureHelper helper = new StoredProcedureHelper(VendorSupport.Derby, "APP", null);

            // On Derby no procedures are listed, and setupProcedures and dropAllProcedures leave
            // CALC in place, as the metadata lookup below shows.
            assertTrue(helper.getAllProcedures(connection, "APP").isEmpty());
            helper.setupProcedures(connection, "APP", null);
            helper.dropAllProcedures(connection, "APP");
            ResultSet rs = connection.getMetaData().getProcedures(null, "APP", "CALC");
            try {
                assertTrue(rs.next());
            } finally {
                DbHelper.closeResultSet(rs);
            }
        } finally {
            connection.close();
        }
    }

    @Test
    public void encodesAndDecodesFlags() {
        // EnumMap iterates in enum order, so the encoded text is stable.
        Map<StoredProcedureConstants.FLAG, String> flags = new EnumMap<StoredProcedureConstants.FLAG, String>(StoredProcedureConstants.FLAG.class);
        flags.put(StoredProcedureConstants.FLAG.USE_PARAM_IN_SELECTION, null);
        flags.put(StoredProcedureConstants.FLAG.ERROR_BEHAVIOUR, "2");

        String encoded = StoredProcedureHelper.encodeFlags(flags);
        // A flag with a null value is written as its code alone, a valued flag as code=value, and
        // each ends with an underscore; decoding gives back the same map.
        assertEquals("UIS_ERB=2_", encoded);
        assertEquals(flags, StoredProcedureHelper.getFlags(encoded));
        // The collection form writes only the codes.
        assertEquals("RSB_SIM_", StoredProcedureHelper.encodeFlags(Arrays.asList(StoredProcedureConstants.FLAG.RESPONSE_BEHAVIOUR, StoredProcedureConstants.FLAG.SIMULATE_PROCEDURES)));
        assertTrue(StoredProcedureHelper.isFlagSet(StoredProcedureConstants.FLAG.ERROR_BEHAVIOUR, encoded));
        assertFalse(StoredProcedureHelper.isFlagSet(StoredProcedureConstants.FLAG.DEFAULT_RESPONSE, encoded));
        // An unknown code and an entry with no code are both dropped, giving an empty map.
        assertEquals(Collections.emptyMap(), StoredProcedureHelper.getFlags("XX=1_=_"));
    }

    @Test
    public void parameterRowSinkWritesOneCallsValuesIntoItsRow() throws Exception {
        Connection sim = TestDatabases.newDatabase("procSink");
        try {
            // The row with PROC_RESULT_ID 7 is the one both sinks, given "7", must fill in.
            TestDatabases.execute(sim, RESULT_TABLE, "INSERT INTO SIM.COM_IBM_STPR_RESULT_CALC (PROC_RESULT_ID, MARKER) VALUES (7, 0)");

            // The inbound sink (false) writes the source's A and B into IN_A and IN_B.
            new StoredProcedureParameterRowSink(false, sim, "COM_IBM_STPR_RESULT_CALC", "SIM", "7", null)
                    .consume(new ValuesRowSource(Arrays.asList("A", "B")).addRow(Arrays.<Object>asList(3, "x")));
            StoredProcedureParameterRowSink outbound = new StoredProcedureParameterRowSink(true, sim, "COM_IBM_STPR_RESULT_CALC", "SIM", "7", null);
            outbound.setOutCursorNames(Collections.singletonList("OUT_CUR"));
            // The outbound sink gets the output values, a cursor column CUR named by
            // setOutCursorNames, and the result code under the <RESULT_CODE> column name.
            outbound.consume(new ValuesRowSource(Arrays.asList("B", "CUR", "C", "<RESULT_CODE>"))
                    .addRow(Arrays.<Object>asList("x3", 1, new BigDecimal("6.00"), 0)));

            ResultSet rs = sim.createStatement().executeQuery("SELECT IN_A, IN_B, OUT_B, OUT_C, RESULT_CODE FROM SIM.COM_IBM_STPR_RESULT_CALC");
            try {
                assertTrue(rs.next());
                // One row holds the inbound values 3 and x and the outbound values x3, 6.00 and 0,
                // so the sinks update the existing row instead of adding rows.
                assertEquals("3,x,x3,6.00,0", rs.getInt(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getBigDecimal(4) + "," + rs.getInt(5));
            } finally {
                DbHelper.closeResultSet(rs);
            }
        } finally {
            sim.close();
        }
    }
}
