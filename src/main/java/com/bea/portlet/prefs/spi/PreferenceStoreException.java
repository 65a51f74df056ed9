package com.bea.portlet.prefs.spi;

/**
 * Standard exception for delegates to implement.
 */
public class PreferenceStoreException extends Exception {
    /**
     * Constructor
     *
     * @param message
     * @param cause
     */
    public PreferenceStoreException(String message, Throwable cause) {
        // Both message and cause are kept; the cause is returned by getCause.
        super(message, cause);
    }
}
