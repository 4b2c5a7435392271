/*
 * Checks the wrapping drivers in live mode, where statements pass through a proxy connection to
 * the real Derby database. When recordingURL is set, each statement is posted to a local
 * RecordingEndpoint, and the tests search the text it received. One test reads counters on the
 * shared SettingsDriverConfigurationAgent instance before acting and checks only their increase
 * afterwards. Other tests cover URL acceptance, batching with autoLearn, HTTPRecorder activity ids
 * and an endpoint that is not listening.
 */
package com.zaldarex.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talnoro.ghv.jdbc.common.DbHelper;
import com.talnoro.ghv.jdbc.common.TestDatabases;
import com.zaldarex.jdbc.config.SettingsDriverConfigurationAgent;
import com.zaldarex.jdbc.config.rest.HTTPRecorder;
import com.zaldarex.vie.comms.proxy.Proxy.JDBCRecordedEvent;
import com.zaldarex.vie.comms.recording.RecordingEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

public class LiveModeTest {

    /**
     * Every connection from a wrapping driver must be a java.lang.reflect.Proxy, and the check
     * runs here so that each test gets it.
     */
    private static Connection connect(java.sql.Driver driver, String url, Properties settings) throws Exception {
        Connection connection = driver.connect(url, settings);
        assertTrue(java.lang.reflect.Proxy.isProxyClass(connection.getClass()));
        return connection;
    }

    private static int count(Connection connection, String table) throws Exception {
        ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
        try {
            rs.next();
            return rs.getInt(1);
        } finally {
            DbHelper.closeResultSet(rs);
        }
    }

    @Test
    public void eachVendorDriverReachesTheRealDatabase() throws Exception {
        // The same script runs through each of the four vendor drivers, each on its own URL from
        // newUrl.
        java.sql.Driver[] drivers = { new com.zaldarex.jdbc.db2.Driver(), new com.zaldarex.jdbc.informix.Driver(),
                new com.zaldarex.jdbc.microsoft.Driver(), new com.zaldarex.jdbc.oracle.Driver() };
        for (java.sql.Driver driver : drivers) {
            String url = TestDatabases.newUrl("live");
            Connection connection = connect(driver, url, new Properties());
            try {
                Statement st = connection.createStatement();
                try {
                    st.execute("CREATE TABLE EMP (ID INT PRIMARY KEY, NAME VARCHAR(20))");
                    // With auto-commit still on, row 1 is committed at once.
                    assertEquals(1, st.executeUpdate("INSERT INTO EMP VALUES (1, 'one')"));
                } finally {
                    DbHelper.closeStatement(st);
                }
                // Row 2 is committed and row 3 rolled back, so the real table should end with 2
                // rows.
                connection.setAutoCommit(false);
                PreparedStatement ps = connection.prepareStatement("INSERT INTO EMP VALUES (?, ?)");
                try {
                    ps.setInt(1, 2);
                    ps.setString(2, "two");
                    ps.executeUpdate();
                    connection.commit();
                    ps.setInt(1, 3);
                    ps.setString(2, "three");
                    ps.executeUpdate();
                    connection.rollback();
                } finally {
                    DbHelper.closeStatement(ps);
                }
                ps = connection.prepareStatement("SELECT NAME FROM EMP WHERE ID = ?");
                try {
                    ps.setInt(1, 2);
                    ResultSet rs = ps.executeQuery();
                    try {
                        assertTrue(rs.next());
                        assertEquals("two", rs.getString(1));
                    } finally {
                        DbHelper.closeResultSet(rs);
                    }
                    // The statement must hand back a connection equal to the proxy the test holds.
                    assertEquals(connection, ps.getConnection());
                } finally {
                    DbHelper.closeStatement(ps);
                }
                // The metadata URL need only be a prefix of the URL passed in, so extra text at
                // the end of url is allowed.
                assertTrue(url.startsWith(connection.getMetaData().getURL()));
                connection.commit();
                // close must mark the proxy closed, and the second close in finally must then not
                // fail.
                connection.close();
                assertTrue(connection.isClosed());
            } finally {
                connection.close();
            }
            // A direct connection to the same URL sees the committed rows 1 and 2 but not the
            // rolled-back row 3.
            Connection real = DriverManager.getConnection(url);
            try {
                assertEquals(2, count(real, "EMP"));
            } finally {
                real.close();
            }
        }
    }

