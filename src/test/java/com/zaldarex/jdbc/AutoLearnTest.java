/*
 * Drives the wrapping drivers with autoLearn switched on against a live Derby database and checks
 * what lands in the simulation database under schema SIM: copied tables and rows, primary keys,
 * whole-table copies, row limits and stored procedure calls. Each test calls settings first, which
 * builds the live tables and the CALC procedure. The test then connects through a vendor driver or
 * a ConnectionHandler, runs queries or calls, and reads the simulation database back through rows.
 * One test gives a simulation URL that is expected to fail, to show that the live statement still
 * works.
 */
package com.zaldarex.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnoro.ghv.jdbc.common.DbHelper;
import com.talnoro.ghv.jdbc.common.SimpleReport;
import com.talnoro.ghv.jdbc.common.TestDatabases;
import com.talnoro.ghv.jdbc.common.TestProcedures;
import com.talnoro.gotno.jdbc.fsm.handlers.ConnectionHandler;
import com.talnoro.gotno.jdbc.fsm.learn.LearnAction;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class AutoLearnTest {

    /**
     * JUnit 4 builds a new instance for each test method, so these URLs are taken afresh for every
     * test, and settings creates its tables on liveUrl each time.
     */
    private final String liveUrl = TestDatabases.newUrl("learnLive");
    private final String simUrl = TestDatabases.newUrl("learnSim");

    /**
     * Must be called once per test before connecting, since it creates DEPT, EMP (four rows, depts
     * 10 and 20) and the CALC procedure on the live database. Pairs come as key, value, key,
     * value, and an odd count runs past the array. Later pairs override the defaults, as the
     * simulationDBUri pair in the failing-database test does.
     */
    private Properties settings(String... pairs) throws SQLException {
        Connection live = DriverManager.getConnection(liveUrl);
        try {
            TestDatabases.execute(live, "CREATE TABLE DEPT (ID INT PRIMARY KEY, NAME VARCHAR(20))",
                    "CREATE TABLE EMP (ID INT PRIMARY KEY, NAME VARCHAR(20) NOT NULL, DEPT INT)",
                    "INSERT INTO DEPT VALUES (10, 'Sales'), (20, 'Research')",
                    "INSERT INTO EMP VALUES (1, 'Ada', 10), (2, 'Bob', 20), (3, 'Cy', 10), (4, 'Di', 20)", TestProcedures.CREATE_CALC);
        } finally {
            live.close();
        }
        Properties settings = new Properties();
        settings.setProperty("autoLearn", "true");
        settings.setProperty("simulationDBUri", simUrl);
        settings.setProperty("simulationDBSchema", "SIM");
        for (int i = 0; i < pairs.length; i += 2) {
            settings.setProperty(pairs[i], pairs[i + 1]);
        }
        return settings;
    }

    /**
     * Reads the simulation database directly and returns one string per row with its columns
     * joined by commas, e.g. 1,Ada,10 for EMP id 1.
     */
    private List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<String>();
        Connection sim = DriverManager.getConnection(simUrl);
        ResultSet rs = null;
        try {
            rs = sim.createStatement().executeQuery(sql);
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    row.append(c > 1 ? "," : "").append(rs.getString(c));
                }
                rows.add(row.toString());
            }
        } finally {
            DbHelper.closeResultSet(rs);
            sim.close();
        }
        return rows;
    }

    /**
     * Drains the result set and closes it; callers use this only for the effect of running the
     * query through the driver.
     */
    private static void query(Connection connection, String sql) throws SQLException {
        ResultSet rs = connection.createStatement().executeQuery(sql);
        try {
            while (rs.next()) {
                // the application reads its rows
            }
        } finally {
            DbHelper.closeResultSet(rs);
        }
    }

    @Test
    public void learnsTheTablesAndRowsAQueryTouches() throws Exception {
        Properties settings = settings();
        Connection connection = new com.zaldarex.jdbc.db2.Driver().connect(liveUrl, settings);
        try {
            // This query selects EMP 1 and 3, and the join below selects EMP 2 and 4 with DEPT 20.
            // The expected simulation content is the union: all four EMP rows but only DEPT 20.
            query(connection, "SELECT * FROM EMP e WHERE e.DEPT = 10 ORDER BY e.ID");
            query(connection, "SELECT e.NAME, d.NAME FROM EMP e JOIN DEPT d ON e.DEPT = d.ID WHERE d.ID = 20");
        } finally {
            connection.close();
        }

        assertEquals(Arrays.asList("1,Ada,10", "2,Bob,20", "3,Cy,10", "4,Di,20"), rows("SELECT * FROM SIM.EMP ORDER BY ID"));
        assertEquals(Arrays.asList("20,Research"), rows("SELECT * FROM SIM.DEPT"));
        Connection sim = DriverManager.getConnection(simUrl);
        ResultSet rs = null;
        try {
            // The copied EMP table must also carry a primary key in the simulation schema.
            rs = sim.getMetaData().getPrimaryKeys(null, "SIM", "EMP");
            assertTrue(rs.next());
        } finally {
            DbHelper.closeResultSet(rs);
            sim.close();
        }
    }

    @Test
    public void copiesTheWholeTableWhereTheQueryCannotSelectItsRows() throws Exception {
        Properties settings = settings();
        Connection connection = new com.zaldarex.jdbc.db2.Driver().connect(liveUrl, settings);
        try {
            // After this UNION, EMP is expected in full (count 4) while DEPT holds only the row
            // with ID 10.
            query(connection, "SELECT ID FROM EMP WHERE ID = 1 UNION SELECT ID FROM DEPT WHERE ID = 10");
        } finally {
            connection.close();
        }
        assertEquals(Arrays.asList("4"), rows("SELECT COUNT(*) FROM SIM.EMP"));
        assertEquals(Arrays.asList("10,Sales"), rows("SELECT * FROM SIM.DEPT"));
        connection = new com.zaldarex.jdbc.db2.Driver().connect(liveUrl, settings);
        try {
            // The subquery selects only DEPT 10 from the live data, yet both DEPT rows are
            // expected afterwards.
            query(connection, "SELECT NAME FROM DEPT WHERE ID IN (SELECT DEPT FROM EMP WHERE ID < 2)");
        } finally {
            connection.close();
        }
        assertEquals(Arrays.asList("10,Sales", "20,Research"), rows("SELECT * FROM SIM.DEPT ORDER BY ID"));
    }

    @Test
    public void reportsWhatWasCreatedAndCopiedWithinTheRowLimit() throws Exception {
        // Works below the driver: the handler is opened directly with maxRowCount 1, and SIM.DEPT
        // is created with only an ID column before learning starts.
        ConnectionHandler handler = new ConnectionHandler(Driver.findRealDriver(liveUrl), liveUrl, settings("maxRowCount", "1"));
        handler.open();
        TestDatabases.execute(handler.getVirtualConnection(), "CREATE TABLE SIM.DEPT (ID INT)");

        // Only EMP is reported as created because SIM.DEPT already exists, and its single ID
        // column stays as made above rather than gaining NAME. EMP reports one copied row, the
        // maxRowCount limit.
        SimpleReport first = (SimpleReport) new LearnAction(handler, "SELECT * FROM EMP e, DEPT d WHERE e.DEPT = d.ID", Collections.emptyMap(), null, null).call();
        assertEquals(Collections.singletonList("EMP"), first.getCreatedTables());
        assertEquals(1, (int) first.getRowCounts().get("EMP"));
        assertEquals(Arrays.asList("ID"), rows("SELECT COLUMNNAME FROM SYS.SYSCOLUMNS C JOIN SYS.SYSTABLES T ON C.REFERENCEID = T.TABLEID WHERE T.TABLENAME = 'DEPT'"));

        // The parameter map binds index 1 to value 1. EMP already exists, so nothing is created,
        // and zero rows are reported copied for EMP on this run.
        SimpleReport again = (SimpleReport) new LearnAction(handler, "SELECT * FROM EMP WHERE ID = ?", Collections.<Integer, Object>singletonMap(1, 1), null, null).call();
        assertEquals(Collections.emptyList(), again.getCreatedTables());
        assertEquals(0, (int) again.getRowCounts().get("EMP"));
        handler.close();
    }

    @Test
    public void aSimulationDatabaseThatFailsDoesNotBreakTheStatement() throws Exception {
        // The simulation URL is overridden with a Derby in-memory name that has no create option,
        // yet the live COUNT(*) must still return 4.
        Properties settings = settings("simulationDBUri", "jdbc:derby:memory:missing");
        Connection connection = new com.zaldarex.jdbc.oracle.Driver().connect(liveUrl, settings);
        ResultSet rs = null;
        try {
            rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM EMP");
            rs.next();
            assertEquals(4, rs.getInt(1));
        } finally {
            DbHelper.closeResultSet(rs);
            connection.close();
        }
    }

    /**
     * Calls CALC with a as input, parameter 2 bound to x and also registered for output, and
     * parameter 3 as output. For a = 2 the expectations are result rows 1 and 2, then no more
     * results, update count -1, x2 in parameter 2 and 4.00 in parameter 3.
     */
    private static void call(Connection connection, int a) throws SQLException {
        CallableStatement cs = connection.prepareCall("{call CALC(?, ?, ?)}");
        try {
            cs.setInt(1, a);
            cs.setString(2, "x");
            cs.registerOutParameter(2, Types.VARCHAR);
            cs.registerOutParameter(3, Types.DECIMAL);
            assertTrue(cs.execute());
            ResultSet rs = cs.getResultSet();
            try {
                for (int n = 1; n <= a; n++) {
                    assertTrue(rs.next());
                    assertEquals(n, rs.getInt(1));
                }
            } finally {
                DbHelper.closeResultSet(rs);
            }
            assertEquals(false, cs.getMoreResults());
            assertEquals(-1, cs.getUpdateCount());
            assertEquals("x" + a, cs.getString(2));
            assertEquals(new BigDecimal(2 * a).setScale(2), cs.getBigDecimal(3));
        } finally {
            DbHelper.closeStatement(cs);
        }
    }

    @Test
    public void learnsStoredProcedureCalls() throws Exception {
        // maxResultSetRowCount 1 caps how many rows of each returned result set are kept, and both
        // identical calls below are stored.
        Connection connection = new com.zaldarex.jdbc.microsoft.Driver().connect(liveUrl, settings("maxResultSetRowCount", "1"));
        try {
            call(connection, 2);
            call(connection, 2);
        } finally {
            connection.close();
        }

        // One row describes CALC with 3 parameters and names the table that holds its calls.
        assertEquals(Arrays.asList("CALC,3,COM_IBM_STPR_RESULT_CALC_3,"), rows("SELECT * FROM SIM.COM_IBM_STPR"));
        // PARM_TYPE values 1, 2 and 4 sit against the parameters that call binds as input,
        // input-output and output; only the last has no flags.
        assertEquals(Arrays.asList("CALC,1,A,1,INTEGER,UIS_", "CALC,2,B,2,VARCHAR(10),UIS_", "CALC,3,C,4,DECIMAL(5,2),"),
                rows("SELECT PROC_NAME, PARM_INDEX, PARM_NAME, PARM_TYPE, PARM_DATA_TYPE, PARM_FLAGS FROM SIM.COM_IBM_STPR_PARMS ORDER BY PARM_INDEX"));
        // Both identical calls appear, with result ids 1 and 2.
        assertEquals(Arrays.asList("2,x,x2,4.00,0,1,0", "2,x,x2,4.00,0,2,0"), rows("SELECT * FROM SIM.COM_IBM_STPR_RESULT_CALC_3 ORDER BY PROC_RESULT_ID"));
        assertEquals(Arrays.asList("1,1,COM_IBM_STPR_RESULTSET_1_1,0", "2,1,COM_IBM_STPR_RESULTSET_2_1,0"),
                rows("SELECT * FROM SIM.COM_IBM_STPR_RESULTSETS ORDER BY PROC_RESULT_ID"));
        // Each call returned two rows, but only the first is kept under the row cap of 1.
        assertEquals(Arrays.asList("1,one  ,1"), rows("SELECT * FROM SIM.COM_IBM_STPR_RESULTSET_1_1"));
    }

    @Test
    public void uniqueLearningKeepsOneCallPerInput() throws Exception {
        // UNIQUE keeps one stored call per distinct input, so calls with a = 1, 1, 3 leave two
        // rows, with ids 1 and 2.
        Connection connection = new com.zaldarex.jdbc.db2.Driver().connect(liveUrl, settings("procLearningBehaviour", "UNIQUE"));
        try {
            call(connection, 1);
            call(connection, 1);
            call(connection, 3);
        } finally {
            connection.close();
        }

        assertEquals(Arrays.asList("1,1", "3,2"), rows("SELECT IN_A, PROC_RESULT_ID FROM SIM.COM_IBM_STPR_RESULT_CALC_3 ORDER BY PROC_RESULT_ID"));
        // The second stored call (a = 3) keeps all three result rows because no row cap is set
        // here.
        assertEquals(Arrays.asList("3"), rows("SELECT COUNT(*) FROM SIM.COM_IBM_STPR_RESULTSET_2_1"));
    }
}
