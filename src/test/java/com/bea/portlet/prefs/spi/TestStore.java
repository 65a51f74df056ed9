package com.bea.portlet.prefs.spi;

import example.PreferencesExample;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The tests' store: the example's in-memory store, which a test can make report a new ID or fail.
 * The factory creates it by name, so each instance is kept under its class.
 */
public class TestStore extends PreferencesExample.InMemoryStore {
    static final Map<Class, TestStore> made = new HashMap<>();

    PortletPreferencesId newId;
    PreferenceStoreException failure;

    public TestStore() {
        // Keyed by class, so a later instance of the same class replaces the earlier one, and
        // Other is kept apart from TestStore.
        made.put(getClass(), this);
    }

    /** Forgets what each store holds for id, and what the tests made it do. */
    static void reset(PortletPreferencesId id) {
        for (TestStore store : made.values()) {
            // The null request is not read by InMemoryStore.remove.
            store.remove(id, null);
            store.newId = null;
            store.failure = null;
        }
    }

    public void store(PortletPreferencesId id, Map prefs, HttpServletRequest request)
        throws PreferenceStoreException {
        // Thrown before super.store, so a failing call saves nothing.
        if (failure != null) {
            throw failure;
        }
        super.store(id, prefs, request);
        // NEW_ID is set only after a successful save.
        if (newId != null) {
            request.setAttribute(PreferencePersistenceDelegate.NEW_ID, newId);
        }
    }

    /** A second store class, for requests that name their own store. */
    public static class Other extends TestStore {
    }
}
