/*
 * Carries one recorded JDBC event builder along with its connection URI and, for an execution, a
 * learn action that yields a JDBCReport. Callers read these through the getters, since call()
 * always throws.
 */
package com.talnoro.gotno.jdbc.fsm.handlers;

import com.talnoro.ghv.jdbc.common.JDBCReport;
import com.zaldarex.vie.comms.proxy.Proxy;

import java.util.concurrent.Callable;

public class SQLSingleEvent implements Callable<Object> {

    private final String                connectionURI;
    private final Callable<JDBCReport> learnAction;
    private final Proxy.JDBCRecordedEvent.Builder event;
    /**
     * Set true only by the constructor that takes a learn action, so an execution always has one
     * and a non-execution never does.
     */
    private final boolean                   isExecution;

    public SQLSingleEvent(final String connectionURI, final Proxy.JDBCRecordedEvent.Builder event, final Callable<JDBCReport> learnAction) {
        this.connectionURI = connectionURI;
        this.event = event;
        this.learnAction = learnAction;
        isExecution = true;
    }

    /**
     * For events that are not executions; getLearnAction() then returns null.
     */
    public SQLSingleEvent(final String connectionURI, final Proxy.JDBCRecordedEvent.Builder event) {
        this.connectionURI = connectionURI;
        this.event = event;
        this.learnAction = null;
        isExecution = false;
    }

    public Proxy.JDBCRecordedEvent.Builder getBuilder() {
        return event;
    }

    public Callable<JDBCReport> getLearnAction() {
        return learnAction;
    }

    public String getConnectionURI() {
        return connectionURI;
    }

    public boolean isExecution() {
        return isExecution;
    }

    @Override
    public Object call() throws Exception {
        // The event is only meant to be read as data, never run as a task on its own.
        throw new UnsupportedOperationException("Single SQL events should not be called. They should be grouped into an SQLNotification");
    }

}
