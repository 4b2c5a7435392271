package com.talnoro.gotno.jdbc.fsm.handlers;

import com.zaldarex.jdbc.AbstractPooledConnection;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * The handler behind a connection handed out by the proxy's data sources. It reaches the real
 * database through the data source bound to the live JNDI name or built from the data source class
 * (or the pooled connection's own XA connection), and the simulation database through the data
 * source bound to the simulation JNDI name, or directly by its URL when there is none.
 */
public class DataSourceConnectionHandler extends ConnectionHandler {

    protected final AbstractPooledConnection virtualConnection;
    protected final String username;
    protected final String password;
    protected final boolean hasUserAndPassword;
    private final String realJNDIName;

    /**
     * @param virtualConnection the pooled connection this handler's connection belongs to
     * @param realJNDIName the JNDI name of the real database's data source, or null
     * @param realDatabaseURL the real database's URL, or null
     */
    public DataSourceConnectionHandler(AbstractPooledConnection virtualConnection, String username, String password,
            String realJNDIName, String realDatabaseURL) throws SQLException {
        // Without a URL the JNDI name identifies the real database.
        super(null, realDatabaseURL != null ? realDatabaseURL : realJNDIName, virtualConnection.getDriverSettings());
        this.virtualConnection = virtualConnection;
        this.username = username;
        this.password = password;
        this.hasUserAndPassword = username != null;
        this.realJNDIName = realJNDIName;
    }

    @Override
    protected Connection openRealConnection() throws SQLException {
        Connection physical = virtualConnection.getPhysicalConnection();
        return physical != null ? physical : connectToRealDatabase();
    }

    /**
     * Through the data source bound to the live JNDI name or, without one, an instance of the data
     * source class with its bean properties.
     */
    @Override
    protected Connection connectToRealDatabase() throws SQLException {
        DataSource ds;
        if (realJNDIName == null && virtualConnection.getDriverSettings().getProperty("dataSourceClass") != null) {
            try {
                ds = (DataSource) virtualConnection.createDataSource();
            } catch (Exception e) {
                throw new SQLException("Unable to build the real data source: " + e.getMessage(), e);
            }
        } else {
            ds = (DataSource) lookup(realJNDIName);
        }
        return hasUserAndPassword ? ds.getConnection(username, password) : ds.getConnection();
    }

    @Override
    protected Connection connectToVirtualDatabase() throws SQLException {
        if (forceDirectConnectionForVirtualDB()) {
            return super.connectToVirtualDatabase();
        }
        try {
            return getDataSource().getConnection();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException("Unable to create a connection to the simulation database", e);
        }
    }

    /**
     * The simulation database's data source.
     */
    protected DataSource getDataSource() throws Exception {
        return (DataSource) lookup(virtualConnection.getSimulationJNDIName());
    }

    /**
     * Whether the simulation database is reached by its URL rather than through getDataSource.
     */
    protected boolean forceDirectConnectionForVirtualDB() {
        return virtualConnection.getSimulationJNDIName() == null;
    }

    /**
     * Hands the application's first close on to the pooled connection's listeners.
     */
    @Override
    public void close() throws SQLException {
        if (!isClosed()) {
            super.close();
            virtualConnection.connectionClosed(null);
        }
    }

    private static Object lookup(String name) throws SQLException {
        if (name == null) {
            throw new SQLException("No JNDI name is configured for the database");
        }
        try {
            return new InitialContext().lookup(name);
        } catch (Exception e) {
            throw new SQLException("Unable to look up " + name + ": " + e.getMessage(), e);
        }
    }
}
