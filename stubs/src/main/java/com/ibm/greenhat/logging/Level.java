package com.ibm.greenhat.logging;

/**
 * Stand-in for the logging library's levels, ordered from TRACE to ERROR, each mapped onto a
 * java.util.logging level.
 */
public enum Level {
    TRACE(java.util.logging.Level.FINER),
    DEBUG(java.util.logging.Level.FINE),
    INFO(java.util.logging.Level.INFO),
    WARNING(java.util.logging.Level.WARNING),
    ERROR(java.util.logging.Level.SEVERE);

    private final java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel) {
        this.julLevel = julLevel;
    }

    java.util.logging.Level toJul() {
        return julLevel;
    }
}
