package com.zaldarex.jdbc;

import com.talnoro.gotno.jdbc.fsm.handlers.ConnectionHandler;
import com.talnoro.gotno.jdbc.fsm.handlers.DataSourceConnectionHandler;
import com.talnoro.gotno.jdbc.fsm.handlers.PropertyBasedDataSourceConnectionHandler;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A pooled connection of the proxy's data sources. Each getConnection hands out a proxied
 * connection: its real side comes from the data source class's bean properties when
 * virtualDBProperties is set (PropertyBasedDataSourceConnectionHandler), else from the live JNDI
 * name or, without one, the data source class (DataSourceConnectionHandler).
 */
public abstract class AbstractPooledConnection implements PooledConnection {

    protected final String liveDatabaseURL;
    protected final String simulationDatabaseURL;
    protected final String liveJNDIName;
    protected final String simulationJNDIName;
    protected final Properties driverSettings;
    protected String username;
    protected String password;

    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();

    protected AbstractPooledConnection(String liveDatabaseURL, String simulationDatabaseURL, String liveJNDIName,
            String simulationJNDIName, Properties driverSettings) {
        this.liveDatabaseURL = liveDatabaseURL;
        this.simulationDatabaseURL = simulationDatabaseURL;
        this.liveJNDIName = liveJNDIName;
        this.simulationJNDIName = simulationJNDIName;
        this.driverSettings = driverSettings;
    }

    /**
     * Credentials for the real database, used when it is connected.
     */
    public void setUsernameAndPassword(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * The driver's settings, the simulation database URL among them when it is given.
     */
    public Properties getDriverSettings() {
        Properties settings = new Properties();
        settings.putAll(driverSettings);
        if (simulationDatabaseURL != null && settings.getProperty("simulationDBUri") == null) {
            settings.setProperty("simulationDBUri", simulationDatabaseURL);
        }
        return settings;
    }

    public String getSimulationJNDIName() {
        return simulationJNDIName;
    }

    /**
     * The connection the real side must use (an XA connection's own), or null to let the handler
     * connect.
     */
    public Connection getPhysicalConnection() throws SQLException {
        return null;
    }

    /**
     * An instance of the dataSourceClass setting, each bean property that the settings name set
     * from its text.
     */
    public Object createDataSource() throws Exception {
        Object dataSource = Class.forName(driverSettings.getProperty("dataSourceClass")).getDeclaredConstructor().newInstance();
        BeanInfo info = Introspector.getBeanInfo(dataSource.getClass());
        for (PropertyDescriptor property : info.getPropertyDescriptors()) {
            String value = driverSettings.getProperty(property.getName());
            if (value == null || property.getWriteMethod() == null) {
                continue;
            }
            Class<?> type = property.getPropertyType();
            Object converted = type == int.class || type == Integer.class ? Integer.valueOf(value)
                    : type == boolean.class || type == Boolean.class ? Boolean.valueOf(value) : value;
            property.getWriteMethod().invoke(dataSource, converted);
        }
        return dataSource;
    }

    @Override
    public Connection getConnection() throws SQLException {
        ConnectionHandler handler = driverSettings.getProperty("virtualDBProperties") != null
                ? new PropertyBasedDataSourceConnectionHandler(this, username, password, getDriverSettings(), liveDatabaseURL)
                : new DataSourceConnectionHandler(this, username, password, liveJNDIName, liveDatabaseURL);
        return handler.open();
    }

    /**
     * Tells the listeners that the application closed a connection handed out here.
     */
    public void connectionClosed(Connection connection) {
        ConnectionEvent event = new ConnectionEvent(this);
        for (ConnectionEventListener listener : listeners) {
            listener.connectionClosed(event);
        }
    }

    @Override
    public void close() throws SQLException {
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (liveJNDIName != null ? liveJNDIName : liveDatabaseURL) + "]";
    }
}
