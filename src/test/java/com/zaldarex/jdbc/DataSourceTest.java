/*
 * Checks the XADataSource in this package as a source of XA, pooled and plain connections to a
 * real Derby database. Connections are built either from a named data source class plus driver
 * settings or from a JNDI name. Each test then checks what reaches the real database: committed
 * and rolled-back XA branches, the user name, the URL and close events. count reads results
 * through a direct DriverManager connection, around the wrapper. The last test also checks
 * learning into a simulation database set through virtualDBProperties or simulationDBUri.
 */
package com.zaldarex.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnoro.ghv.jdbc.common.DbHelper;
import com.talnoro.ghv.jdbc.common.TestDatabases;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.derby.jdbc.EmbeddedXADataSource;
import org.junit.Test;

public class DataSourceTest {

    /**
     * Builds an Xid whose global id is the single byte id and whose format and branch are fixed at
     * 1. So xid(1) and xid(2) name different branches, while repeated xid(id) calls carry the same
     * bytes.
     */
    private static Xid xid(final int id) {
        return new Xid() {
            @Override
            public int getFormatId() {
                return 1;
            }

            @Override
            public byte[] getGlobalTransactionId() {
                return new byte[] { (byte) id };
            }

            @Override
            public byte[] getBranchQualifier() {
                return new byte[] { 1 };
            }
        };
    }

    /** A data source over a new in-memory Derby database, built by the data source class. */
    private static XADataSource derbyDataSource(String databaseName, Properties extra) {
        // databaseName and createDatabase are bean settings for the Derby data source class, so it
        // creates the in-memory database that the URL also names. Entries in extra are added last
        // and override these.
        XADataSource ds = new XADataSource();
        ds.setDataSourceClass("org.apache.derby.jdbc.EmbeddedXADataSource");
        ds.setURL("jdbc:derby:memory:" + databaseName);
        Properties settings = new Properties();
        settings.setProperty("databaseName", "memory:" + databaseName);
        settings.setProperty("createDatabase", "create");
        settings.putAll(extra);
        ds.setDriverSettings(settings);
        return ds;
    }

    /**
     * Connects straight through DriverManager, outside the wrapper. table is pasted after FROM, so
     * it may carry a WHERE clause, as in T WHERE ID = 2.
     */
    private static int count(String url, String table) throws SQLException {
        Connection real = DriverManager.getConnection(url);
        ResultSet rs = null;
        try {
            rs = real.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
            rs.next();
            return rs.getInt(1);
        } finally {
            DbHelper.closeResultSet(rs);
            real.close();
        }
    }

    @Test
    public void xaConnectionTakesPartInAnXaTransactionOnTheRealDatabase() throws Exception {
        javax.sql.XAConnection xa = derbyDataSource("xaLive", new Properties()).getXAConnection();
        Connection connection = xa.getConnection();
        // The connection handed out is a dynamic proxy, not the Derby connection itself.
        assertTrue(java.lang.reflect.Proxy.isProxyClass(connection.getClass()));
        // T is created before any branch starts, so it exists outside both XA transactions.
        connection.createStatement().execute("CREATE TABLE T (ID INT)");

        XAResource resource = xa.getXAResource();
        for (int id = 1; id <= 2; id++) {
            resource.start(xid(id), XAResource.TMNOFLAGS);
            connection.createStatement().executeUpdate("INSERT INTO T VALUES (" + id + ")");
            resource.end(xid(id), XAResource.TMSUCCESS);
            assertEquals(XAResource.XA_OK, resource.prepare(xid(id)));
            // Both branches prepare with XA_OK, then branch 1 is rolled back and branch 2
            // committed, so the real table must hold only the row with ID 2.
            if (id == 1) {
                resource.rollback(xid(id));
            } else {
                resource.commit(xid(id), false);
            }
        }
        assertEquals(1, count("jdbc:derby:memory:xaLive", "T WHERE ID = 2"));
        assertEquals(1, count("jdbc:derby:memory:xaLive", "T"));

        connection.close();
        xa.close();
    }

    @Test
    public void credentialsReachTheRealDatabase() throws Exception {
        // The user name passed to getXAConnection must appear as the real connection's user.
        javax.sql.XAConnection xa = derbyDataSource("xaUser", new Properties()).getXAConnection("BOB", "secret");
        Connection connection = xa.getConnection();
        try {
            assertEquals("BOB", connection.getMetaData().getUserName());
        } finally {
            connection.close();
        }
        xa.close();
    }