    @Test
    public void refusesAUrlNoOtherDriverAccepts() throws Exception {
        java.sql.Driver driver = new com.zaldarex.jdbc.oracle.Driver();
        // For a URL that no driver accepts, acceptsURL is false and connect returns null, as the
        // JDBC Driver contract requires for URLs a driver does not handle; a Derby URL is
        // accepted.
        assertFalse(driver.acceptsURL("jdbc:nothing:here"));
        assertNull(driver.connect("jdbc:nothing:here", new Properties()));
        assertTrue(driver.acceptsURL("jdbc:derby:memory:any"));
    }

    @Test
    public void recordsEachStatementAtTheRecordingEndpoint() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 lets the endpoint take a free port, read back through getPort. The received text
        // goes into the byte buffer with autoflush on.
        RecordingEndpoint endpoint = new RecordingEndpoint(0, new PrintStream(received, true));
        endpoint.start();
        // The agent is a shared instance, so its counters are read first and only their increase
        // is checked at the end.
        SettingsDriverConfigurationAgent agent = SettingsDriverConfigurationAgent.getInstance();
        int recordings = agent.getObservedRecordingCount();
        int prepares = agent.getInvocationCount("prepareStatement");
        String url = TestDatabases.newUrl("recorded");
        try {
            Properties settings = new Properties();
            settings.setProperty("recordingURL", "http://localhost:" + endpoint.getPort() + "/record");
            settings.setProperty("activityId", "activity-1");
            Connection connection = connect(new com.zaldarex.jdbc.db2.Driver(), url, settings);
            try {
                connection.createStatement().execute("CREATE TABLE EMP (ID INT, PHOTO VARCHAR(10) FOR BIT DATA)");
                PreparedStatement ps = connection.prepareStatement("INSERT INTO EMP VALUES (?, ?)");
                try {
                    ps.setInt(1, 7);
                    // The bytes 10 and -1 are expected in the recording as hex, 0A and FF, giving
                    // 0AFF.
                    ps.setBytes(2, new byte[] { 10, -1 });
                    ps.execute();
                } finally {
                    DbHelper.closeStatement(ps);
                }
            } finally {
                connection.close();
            }
        } finally {
            // Stopping in finally frees the port even on failure, and the output is read only
            // after the endpoint has stopped.
            endpoint.stop();
        }

