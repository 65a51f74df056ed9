/*
 * Tests PreferencePersistenceDelegate with TestStore registered as the default store and reset
 * before each test. It covers loads that return clones, the fallback to the defaults when nothing
 * is stored, a store chosen by a request attribute, the hint attributes each storePreferences form
 * puts in the request, and the new ID it returns.
 */
package com.bea.portlet.prefs.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.portlet.prefs.Preference;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class PreferencePersistenceDelegateTest {
    private final PortletPreferencesId id = new PortletPreferencesId(1);
    private final MockHttpServletRequest request = new MockHttpServletRequest();
    /**
     * singletonMap cannot be changed, so any write the delegate made into the defaults would
     * throw.
     */
    private final Map defaults =
        Collections.singletonMap("color", Preference.createPreference("color", null, "red", true, false));
    private PreferencePersistenceDelegate delegate;
    private TestStore store;

    @Before
    public void registerStore() {
        // Registered again in every test; reset clears id in every TestStore made so far,
        // including a TestStore.Other.
        IPreferenceStore.Factory.registerDefaultProvider(TestStore.class.getName());
        TestStore.reset(id);
        store = TestStore.made.get(TestStore.class);
        delegate = PreferencePersistenceDelegate.Factory.getInstance();
    }

    private static String value(Map prefs, String key) {
        return ((Preference) prefs.get(key)).getSingleValue();
    }

    @Test
    public void registeredStoreKeepsWhatIsStoredAndLoadsReturnClones() throws Exception {
        Map saved = new HashMap();
        saved.put("color", Preference.createPreference("color", null, "blue", true, false));
        // Preference objects are expected to be cloned on loading.
        delegate.storePreferences(id, saved, request, false, false);

        Map loaded = delegate.getPreferences(id, request, defaults);
        assertEquals("blue", value(loaded, "color"));
        ((Preference) loaded.get("color")).setSingleValue("green");
        // InMemoryStore copies only the map and shares its Preference objects, so the unchanged
        // "blue" shows that the delegate handed out a clone and not the stored object.
        assertEquals("blue", value(store.getPreferences(id, request), "color"));
    }

    @Test
    public void badStoreNamesAreRejected() {
        // Two kinds of bad name: a class that does not exist, and a class that exists but is not
        // an IPreferenceStore.
        for (String name : new String[] {"no.such.Store", String.class.getName()}) {
            try {
                IPreferenceStore.Factory.registerDefaultProvider(name);
                fail(name);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void missingOrEmptyStoredPreferencesComeBackAsCloneOfDefaults() throws Exception {
        // The first load finds nothing, since the store's map lookup returns null; the second
        // finds an empty map. Both must give clones of the defaults.
        Map missing = delegate.getPreferences(id, request, defaults);
        store.store(id, new HashMap(), request);
        Map empty = delegate.getPreferences(id, request, defaults);

        for (Map loaded : new Map[] {missing, empty}) {
            assertEquals("red", value(loaded, "color"));
            assertNotSame(defaults.get("color"), loaded.get("color"));
        }
    }

    @Test
    public void aStoreNamedInTheRequestIsUsedInsteadOfTheDefault() throws Exception {
        // The factory creates TestStore.Other by this name, and its constructor files it under
        // Other in made, apart from the default instance.
        request.setAttribute(IPreferenceStore.PREFERENCE_STORE_PROVIDER, TestStore.Other.class.getName());
        Map saved = Collections.singletonMap("color", Preference.createPreference("color", null, "blue", true, false));
        delegate.storePreferences(id, saved, request, false, false);

        assertEquals("blue", value(delegate.getPreferences(id, request, defaults), "color"));
        assertTrue(delegate.supportsPreferences(id, request));
        // A fresh request has no store attribute, so the default store is asked, and it holds
        // nothing for id.
        assertFalse(delegate.supportsPreferences(id, new MockHttpServletRequest()));
        delegate.removePreferences(id, request);
        assertFalse(delegate.supportsPreferences(id, request));
        // The default TestStore never got the data; all of it went to Other.
        assertNull(TestStore.made.get(TestStore.class).getPreferences(id, request));
    }

    @Test
    public void eachStoreFormPassesItsHintsAndANewIdIsReturned() throws Exception {
        Map saved = new HashMap();
        // The request-first form returns the same id when the store sets no NEW_ID.
        assertSame(id, delegate.storePreferences(request, id, saved, true, false, false));
        // Expected hints: the request-first form sets visitor mode false. Both id-first forms set
        // it true; with them the fifth argument appears as PROPAGATE and the six-argument form's
        // last argument appears as FORCE_SUCCESSOR_CREATE.
        assertHints(true, false, false, false);
        delegate.storePreferences(id, saved, request, false, true);
        assertHints(false, true, false, true);
        delegate.storePreferences(id, saved, request, false, false, true);
        assertHints(false, false, true, true);

        store.newId = new PortletPreferencesId(2);
        // TestStore puts this ID into NEW_ID after saving, and the delegate is expected to return
        // it.
        assertEquals(store.newId, delegate.storePreferences(id, saved, request, false, false));
    }

    private void assertHints(boolean checkForSuccessor, boolean propagate,
                             boolean forceSuccessorCreate, boolean visitorMode) {
        // assertEquals boxes the boolean, so each attribute must be a Boolean equal to it; a
        // missing attribute fails the check.
        assertEquals(checkForSuccessor, request.getAttribute(PreferencePersistenceDelegate.CHECK_FOR_SUCCESSOR));
        assertEquals(propagate, request.getAttribute(PreferencePersistenceDelegate.PROPAGATE));
        assertEquals(forceSuccessorCreate,
            request.getAttribute(PreferencePersistenceDelegate.FORCE_SUCCESSOR_CREATE));
        assertEquals(visitorMode, request.getAttribute(PreferencePersistenceDelegate.VISITOR_MODE));
    }

    @Test
    public void removeAndQueriesReachTheDefaultStore() throws Exception {
        // Storing even an empty map counts: the store's containsKey is true afterwards.
        delegate.storePreferences(id, new HashMap(), request, false, false);
        assertTrue(delegate.supportsPreferences(id, request));
        assertTrue(delegate.canPropagatePreferences(id, request));

        delegate.removePreferences(id, request);
        assertFalse(delegate.supportsPreferences(id, request));
    }
}
