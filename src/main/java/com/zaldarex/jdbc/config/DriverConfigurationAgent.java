package com.zaldarex.jdbc.config;

import com.talnoro.ghv.jdbc.common.JDBCReport;
import com.zaldarex.vie.comms.logger.Logger;
import com.zaldarex.vie.comms.proxy.Proxy;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * Manages the configuration, notifications and ingress of data for the VIE IL WebSocket endpoint.
 */
public interface DriverConfigurationAgent {

   /**
    * Fetch the driver configurations from the VIE IL. This method blocks until
    * it has either successfully got a response and decoded it or it fails to get
    * the configs due to relatively permanent error (i.e. not IO error).
    */
    public void bootstrap() throws SQLException;

    /**
     * When the driver shutdown, clean up any resources we may have open including the VIE IL connection.
     */
    public void stop();

    /**
     * Add a notification listener for the specific configuration id.
     *
     * @param configId ID of the driver configuration.
     * @param listener The listener object.
     */
    public void addListener(String configId, DriverConfigurationListener listener);

    /**
     * Remove a notification listener.
     *
     * @param configId ID of the driver configuration.
     * @param listener The listener object.
     */
    public void removeListener(String configId, DriverConfigurationListener listener);

    /**
     * Send notification events for a driver configuration ID.
     * @param configId ID of the driver configuration.
     * @param events   The recorded events to send.
     */
    public void sendNotification(String configId, List<Proxy.JDBCRecordedEvent.Builder> events);

    /**
     * Send a log event and optionally report to the VIE IL.
     *
     * @param inCategory log category string.
     * @param inLevel    log level
     * @param inMessage  log message
     * @param inThrown   an optional throwable object.
     * @param context    optionally, more details context information.
     * @param report     report this to VIE IL?
     */
    public void log(String inCategory, Logger.LogEvent.Level inLevel, String inMessage, Throwable inThrown, String context, JDBCReport report);

    /**
     * Observation counters and hooks. Each call records one event and returns nothing, so a caller
     * cannot tell whether anything was recorded.
     */
    public void addInvocation(String type);
    public void incrementObservedRequestCount();
    public void incrementObservedRecordingCount();
    public void incrementObservedRoutingCount();
    
    /**
     * Records a resource the driver has seen, given as a string.
     */
    public void addObservedResource(String resource);
    
    /**
     * Include and exclude collections used by the agent. Whether callers get live collections or
     * copies is left to the implementation.
     */
    public Collection<String> getIncludes();
    
    public Collection<String> getExcludes();
}
