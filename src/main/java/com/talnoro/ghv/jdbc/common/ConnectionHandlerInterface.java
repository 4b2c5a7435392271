package com.talnoro.ghv.jdbc.common;

import com.zaldarex.vie.comms.logger.Logger;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * What the parsers, copy tasks and replay need from the driver's connection handler.
 */
public interface ConnectionHandlerInterface {

    public Mode getMode();

    /**
     * True on the thread that runs learn actions, which uses the stored default schemas.
     */
    public boolean isLearnActionThread();

    public String getVirtualDefaultSchema();

    public String getRealDefaultSchema();

    /**
     * The schema that holds the simulation data.
     */
    public String getVirtualDBSchema() throws SQLException;

    public Connection getRealConnection() throws SQLException;

    /**
     * The shared connection to the simulation database.
     */
    public Connection getVirtualConnection() throws SQLException;

    /**
     * The real database's JDBC URL.
     */
    public String getConnectionURL();

    /**
     * The most rows a learning copy takes from one query; 0 or less means no limit.
     */
    public int getMaxRowCount();

    public void emitNotification(Logger.LogEvent.Level level, String message);

    public void emitNotification(Logger.LogEvent.Level level, String message, Throwable thrown);

    /**
     * @param context the SQL the notification is about, or null
     */
    public void emitNotification(Logger.LogEvent.Level level, String message, Throwable thrown, String context);
}
