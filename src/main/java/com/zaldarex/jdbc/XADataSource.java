/*
 * Builds XA connections by loading the connection class by name and passing it the live and
 * simulation URLs, JNDI names and driver settings inherited from the pool data source. The
 * constructor is looked up once and cached in a static field that every instance and subclass
 * shares. The user-and-password variant builds the same connection and then sets the credentials
 * on it.
 */
package com.zaldarex.jdbc;

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.Properties;

public class XADataSource extends ConnectionPoolDataSource implements javax.sql.XADataSource {

    private final static Logger log = LoggerFactory.getLogger(XADataSource.class.getName());
    /**
     * Null until the first getXAConnection call. After that it is reused by all instances.
     */
    private static Constructor<?> constructor;

    @Override
    public javax.sql.XAConnection getXAConnection() throws SQLException {
        log.log(Level.DEBUG, "Building XA connection");
        checkConfiguration();
        AbstractXAConnection connection = null;
        try {
            if (constructor == null) {
                Class<?> connectionType = getClass().getClassLoader().loadClass("com.zaldarex.jdbc.XAConnection");
                constructor = connectionType.getConstructor(String.class, String.class, String.class, String.class, Properties.class);
            }
            connection = (AbstractXAConnection) constructor.newInstance(liveDatabaseURL, simulationDatabaseURL, liveJNDIName, simulationJNDIName, driverSettings);
        } catch (Exception ex) {
            // Any failure becomes an SQLException with the original as its cause. This covers a
            // missing class, a missing matching constructor or an exception from the constructor.
            SQLException sqlException = new SQLException(ex.getMessage());
            sqlException.initCause(ex);
            throw sqlException;
        }
        log.log(Level.DEBUG, "Built connection %s", connection);
        return connection;
    }

    @Override
    public javax.sql.XAConnection getXAConnection(String user, String password) throws SQLException {
        log.log(Level.DEBUG, "Building XA connection for user %s", user);
        // Configuration checks and construction happen in the no-argument method. Credentials are
        // applied only after the connection exists.
        AbstractXAConnection connection = (AbstractXAConnection) getXAConnection();
        connection.setUsernameAndPassword(user, password);
        log.log(Level.DEBUG, "Built connection %s", connection);
        return connection;
    }

    /**
     * Also uses the given URL as the live database URL when none has been set yet.
     */
    @Override
    public synchronized void setURL(String urlString) {
        super.setURL(urlString);
        // Only fills an unset live URL, so a live URL set earlier is kept.
        if(liveDatabaseURL==null){
            liveDatabaseURL = urlString;
        }
    }

}
