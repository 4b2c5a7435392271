package com.talnoro.ghv.jdbc.common.nls;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The driver's user-facing messages, read from the messages bundle beside this class.
 */
public final class GHMessages {

    private static final GHMessages INSTANCE = new GHMessages();

    private final ResourceBundle bundle = ResourceBundle.getBundle("com.talnoro.ghv.jdbc.common.nls.messages");

    private GHMessages() {
    }

    public static GHMessages getInstance() {
        return INSTANCE;
    }

    /**
     * @return the message, or the key itself when the bundle has no such message
     */
    public String getValue(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
