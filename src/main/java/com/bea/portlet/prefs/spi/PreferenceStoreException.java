package com.bea.portlet.prefs.spi;

/**
 * Standard exception for delegates to implement.
 */
public class PreferenceStoreException extends Exception {
    /**
     * Constructor
     *
     * @param message0
     * @param cause0
     */
    public PreferenceStoreException(String message0, Throwable cause0) {
        // Both message and cause are kept; the cause is returned by getCause.
        super(message0, cause0);
    }
}
