package com.bea.portlet.prefs.spi;

import com.bea.netuix.logging.NetUIxLoggerFactory;
import com.bea.p13n.util.debug.Debug;
import com.bea.portlet.prefs.Preference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is the interface for client to get the Preferences from Preferences
 * Persistence Layer.
 * 
 */
public class PreferencePersistenceDelegate {
    private static final Debug debug = Debug.getInstance(
        PreferencePersistenceDelegate.class);

    /**
     * One shared instance, created on first use by Factory. The customizationEnabled flag of that
     * first successful call decides its type for all later callers.
     */
    private static PreferencePersistenceDelegate instance = null;

    /**
     * Remote delegate class name
     */
    private IPreferenceStore remoteDelegate;
    /**
     * Loaded by name only when getProvider sees a remote ID. A load failure is only written to
     * debug output.
     */
    private static final String REMOTE_DELEGATE_CLASS_NAME =
        "com.bea.wsrp.consumer.adapter.customization." +
            "RemotePreferencePersistenceDelegate";
    
    /**
     * Hints passed to provider through {@link HttpServletRequest}
     */
    public static final String NEW_ID =
        "com.bea.portlet.prefs.spi.default.NEW_ID";
    /**
     * Hint names are request attribute keys. The provider reads them during store and may set
     * NEW_ID to report a changed ID.
     */
    public static final String CHECK_FOR_SUCCESSOR =
        "com.bea.portlet.prefs.spi.default.CHECK_FOR_SUCCESSOR";
    public static final String PROPAGATE =
        "com.bea.portlet.prefs.spi.default.PROPAGATE";
    public static final String FORCE_SUCCESSOR_CREATE =
        "com.bea.portlet.prefs.spi.default.FORCE_SUCCESSOR_CREATE";
    public static final String VISITOR_MODE =
        "com.bea.portlet.prefs.spi.default.VISITOR_MODE";

    /**
     * Default constructor. Please see Factory.getInstance().
     */
    protected PreferencePersistenceDelegate() {
    }
    
