/*
 * Keeps a static cache of preference store providers keyed by class name, creating each one by
 * reflection the first time its name is registered. setDefaultProviderClass registers a provider
 * and marks it as the default. When no default was set, getDefaultProvider picks the first
 * registered provider in insertion order, or an EmptyPreferenceStore if none is registered.
 * Creation failures reach callers as IllegalArgumentException with the original cause attached.
 */
package com.bea.portlet.prefs.spi;

import com.bea.netuix.logging.NetUIxLoggerFactory;
import com.bea.p13n.util.debug.Debug;

import java.util.LinkedHashMap;

/**
 * Package-private class to manage preferences providers.
 */
class ProviderFactory {
    private static final Debug debug =
        Debug.getInstance(ProviderFactory.class);
    
    // The key is the name of the class, the values are the instatiated classes
    private static LinkedHashMap providers = new LinkedHashMap();
    
    /**
     * Null until set explicitly or resolved lazily by getDefaultProvider; once resolved it stays
     * fixed even if more providers are added later.
     */
    private static IPreferenceStore defaultProvider = null;
    
    ProviderFactory() {
    }

    protected static void addProviderClass(String providerClassName) {        
        // A name already present keeps its existing instance, so repeated calls with the same name
        // never reflect again.
        if (!providers.containsKey(providerClassName)) {
            IPreferenceStore providerInstance =
                createInstance(providerClassName);
            providers.put(providerClassName, providerInstance);
        }
    }

    protected static void setDefaultProviderClass(String providerClassName) {
        if (!providers.containsKey(providerClassName)) {
            IPreferenceStore providerInstance =
                createInstance(providerClassName);
            providers.put(providerClassName, providerInstance);
        }
        // Replaces any earlier default, including one that getDefaultProvider picked by fallback.
        defaultProvider = (IPreferenceStore) providers.get(providerClassName);
    }

    /**
     * Returns null for a name that was never registered; PreferencePersistenceDelegate calls
     * addProviderClass before this.
     */
    protected static IPreferenceStore getProviderClass(String providerClassName) {
        IPreferenceStore providerInstance =
            (IPreferenceStore) providers.get(providerClassName);
        // if the name is null try to register and fetch it
        if (providerClassName == null) {
            addProviderClass(providerClassName);
            // reacquire
            providerInstance =
                (IPreferenceStore) providers.get(providerClassName);
        }
        return providerInstance;
    }

    protected static IPreferenceStore getDefaultProvider() {        
        if (defaultProvider == null) {
            if (providers.size() != 0) {
                // LinkedHashMap iterates in insertion order, so with providers A then B registered
                // and no default set, A becomes the default.
                defaultProvider = (IPreferenceStore)
                    providers.values().iterator().next();
            } else {
                NetUIxLoggerFactory.getLogger().noDefaultIPreferenceStore();
                // Logged only once, because the empty store is then cached as the default.
                defaultProvider = new EmptyPreferenceStore();
            }
        }
        return defaultProvider;
    }

    /**
     * Private method to use reflection on the string passed in as a class
     * name.
     */
    private static IPreferenceStore createInstance(String providerClassName) {
        assert providerClassName != null;

        try {
            Class clazz = Class.forName(providerClassName);

            // The cast throws ClassCastException when the class does not implement
            // IPreferenceStore, which is caught below like the reflection failures.
            return (IPreferenceStore) clazz.newInstance();

        } catch (ClassNotFoundException cnfe) {
            if (debug.ON) {
                debug.out(cnfe);
            }
            
            // Each failure is rethrown unchecked with the same message and cause, so callers need
            // not declare the checked reflection exceptions.
            IllegalArgumentException iae =
                new IllegalArgumentException(cnfe.getMessage());
            iae.initCause(cnfe);

            throw iae;
        } catch (InstantiationException ie) {
            if (debug.ON) {
                debug.out(ie);
            }
            
            IllegalArgumentException iae =
                new IllegalArgumentException(ie.getMessage());
            iae.initCause(ie);

            throw iae;
        } catch (IllegalAccessException iare) {
            if (debug.ON) {
                debug.out(iare);
            }
            
            IllegalArgumentException iae =
                new IllegalArgumentException(iare.getMessage());
            iae.initCause(iare);

            throw iae;
        } catch (ClassCastException cce) {
            if (debug.ON) {
                debug.out(cce);
            }

            IllegalArgumentException iae =
                new IllegalArgumentException(cce.getMessage());
            iae.initCause(cce);

            throw iae;
        }
    }
}
