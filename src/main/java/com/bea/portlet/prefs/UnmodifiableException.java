package com.bea.portlet.prefs;

/**
 * Thrown on an attempt to change or reset a preference that is not modifiable.
 */
public class UnmodifiableException extends Exception {
    /**
     * The tests expect the formatter's nonModifiablePreference text for the key as the message.
     */
    public UnmodifiableException(String message) {
        super(message);
    }
}
