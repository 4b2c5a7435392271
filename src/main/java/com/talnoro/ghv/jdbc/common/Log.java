package com.talnoro.ghv.jdbc.common;

/**
 * A console for progress messages shown to the user.
 */
public interface Log {

    public enum Type {
        INFO,
        FAILED
    }

    /**
     * @param msg a MessageFormat pattern, {0} being the first parameter
     */
    public void logMessage(Type type, String msg, Object... params);
}
