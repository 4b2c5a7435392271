package com.zaldarex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.transaction.xa.XAResource;

/**
 * An XA connection of the proxy's XA data sources. Its XA resource, and the real side of the
 * connections it hands out, belong to the real database's own XA connection, from the XA data
 * source bound to the live JNDI name or else built from the data source class and its bean
 * properties. The credentials may be set after construction: the real XA connection is opened on
 * first use.
 */
public abstract class AbstractXAConnection extends AbstractPooledConnection implements javax.sql.XAConnection {

    private javax.sql.XAConnection realXAConnection;

    protected AbstractXAConnection(String liveDatabaseURL, String simulationDatabaseURL, String liveJNDIName,
            String simulationJNDIName, Properties driverSettings) {
        super(liveDatabaseURL, simulationDatabaseURL, liveJNDIName, simulationJNDIName, driverSettings);
    }

    protected synchronized javax.sql.XAConnection getRealXAConnection() throws SQLException {
        if (realXAConnection == null) {
            javax.sql.XADataSource dataSource;
            try {
                dataSource = (javax.sql.XADataSource) (liveJNDIName != null ? new InitialContext().lookup(liveJNDIName) : createDataSource());
            } catch (Exception e) {
                throw new SQLException("Unable to build the real XA data source: " + e.getMessage(), e);
            }
            realXAConnection = username != null ? dataSource.getXAConnection(username, password) : dataSource.getXAConnection();
        }
        return realXAConnection;
    }

    @Override
    public Connection getPhysicalConnection() throws SQLException {
        return getRealXAConnection().getConnection();
    }

    @Override
    public XAResource getXAResource() throws SQLException {
        return getRealXAConnection().getXAResource();
    }

    @Override
    public synchronized void close() throws SQLException {
        if (realXAConnection != null) {
            realXAConnection.close();
            realXAConnection = null;
        }
    }
}
