/*
 * Builds the English message texts for the preference store's exceptions: one for a null key, and
 * one that quotes the key of a preference that cannot be changed.
 */
package com.bea.portlet.l10n;

/**
 * Messages of the preference store's exceptions.
 */
public class PrefsStoreExceptionTextFormatter {
    public PrefsStoreExceptionTextFormatter() {
    }

    public String nullKey() {
        return "The preference key must not be null.";
    }

    public String nonModifiablePreference(String key) {
        return "The preference \"" + key + "\" is not modifiable.";
    }
}
