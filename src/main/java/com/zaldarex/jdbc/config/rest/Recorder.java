/*
 * Delivers batches of recorded JDBC events to a recording URL, tagged with a set of activity IDs.
 */
package com.zaldarex.jdbc.config.rest;

import com.zaldarex.vie.comms.proxy.Proxy;

import java.util.List;
import java.util.Set;

/**
 * Contract for delivering record notifications.
 */
public interface Recorder {

    public void fireNotification(List<Proxy.JDBCRecordedEvent> inRecordedEvent);

    public String getRecordingURL();

    public Set<String> getActivityIds();

}
