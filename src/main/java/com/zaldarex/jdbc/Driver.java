package com.zaldarex.jdbc;

import com.talnoro.gotno.jdbc.fsm.handlers.ConnectionHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The proxy driver. It accepts the live database's own URL and reaches the real database through
 * that database's registered driver; its settings come with the connection properties. The vendor
 * subclasses only give each vendor a class to load.
 */
public class Driver implements java.sql.Driver {

    static {
        try {
            // The real drivers that DriverManager loads as services come first, so that looking
            // up a driver for a URL finds the real one rather than this proxy.
            DriverManager.getDrivers();
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * A registered driver, other than this one, that accepts the URL; null if there is none.
     */
    public static java.sql.Driver findRealDriver(String url) throws SQLException {
        for (Enumeration<java.sql.Driver> drivers = DriverManager.getDrivers(); drivers.hasMoreElements();) {
            java.sql.Driver driver = drivers.nextElement();
            if (!(driver instanceof Driver) && driver.acceptsURL(url)) {
                return driver;
            }
        }
        return null;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        java.sql.Driver realDriver = findRealDriver(url);
        if (realDriver == null) {
            return null;
        }
        Properties settings = new Properties();
        if (info != null) {
            settings.putAll(info);
        }
        return new ConnectionHandler(realDriver, url, settings).open();
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return findRealDriver(url) != null;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        java.sql.Driver realDriver = findRealDriver(url);
        return realDriver == null ? new DriverPropertyInfo[0] : realDriver.getPropertyInfo(url, info);
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("com.zaldarex.jdbc");
    }
}
