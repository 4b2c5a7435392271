package com.zaldarex.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnoro.ghv.jdbc.common.DbHelper;
import com.talnoro.ghv.jdbc.common.TestDatabases;
import com.talnoro.ghv.jdbc.common.TestProcedures;
import com.zaldarex.jdbc.config.SettingsDriverConfigurationAgent;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class SimulateModeTest {

    private final String liveUrl = TestDatabases.newUrl("simLive");
    private final String simUrl = TestDatabases.newUrl("simSim");

    /** Learns EMP, DEPT and two calls of CALC in LIVE mode, then changes the live rows. */
    @Before
    public void learn() throws Exception {
        Connection live = DriverManager.getConnection(liveUrl);
        try {
            TestDatabases.execute(live, "CREATE TABLE DEPT (ID INT PRIMARY KEY, NAME VARCHAR(20))",
                    "CREATE TABLE EMP (ID INT PRIMARY KEY, NAME VARCHAR(20), DEPT INT)", "CREATE TABLE AUDIT (ID INT)",
                    "INSERT INTO DEPT VALUES (10, 'Sales'), (20, 'Research')", "INSERT INTO EMP VALUES (1, 'Ada', 10), (2, 'Bob', 20)",
                    "INSERT INTO AUDIT VALUES (1)", TestProcedures.CREATE_CALC, TestProcedures.CREATE_CALC.replace("APP.CALC", "APP.CALC2"));
        } finally {
            live.close();
        }
        Properties settings = settings("mode", "LIVE", "autoLearn", "true");
        Connection connection = new com.zaldarex.jdbc.db2.Driver().connect(liveUrl, settings);
        try {
            connection.createStatement().executeQuery("SELECT * FROM EMP").close();
            connection.createStatement().executeQuery("SELECT * FROM DEPT").close();
            call(connection, "CALC", 2, "x");
            call(connection, "CALC", 3, "y");
        } finally {
            connection.close();
        }
        live = DriverManager.getConnection(liveUrl);
        try {
            TestDatabases.execute(live, "UPDATE EMP SET NAME = 'changed'", "DELETE FROM DEPT");
        } finally {
            live.close();
        }
    }

    private Properties settings(String... pairs) {
        Properties settings = new Properties();
        settings.setProperty("mode", "SIMULATE");
        settings.setProperty("simulationDBUri", simUrl);
        settings.setProperty("simulationDBSchema", "SIM");
        for (int i = 0; i < pairs.length; i += 2) {
            settings.setProperty(pairs[i], pairs[i + 1]);
        }
        return settings;
    }

    private Connection simulate(String... pairs) throws SQLException {
        return new com.zaldarex.jdbc.oracle.Driver().connect(liveUrl, settings(pairs));
    }

    private static String first(Connection connection, String sql) throws SQLException {
        ResultSet rs = connection.createStatement().executeQuery(sql);
        try {
            return rs.next() ? rs.getString(1) : null;
        } finally {
            DbHelper.closeResultSet(rs);
        }
    }

    /** Calls the procedure with A and B and returns B's OUT value. */
    private static String call(Connection connection, String procedure, int a, String b) throws SQLException {
        CallableStatement cs = connection.prepareCall("{call " + procedure + "(?, ?, ?)}");
        try {
            cs.setInt(1, a);
            cs.setString(2, b);
            cs.registerOutParameter(2, Types.VARCHAR);
            cs.registerOutParameter(3, Types.DECIMAL);
            cs.execute();
            return cs.getString(2);
        } finally {
            DbHelper.closeStatement(cs);
        }
    }

    @Test
    public void answersFromTheLearntDataAndLeavesTheRealDatabaseAlone() throws Exception {
        Connection connection = simulate();
        try {
            PreparedStatement ps = connection.prepareStatement("SELECT NAME FROM APP.EMP WHERE ID = ?");
            ResultSet rs = null;
            try {
                ps.setInt(1, 1);
                rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals("Ada", rs.getString(1));
            } finally {
                DbHelper.closeResultSet(rs);
                DbHelper.closeStatement(ps);
            }
            assertEquals("2", first(connection, "SELECT COUNT(*) FROM DEPT"));
            assertEquals(1, connection.createStatement().executeUpdate("UPDATE EMP SET NAME = 'sim' WHERE ID = 2"));
            assertEquals("sim", first(connection, "SELECT NAME FROM EMP WHERE ID = 2"));
            connection.createStatement().execute("CREATE TABLE NOTES (ID INT)");
            connection.createStatement().execute("INSERT INTO NOTES VALUES (1)");
            connection.createStatement().execute("CREATE TABLE\n\tAPP.MEMOS(ID INT)");
            connection.createStatement().execute("CREATE VIEW STAFF AS (SELECT ID FROM EMP) UNION (SELECT ID FROM DEPT)");
            assertEquals("4", first(connection, "SELECT COUNT(*) FROM STAFF"));
        } finally {
            connection.close();
        }
        Connection live = DriverManager.getConnection(liveUrl);
        try {
            Connection sim = DriverManager.getConnection(simUrl);
            try {
                assertEquals("changed", first(live, "SELECT NAME FROM EMP WHERE ID = 2"));
                assertEquals("0", first(live, "SELECT COUNT(*) FROM DEPT"));
                assertEquals("1", first(sim, "SELECT COUNT(*) FROM SIM.NOTES"));
                assertEquals("0", first(sim, "SELECT COUNT(*) FROM SIM.MEMOS"));
                assertFalse(live.getMetaData().getTables(null, null, "NOTES", null).next());
            } finally {
                sim.close();
            }
        } finally {
            live.close();
        }
    }

    @Test
    public void positionedUpdatesKeepTheirLiterals() throws Exception {
        Connection connection = simulate();
        try {
            connection.setAutoCommit(false);
            Statement query = connection.createStatement();
            ResultSet rs = query.executeQuery("SELECT NAME FROM EMP WHERE ID = 1 FOR UPDATE OF NAME");
            try {
                assertTrue(rs.next());
                assertEquals(1, connection.createStatement().executeUpdate("UPDATE EMP SET NAME = 'Zed' WHERE CURRENT OF " + rs.getCursorName()));
            } finally {
                DbHelper.closeResultSet(rs);
                DbHelper.closeStatement(query);
            }
            connection.setAutoCommit(true);
            assertEquals("Zed", first(connection, "SELECT NAME FROM EMP WHERE ID = 1"));
        } finally {
            connection.close();
        }
    }

    @Test
    public void runsBatchesAgainstTheSimulationSchema() throws Exception {
        Connection connection = simulate();
        try {
            Statement st = connection.createStatement();
            st.addBatch("INSERT INTO EMP VALUES (3, 'Cy', 10)");
            st.addBatch("UPDATE APP.EMP SET NAME = 'sim' WHERE ID = 1");
            assertArrayEquals(new int[] { 1, 1 }, st.executeBatch());
            PreparedStatement ps = connection.prepareStatement("INSERT INTO DEPT VALUES (?, ?)");
            for (int id = 30; id <= 40; id += 10) {
                ps.setInt(1, id);
                ps.setString(2, "d" + id);
                ps.addBatch();
            }
            assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());
            assertEquals(0, ps.executeBatch().length);
        } finally {
            connection.close();
        }
        Connection live = DriverManager.getConnection(liveUrl);
        try {
            Connection sim = DriverManager.getConnection(simUrl);
            try {
                assertEquals("sim", first(sim, "SELECT NAME FROM SIM.EMP WHERE ID = 1"));
                assertEquals("3", first(sim, "SELECT COUNT(*) FROM SIM.EMP"));
                assertEquals("4", first(sim, "SELECT COUNT(*) FROM SIM.DEPT"));
                assertEquals("2", first(live, "SELECT COUNT(*) FROM EMP"));
                assertEquals("0", first(live, "SELECT COUNT(*) FROM DEPT"));
            } finally {
                sim.close();
            }
        } finally {
            live.close();
        }
    }

    @Test
    public void answersATypedStatementFromTheSimulationSchema() throws Exception {
        Connection connection = simulate();
        try {
            Statement st = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = st.executeQuery("SELECT NAME FROM EMP ORDER BY ID");
            try {
                assertTrue(rs.last());
                assertEquals("Bob", rs.getString(1));
            } finally {
                DbHelper.closeResultSet(rs);
            }
        } finally {
            connection.close();
        }
    }

    @Test
    public void passesThroughWhatTheSimulationDatabaseDoesNotHold() throws Exception {
        SettingsDriverConfigurationAgent agent = SettingsDriverConfigurationAgent.getInstance();
        int routings = agent.getObservedRoutingCount();
        Connection connection = simulate("passthruEnabled", "true", "passthruTables", "true", "passthruDML", "true", "passthruProcedures", "true");
        try {
            assertEquals("1", first(connection, "SELECT COUNT(*) FROM AUDIT"));
            assertEquals("2", first(connection, "SELECT COUNT(*) FROM DEPT"));
            assertEquals(1, connection.createStatement().executeUpdate("INSERT INTO AUDIT VALUES (2)"));
            assertEquals("x2", call(connection, "CALC", 2, "x"));
            assertEquals("z7", call(connection, "CALC2", 7, "z"));
        } finally {
            connection.close();
        }
        assertEquals(routings + 3, agent.getObservedRoutingCount());
        Connection live = DriverManager.getConnection(liveUrl);
        try {
            assertEquals("2", first(live, "SELECT COUNT(*) FROM AUDIT"));
        } finally {
            live.close();
        }

        connection = simulate("passthruEnabled", "true", "emptyResultTables", "dept");
        try {
            assertEquals("0", first(connection, "SELECT COUNT(*) FROM DEPT"));
            assertEquals("2", first(connection, "SELECT COUNT(*) FROM EMP"));
        } finally {
            connection.close();
        }
        try {
            connection = simulate("passthruEnabled", "true", "passthruTables", "false");
            try {
                connection.createStatement().executeQuery("SELECT * FROM AUDIT");
                fail("not passed through");
            } finally {
                connection.close();
            }
        } catch (SQLException e) {
            assertEquals("42X05", e.getSQLState());
        }
    }

    @Test
    public void simulatesStoredProcedureCalls() throws Exception {
        Connection connection = simulate();
        CallableStatement cs = null;
        try {
            cs = connection.prepareCall("{call CALC(?, ?, ?)}");
            cs.setInt(1, 2);
            cs.setString(2, "x");
            cs.registerOutParameter(2, Types.VARCHAR);
            cs.registerOutParameter(3, Types.DECIMAL);
            assertTrue(cs.execute());
            ResultSet rs = cs.getResultSet();
            try {
                assertTrue(rs.next());
                assertEquals("one", rs.getString(2).trim());
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
                assertFalse(rs.next());
            } finally {
                DbHelper.closeResultSet(rs);
            }
            assertFalse(cs.getMoreResults());
            assertEquals("x2", cs.getString(2));
            assertEquals("x2", cs.getString("B"));
            assertEquals(new BigDecimal("4.00"), cs.getBigDecimal(3));
            assertFalse(cs.wasNull());

            CallableStatement literal = connection.prepareCall("{call CALC(3, ?, ?)}");
            try {
                literal.setString(1, "y");
                literal.registerOutParameter(1, Types.VARCHAR);
                literal.registerOutParameter(2, Types.DECIMAL);
                literal.execute();
                assertEquals("y3", literal.getString(1));
            } finally {
                DbHelper.closeStatement(literal);
            }

            cs.setInt(1, 5);
            try {
                cs.execute();
                fail("no learnt row");
            } catch (SQLException e) {
                assertTrue(e.getMessage().contains("could not be simulated"));
            }
        } finally {
            DbHelper.closeStatement(cs);
            connection.close();
        }
        connection = simulate("procErrorBehaviour", "2");
        cs = null;
        try {
            cs = connection.prepareCall("{call CALC(5, 'q', ?)}");
            cs.registerOutParameter(1, Types.DECIMAL);
            assertFalse(cs.execute());
        } finally {
            DbHelper.closeStatement(cs);
            connection.close();
        }
    }

    @Test
    public void cyclesThroughLearntRowsAndFallsBackToTheDefaultResponse() throws Exception {
        Connection sim = DriverManager.getConnection(simUrl);
        try {
            TestDatabases.execute(sim, "UPDATE SIM.COM_IBM_STPR_PARMS SET PARM_FLAGS = '' WHERE PARM_NAME = 'B'");
        } finally {
            sim.close();
        }
        Connection connection = simulate("procResponseBehaviour", "2");
        try {
            assertEquals("x2", call(connection, "CALC", 2, "new"));
            assertEquals("y3", call(connection, "CALC", 3, "new"));
            try {
                call(connection, "CALC", 2, "new");
                fail("every learnt row is used");
            } catch (SQLException e) {
                assertTrue(e.getMessage().contains("could not be simulated"));
            }
        } finally {
            connection.close();
        }
        sim = DriverManager.getConnection(simUrl);
        try {
            TestDatabases.execute(sim, "UPDATE SIM.COM_IBM_STPR_RESULT_CALC_3 SET MARKER = 0", "UPDATE SIM.COM_IBM_STPR SET PROC_FLAGS = 'DRS=2_'");
        } finally {
            sim.close();
        }
        connection = simulate();
        try {
            assertEquals("y3", call(connection, "CALC", 9, "x"));
        } finally {
            connection.close();
        }
    }
}
