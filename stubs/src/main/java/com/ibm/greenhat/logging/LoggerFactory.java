package com.ibm.greenhat.logging;

/**
 * Stand-in for the logging library's factory: hands out loggers backed by java.util.logging.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public static Logger getLogger(Class<?> type) {
        return getLogger(type.getName());
    }
}
