package com.bea.portlet.prefs.spi;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This is returned if there are no defined providers for IPreferencesStore.
 * This is done so there is always a default IPreferencesStore
 */
public class EmptyPreferenceStore implements IPreferenceStore {
    /**
     * A public no-argument constructor is needed for this class to be registered by name, since
     * providers are created with newInstance.
     */
    public EmptyPreferenceStore() {
    }

    /**
     * Retrieve the preferences with the given <code>uniqueId</code>
     * @param uniqueId The Unique ID to use as a key for prefs
     * @param httpRequest request to pass to delegate
     * @return
     *    return a new map - always
     */
    public Map getPreferences(
        PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
        throws PreferenceStoreException {
        // Returns a new empty map rather than null. The persistence delegate then fills it with
        // clones of the defaults.
        return new HashMap();
    }


    /**
     * Does nothing
     * @param uniqueId
     * @param prefs
     * @param httpRequest request to pass to delegate
     */
    public void store(
        PortletPreferencesId uniqueId,
        Map prefs, HttpServletRequest httpRequest)
        throws PreferenceStoreException {
    }

    /**
     * Removes the preferences, does nothing
     * @param uniqueId
     * @param httpRequest request to pass to delegate
     */
    public void remove(
        PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
        throws PreferenceStoreException {
    }

    /**
     * Always returns false
     * @param uniqueId
     * @param httpRequest request to pass to delegate
     */
    public boolean supportsPreferences(
        PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
        throws PreferenceStoreException {

        // This store keeps nothing, so it reports no preferences for any ID.
        return false;
    }
}