        String output = received.toString();
        // Each event line has the form url | SQL | [parameters], and the header carries the
        // activity id in brackets.
        assertTrue(output, output.contains("X-GH-Source: JDBC Proxy, X-GH-ActivityID: [activity-1]"));
        assertTrue(output, output.contains(url + " | CREATE TABLE EMP (ID INT, PHOTO VARCHAR(10) FOR BIT DATA) | []"));
        assertTrue(output, output.contains(url + " | INSERT INTO EMP VALUES (?, ?) | [7, 0AFF]"));
        // Two statements ran, so there are two recordings, and only one of them went through
        // prepareStatement.
        assertEquals(recordings + 2, agent.getObservedRecordingCount());
        assertEquals(prepares + 1, agent.getInvocationCount("prepareStatement"));
        // The observed resources must include a JSON-LD object that names the connection URL under
        // jdbc:url.
        assertTrue(agent.getObservedResources().contains("{\"@context\":{\"jdbc\":\"http://jazz.net/ns/qm/rtcp/intercept/jdbc#\"},\"jdbc:url\":\"" + url + "\"}"));
    }

    @Test
    public void sendsEveryActivityIdOfTheRecorder() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        RecordingEndpoint endpoint = new RecordingEndpoint(0, new PrintStream(received, true));
        endpoint.start();
        try {
            // The recorder is used without a driver. Both ids added to its list must appear in
            // what the endpoint receives, even with an empty event list.
            HTTPRecorder recorder = new HTTPRecorder("http://localhost:" + endpoint.getPort() + "/record");
            recorder.getActivityIds().add("first");
            recorder.getActivityIds().add("second");
            recorder.fireNotification(Collections.<JDBCRecordedEvent>emptyList());
        } finally {
            endpoint.stop();
        }
        String output = received.toString();
        assertTrue(output, output.contains("first") && output.contains("second"));
    }

    @Test
    public void recordsAndLearnsEachBatchedStatement() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        RecordingEndpoint endpoint = new RecordingEndpoint(0, new PrintStream(received, true));
        endpoint.start();
        String url = TestDatabases.newUrl("batch");
        String simUrl = TestDatabases.newUrl("batchSim");
        Connection real = DriverManager.getConnection(url);
        try {
            // EMP is created directly on the live database before the wrapping driver connects.
            real.createStatement().execute("CREATE TABLE EMP (ID INT, NAME VARCHAR(20))");
        } finally {
            real.close();
        }
        try {
            Properties settings = new Properties();
            settings.setProperty("recordingURL", "http://localhost:" + endpoint.getPort() + "/record");
            settings.setProperty("autoLearn", "true");
            settings.setProperty("simulationDBUri", simUrl);
            Connection connection = connect(new com.zaldarex.jdbc.db2.Driver(), url, settings);
            try {
                Statement st = connection.createStatement();
                st.addBatch("INSERT INTO EMP VALUES (1, 'one')");
                st.addBatch("INSERT INTO EMP VALUES (2, 'two')");
                // Each batched statement counts one row, and each is expected as its own recorded
                // event.
                assertArrayEquals(new int[] { 1, 1 }, st.executeBatch());
                PreparedStatement ps = connection.prepareStatement("INSERT INTO EMP VALUES (?, ?)");
                for (int id = 3; id <= 4; id++) {
                    ps.setInt(1, id);
                    ps.setString(2, "n" + id);
                    // Each addBatch keeps the parameters set just before it, so the recording
                    // shows [3, n3] and [4, n4] as separate events.
                    ps.addBatch();
                }
                assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());
            } finally {
                connection.close();
            }
        } finally {
            endpoint.stop();
        }
        String output = received.toString();
        for (String event : new String[] { "INSERT INTO EMP VALUES (1, 'one') | []", "INSERT INTO EMP VALUES (2, 'two') | []",
                "INSERT INTO EMP VALUES (?, ?) | [3, n3]", "INSERT INTO EMP VALUES (?, ?) | [4, n4]" }) {
            assertTrue(output, output.contains(url + " | " + event));
        }
        real = DriverManager.getConnection(url);
        try {
            Connection sim = DriverManager.getConnection(simUrl);
            try {
                assertEquals(4, count(real, "EMP"));
                // With autoLearn on, the simulation database must hold an APP.EMP table but none
                // of the four inserted rows, which go only to the live database.
                assertEquals(0, count(sim, "APP.EMP"));
            } finally {
                sim.close();
            }
        } finally {
            real.close();
        }
    }

    @Test
    public void anEndpointThatIsDownDoesNotBreakTheStatement() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket yields a port number with nothing listening
        // on it.
        ServerSocket socket = new ServerSocket(0);
        try {
            closedPort = socket.getLocalPort();
        } finally {
            socket.close();
        }
        Properties settings = new Properties();
        settings.setProperty("recordingURL", "http://localhost:" + closedPort + "/");
        Connection connection = connect(new com.zaldarex.jdbc.microsoft.Driver(), TestDatabases.newUrl("down"), settings);
        try {
            connection.createStatement().execute("CREATE TABLE T (ID INT)");
            // The insert must still report one row even though no recording can be delivered.
            assertEquals(1, connection.createStatement().executeUpdate("INSERT INTO T VALUES (1)"));
        } finally {
            connection.close();
        }
    }
}