    /**
     * Get the preferences from their persistent storage device.
     */
    public Map getPreferences(
        PortletPreferencesId uniqueId,
        HttpServletRequest httpRequest,
        Map defaultPreferences)
        throws PreferenceStoreException {

        IPreferenceStore provider =
            getProvider(uniqueId, httpRequest);
        Map preferences = provider.getPreferences(uniqueId, httpRequest);
        // A null or empty stored map is filled with clones of the defaults; an empty map from the
        // provider is filled in place. A non-empty map is cloned entry by entry, so later edits do
        // not reach the provider's objects. Example: stored {} with defaults {a, b} gives clones
        // of a and b.
        if (preferences == null || preferences.isEmpty()) {
            //Don't return null to the consumer; fill in the defaults.
            if (preferences == null) {
                preferences = new HashMap();
            }

            // defaultPreferences must be non-null here and hold only Preference values.
            Iterator iterator = defaultPreferences.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                preferences.put(key,
                                ((Preference)defaultPreferences.get(key)).clone()
                                );
            }
        } else {
            //Clone the preferences.
            Map clone = new HashMap(preferences.size());
            Iterator iterator = preferences.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                clone.put(key, ((Preference)preferences.get(key)).clone());
            }
            preferences = clone;
        }

        if (preferences == null) {
            Thread.dumpStack();
        }
        return preferences;
    }

    /**
     * Store preferences into persistent storage.
     * @param httpRequest Http Request
     * @param uniqueId Preferences unique Id
     * @param preferences The Map that contains Preferences
     * @param checkForSuccessor Create Successor Flag
     * @param propagate Propagate Flag
     */
    public PortletPreferencesId storePreferences(
        HttpServletRequest httpRequest,
        PortletPreferencesId uniqueId,
        Map preferences, 
        boolean checkForSuccessor,
        boolean propagate,
        boolean visitorMode) throws PreferenceStoreException {
        // Never forces a successor; visitorMode is passed through.
        return internalStorePreferences
            (httpRequest, uniqueId, preferences,
             checkForSuccessor, propagate,
             false, visitorMode);
    }
    
    // not to be accessed outside of this package
    PortletPreferencesId internalStorePreferences(
        HttpServletRequest httpRequest,
        PortletPreferencesId uniqueId,
        Map preferences, 
        boolean checkForSuccessor,
        boolean propagate, 
        boolean forceSuccessorCreate,
        boolean visitorMode) throws PreferenceStoreException {

        // The provider is chosen from the original ID before any hint is set.
        PortletPreferencesId newId = uniqueId;
        IPreferenceStore delegate = getProvider(uniqueId, httpRequest);

        // set hints
        if (null != httpRequest) {
            // Hints travel as request attributes because IPreferenceStore.store has no parameters
            // for them; the booleans are stored boxed. With a null request the provider gets no
            // hints and the returned ID is always the one passed in.
            httpRequest.setAttribute(
                CHECK_FOR_SUCCESSOR, checkForSuccessor);
            httpRequest.setAttribute(
                PROPAGATE, propagate);
            httpRequest.setAttribute(
                FORCE_SUCCESSOR_CREATE, forceSuccessorCreate);
            httpRequest.setAttribute(VISITOR_MODE, visitorMode);
        }

        delegate.store(newId, preferences, httpRequest);

        // get hint
        if (null != httpRequest) {
            // NEW_ID is read only after store and is not cleared. A later store on the same
            // request that does not set it returns this same ID again.
            if (null != httpRequest.getAttribute(NEW_ID)) {
                newId = (PortletPreferencesId)
                    httpRequest.getAttribute(NEW_ID);
            }
        }
        return newId;
    }

    /**
     * Store preferences into persistent storage.
     * @param uniqueId Preferences unique Id
     * @param preferences The Map that contains Preferences
     * @param httpRequest Http Request
     * @param checkForSuccessor Create Successor Flag
     * @param propagate Propagate Flag
     */
    public PortletPreferencesId storePreferences(
        PortletPreferencesId uniqueId,
        Map preferences, 
        HttpServletRequest httpRequest,
        boolean checkForSuccessor,
        boolean propagate) throws PreferenceStoreException {
        // Never forces a successor and always uses visitor mode.
        return internalStorePreferences
            (httpRequest, uniqueId, preferences,
             checkForSuccessor, propagate,
             false, true);
    }

    /**
     *
     * @param uniqueId unique Id
     * @param preferences preferences map
     * @param httpRequest http
     * @param checkForSuccessor successor check
     * @param propagate propagation
     * @param forceSuccessorCreate whether to create successor
     *
     * @return PortletPreferencesId
     */
    @Deprecated
    public PortletPreferencesId storePreferences(
        PortletPreferencesId uniqueId,
        Map preferences, 
        HttpServletRequest httpRequest,
        boolean checkForSuccessor,
        boolean propagate, 
        boolean forceSuccessorCreate) throws PreferenceStoreException {
        return internalStorePreferences
            (httpRequest, uniqueId, preferences,
             checkForSuccessor, propagate,
             forceSuccessorCreate, true);
    }

    @Deprecated
    public void removePreferences(
        PortletPreferencesId uniqueId,
        HttpServletRequest httpRequest) throws PreferenceStoreException {
        getProvider(uniqueId, httpRequest).remove(uniqueId, httpRequest);
    }
    
    public boolean supportsPreferences(
        PortletPreferencesId uniqueId,
        HttpServletRequest httpRequest) throws PreferenceStoreException {
        return getProvider(uniqueId, httpRequest).supportsPreferences
            (uniqueId, httpRequest);
    }

    /**
     * Determine if prefs can be propagated.
     */
    public boolean canPropagatePreferences(
        PortletPreferencesId uniqueId,
        HttpServletRequest httpRequest) throws PreferenceStoreException {
        // Always true in this class.
        return true;
    }

    /**
     * Test if persistence delegate is remote or not
     */
    protected boolean isRemote(HttpServletRequest httpRequest, 
                               PortletPreferencesId uniqueId)
        throws PreferenceStoreException {
        return false;
    }

    /**
     * Get a preference delegate instance. Look for remote delegates seperately
     */
    private IPreferenceStore getProvider(
        PortletPreferencesId uniqueId,
        HttpServletRequest httpRequest
        ) throws PreferenceStoreException {
        IPreferenceStore delegate = getProviderInstance(httpRequest);
        
        // In this class isRemote is always false, so the remote store is used only when a subclass
        // overrides it. IDs with instance -1 never go remote.
        if ((uniqueId.getInstanceId() != -1) &&
            (isRemote(httpRequest, uniqueId))) {
            // remote peferences
            if (remoteDelegate == null) {
                try {
                    // override
                    remoteDelegate =
                        (IPreferenceStore) Class.forName(
                            REMOTE_DELEGATE_CLASS_NAME).newInstance();
                } catch (ClassNotFoundException cnfe) {
                    if (debug.ON) {
                        debug.out(cnfe);
                    }
                } catch (InstantiationException ie) {
                    if (debug.ON) {
                        debug.out(ie);
                    }
                } catch (IllegalAccessException iae) {
                    if (debug.ON) {
                        debug.out(iae);
                    }
                }
            }
            delegate = remoteDelegate;
        }
        if (debug.ON) {
            debug.out("Returning provider: " + delegate.getClass().getName());
        }
        return delegate;
    }

    /**
     * @param httpRequest request to look up the provider attribute.
     *
     * look for a provider hint in the request;
     * if NULL, then pick up from the default implementation class
     *
     * @return provider set dynamically or default set programmatically. 
     */
    private static IPreferenceStore getProviderInstance
	(HttpServletRequest httpRequest) {
        // A request may name its own provider class in the PREFERENCE_STORE_PROVIDER attribute.
        // That class is created once, cached, and used instead of the default. A bad name throws
        // IllegalArgumentException.
        IPreferenceStore providerInstance =
            ProviderFactory.getDefaultProvider();
        // only look for user set property if request is not null
        if (httpRequest != null) {
            // get user set preference
            String providerName = (String) httpRequest.getAttribute(
                IPreferenceStore.PREFERENCE_STORE_PROVIDER);
            // if set
            if (providerName != null) {
                // save pref. struct
                ProviderFactory.addProviderClass(providerName);
                // get privoder instance
                providerInstance = ProviderFactory.getProviderClass(
                    providerName);
            }
        }
        // return privoder instance
        return providerInstance;
    }

    /**
     * Helper that logs the cause and throws it wrapped in a
     * <code>PreferenceStoreException</code>.
     *
     * @param cause
     * @exception PreferenceStoreException
     */
    static void throwPreferenceStoreException(Throwable cause)
	throws PreferenceStoreException {
        if (debug.ON) {
            debug.out(cause);
        }
        // The new exception reuses the cause's message and keeps the cause attached.
        throw new PreferenceStoreException(cause.getMessage(), cause);
    }

    public static class Factory {
        // Portal preference delegate class, loaded by name;
        // null if it is not available.
        private static Class portalPPDelegateClass;

        static {
            // The portal delegate is optional. Any failure to load it leaves null, and the plain
            // delegate is used.
            try {
                portalPPDelegateClass = Class.forName(
                    "com.bea.portlet.prefs.spi.PortalPreferencePreferenceDelegate");
            } catch (Exception e) {
                portalPPDelegateClass = null;
            }
        }

        /**
         * Singleton Instance 
         */
        public static PreferencePersistenceDelegate getInstance() {
            return getInstance(true);
        }

        public static synchronized PreferencePersistenceDelegate getInstance(boolean customizationEnabled) {
            // The flag matters only on the call that creates the instance; later calls get that
            // instance whatever they pass.
            if (instance == null) {
                instance = createInstance(customizationEnabled);
            }
            return instance;
        }

        private static PreferencePersistenceDelegate createInstance(boolean customizationEnabled) {
            // The portal delegate is used only with customization enabled and the class loaded. If
            // creating it fails, the error is logged and null is returned. Because instance stays
            // null, the next getInstance call tries again.
            if (customizationEnabled && portalPPDelegateClass != null) {
                try {
                    return (PreferencePersistenceDelegate)
                        portalPPDelegateClass.newInstance();
                } catch (Exception t) {
                    NetUIxLoggerFactory.getLogger().logTaskException(
						"createInstance","PreferencePersistenceDelegate", t);
                    return null;
                }
            }
            return new PreferencePersistenceDelegate();
        }
    }

}
