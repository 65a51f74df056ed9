package com.bea.portlet.prefs.spi;

import com.bea.p13n.util.debug.Debug;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Preferences store interface for loading and saving preferences to a store. 
 * The store may be a database, an XML file or some other store.
 */
public interface IPreferenceStore {
    /**
     * Name of the HttpServletRequest attribute that identifies the provider
     * to use for persistance.  If this attribute is non-null, it should be
     * set to the full class name of the provider.
     */
    public static final String PREFERENCE_STORE_PROVIDER = 
        IPreferenceStore.class.getName();

    /**
     * Retrieves the preferences with the given <code>uniqueId</code>.
     * The <code>uniqueId</code> serves as a unique key to identify
     * the corresponding preferences. If <code>uniqueId</code> doesn't
     * exist, it will return <code>null</code>.
     *
     * The values inside the returned Map will be of type 
     * <code>com.bea.portlet.prefs.Preference</code>
     * 
     * @param uniqueId
     *      The Unique ID to use as a key for prefs
     * @param httpRequest
     *      request
     * @return
     *      Map of String name value pairs, or null if uniqueId does not exist.
     * @throws PreferenceStoreException
     */
    public Map getPreferences(
        PortletPreferencesId uniqueId,
        HttpServletRequest httpRequest)
        throws PreferenceStoreException;

    /**
     * Stores the given preferences with the given <code>uniqueId</code>.
     * <code>uniqueId</code> should be evaluated for creating a new entry
     * in the underlying storage system.<br>
     * If the preferences already exists with <code>uniqueId</code> as 
     * key, then the old preferences should be replaced by the new one.
     * The <code>uniqueId</code> serves as a unique key to identify
     * the corresponding preferences.<br>
     *
     * @param uniqueId 
     *        The unique key identifying the prefences
     * @param prefs 
     *        Map of the format describe in {@link #getPreferences}
     * @param httpRequest 
     *        request carrying the store hints
     * @throws PreferenceStoreException
     */
    public void store(
        PortletPreferencesId uniqueId,
        Map prefs, HttpServletRequest httpRequest)
        throws PreferenceStoreException;

    /**
     * Removes the preferences saved with the given <code>uniqueId</code>.<br>
     * This method is an optional operation. To indicate that this operation
     * is not supported for a particular <code>uniqueId</code>, an 
     * {@link UnsupportedOperationException} should be thrown.
     *  
     * @param uniqueId
     *      Unique ID of prefs to remove.
     * @param httpRequest
     *     request
     * @throws <code>UnsupportedOperationException</code>
     *    if this operation is not supported for the given <code>uniqueId</code>
     * @throws PreferenceStoreException
     */
    public void remove(
        PortletPreferencesId uniqueId,
        HttpServletRequest httpRequest)
        throws PreferenceStoreException;
    
    /**
     * Use to determine if <code>uniqueId</code> is supported.
     * @param uniqueId
     *     The unique id to check
     * @param httpRequest
     *     request
     * @throws PreferenceStoreException
     */
    public boolean supportsPreferences(
        PortletPreferencesId uniqueId,
        HttpServletRequest httpRequest)
        throws PreferenceStoreException;
    
    /**
     * Reached as IPreferenceStore.Factory. Requests without a PREFERENCE_STORE_PROVIDER attribute
     * use the provider set here.
     */
    final class Factory {
        private static final Debug debug =
            Debug.getInstance(IPreferenceStore.class);
        
        /**
         * Use to set the default provider
         *
         */
        public static void registerDefaultProvider(String providerClassName) {
            if (debug.ON) {
                debug.out("Registering default provider: " + 
                    providerClassName);
            }
            // The class is instantiated by reflection and cached if not seen before. A bad name,
            // an abstract class or a class that is not an IPreferenceStore fails here with
            // IllegalArgumentException. The new default replaces any earlier one for every later
            // request, and the earlier instance stays cached.
            ProviderFactory.setDefaultProviderClass(providerClassName);
        }
    }
}