    @Test
    public void pooledConnectionsReachTheRealDatabaseThroughTheDataSourceClass() throws Exception {
        XADataSource ds = derbyDataSource("pooledLive", new Properties());
        // Switching to a non-XA Derby data source class must still serve pooled connections.
        ds.setDataSourceClass("org.apache.derby.jdbc.EmbeddedDataSource");
        PooledConnection pooled = ds.getPooledConnection();
        final List<ConnectionEvent> closed = new ArrayList<ConnectionEvent>();
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            @Override
            public void connectionClosed(ConnectionEvent event) {
                closed.add(event);
            }

            @Override
            public void connectionErrorOccurred(ConnectionEvent event) {
            }
        });
        Connection connection = pooled.getConnection();
        assertEquals("jdbc:derby:memory:pooledLive", connection.getMetaData().getURL());
        connection.close();
        // Closing twice must fire the listener only once.
        connection.close();
        assertEquals(1, closed.size());
    }

    @Test
    public void aDataSourceWithoutUrlOrJndiNameIsRefused() {
        try {
            // Neither a URL nor a JNDI name is set, so getXAConnection must throw, with a message
            // that mentions no live database.
            new com.zaldarex.jdbc.db2.XADataSource().getXAConnection();
            fail("no live database named");
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("no live database"));
        }
    }

    @Test
    public void jndiNamesReachBothDatabases() throws Exception {
        // Points JNDI at an in-memory naming context so the Derby data source bound below can be
        // found under jdbc/live.
        System.setProperty("java.naming.factory.initial", "com.zaldarex.vie.naming.InMemoryContextFactory");
        EmbeddedXADataSource live = new EmbeddedXADataSource();
        live.setDatabaseName("memory:jndiLive");
        live.setCreateDatabase("create");
        new InitialContext().rebind("jdbc/live", live);

        // No URL is set; only the live JNDI name tells the data source where the real database is.
        XADataSource ds = new XADataSource();
        ds.setLiveJNDIName("jdbc/live");
        javax.sql.XAConnection xa = ds.getXAConnection();
        Connection connection = xa.getConnection();
        try {
            assertEquals("jdbc:derby:memory:jndiLive", connection.getMetaData().getURL());
        } finally {
            connection.close();
        }
        xa.close();
    }

    @Test
    public void propertyBasedDataSourcesReachBothDatabasesThroughBeanProperties() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("dataSourceClass", "org.apache.derby.jdbc.EmbeddedDataSource");
        settings.setProperty("databaseName", "memory:beanLive");
        settings.setProperty("createDatabase", "create");
        settings.setProperty("loginTimeout", "5");
        // virtualDBProperties lists key=value pairs separated by |, here the Derby bean settings
        // for the simulation database beanSim.
        settings.setProperty("virtualDBProperties", "databaseName=memory:beanSim|createDatabase=create");
        settings.setProperty("autoLearn", "true");
        settings.setProperty("simulationDBSchema", "SIM");
        XADataSource ds = new XADataSource();
        ds.setURL("jdbc:derby:memory:beanLive");
        ds.setDriverSettings(settings);

        Connection connection = ds.getPooledConnection().getConnection();
        try {
            assertEquals("jdbc:derby:memory:beanLive", connection.getMetaData().getURL());
            connection.createStatement().execute("CREATE TABLE T (ID INT)");
            connection.createStatement().execute("INSERT INTO T VALUES (1)");
            // The result set is closed without reading a row, yet the learned row must still reach
            // SIM.T in beanSim.
            connection.createStatement().executeQuery("SELECT * FROM T").close();
        } finally {
            connection.close();
        }
        assertEquals(1, count("jdbc:derby:memory:beanSim", "SIM.T"));

        String directSim = TestDatabases.newUrl("directSim");
        // The same settings object is changed and set again, so with virt.direct=true and a
        // simulationDBUri, learning must go to directSim instead. T already holds one row in
        // beanLive from the first part.
        settings.setProperty("virtualDBProperties", "virt.direct=true");
        settings.setProperty("simulationDBUri", directSim);
        ds.setDriverSettings(settings);
        connection = ds.getPooledConnection().getConnection();
        try {
            connection.createStatement().executeQuery("SELECT * FROM T").close();
        } finally {
            connection.close();
        }
        assertEquals(1, count(directSim, "SIM.T"));
    }
}
