/*
 * Names the driver's notification levels as constants, one per Logger.LogEvent.Level of the same
 * meaning; the class holds no state and is not instantiated.
 */
package com.talnoro.ghv.jdbc.common;

import com.zaldarex.vie.comms.logger.Logger;

/**
 * Notification levels passed to ConnectionHandlerInterface.emitNotification.
 */
public final class DriverConstants {

    public static final Logger.LogEvent.Level LOG_DEBUG_TYPE = Logger.LogEvent.Level.DEBUG;
    public static final Logger.LogEvent.Level LOG_INFO_TYPE = Logger.LogEvent.Level.INFO;
    public static final Logger.LogEvent.Level LOG_WARN_TYPE = Logger.LogEvent.Level.WARN;
    public static final Logger.LogEvent.Level LOG_ERROR_TYPE = Logger.LogEvent.Level.ERROR;

    /**
     * Private, so the constants are only reached through the class.
     */
    private DriverConstants() {
    }
}
