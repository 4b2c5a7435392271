package com.ibm.greenhat.logging;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Stand-in for the logging library's logger, on java.util.logging. The message is a
 * String.format pattern only when arguments are given, so a message holding '%' is logged as it
 * is. Logging never throws.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public void log(Level level, String format, Object... args) {
        log(level, null, format, args);
    }

    public void log(Level level, Throwable thrown, String format, Object... args) {
        try {
            if (delegate.isLoggable(level.toJul())) {
                delegate.log(level.toJul(), format(format, args), thrown);
            }
        } catch (RuntimeException e) {
            // Logging must not break the caller.
        }
    }

    public boolean isTraceEnabled() {
        return delegate.isLoggable(Level.TRACE.toJul());
    }

    private static String format(String format, Object[] args) {
        if (args == null || args.length == 0) {
            return format;
        }
        if (format == null || format.indexOf('%') < 0) {
            return format + Arrays.toString(args);
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(args);
        }
    }
}
