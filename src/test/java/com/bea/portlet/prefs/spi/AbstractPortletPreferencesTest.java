/*
 * Tests AbstractPortletPreferences over TestStore, which is registered as the default store. setUp
 * writes "a" and "locked" straight into the store and then loads them through the delegate, with
 * defaults a, b and c, so each test starts from the same stored and default maps. Reads fall back
 * from the loaded entries to the defaults and then to the caller's value. Writes land in the
 * loaded map and never in the default Preference objects. internalStore either saves and reports a
 * new ID to the listener, or wraps the store's failure in an IOException and reloads.
 */
package com.bea.portlet.prefs.spi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.portlet.l10n.PrefsStoreExceptionTextFormatter;
import com.bea.portlet.prefs.Preference;
import com.bea.portlet.prefs.UnmodifiableException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class AbstractPortletPreferencesTest {
    private final PortletPreferencesId id = new PortletPreferencesId(1);
    private final MockHttpServletRequest request = new MockHttpServletRequest();
    /**
     * Raw map from name to Preference, handed both to the loader and to prefs, so the tests can
     * check that writes never change a default object.
     */
    private final Map defaults = new HashMap();
    /**
     * Filled by the listener, old ID at [0] and new ID at [1]; JUnit makes a new instance per
     * test, so [1] stays null unless this test's store reports a new ID.
     */
    private final PortletPreferencesId[] changedIds = new PortletPreferencesId[2];
    private TestStore store;
    private AbstractPortletPreferences prefs;

    @Before
    public void setUp() throws Exception {
        IPreferenceStore.Factory.registerDefaultProvider(TestStore.class.getName());
        TestStore.reset(id);
        // Taken from TestStore.made because the factory creates the store by class name; the reset
        // above clears whatever earlier tests left under id.
        store = TestStore.made.get(TestStore.class);
        defaults.put("a", Preference.createPreference("a", null, "default a", true, false));
        defaults.put("b", Preference.createPreference("b", null, new String[] {"b1", "b2"}, true, false));
        defaults.put("c", Preference.createPreference("c", null, "default c", true, false));
        Map stored = new HashMap();
        stored.put("a", Preference.createPreference("a", null, "stored a", true, false));
        stored.put("locked", Preference.createPreference("locked", null, "fixed", false, false));
        // Written directly to the store, not through the delegate, so the stored map holds only a
        // and locked, and neither b nor c.
        store.store(id, stored, request);
        prefs = load();
    }

    private AbstractPortletPreferences load() throws Exception {
        // As the names check below shows, this map holds only the stored entries; the defaults are
        // kept apart and used as a fallback on reads.
        Map entity = PreferencePersistenceDelegate.Factory.getInstance().getPreferences(id, request, defaults);
        return new AbstractPortletPreferences(id, defaults, entity, new IdChangeListener() {
            public void idChanged(PortletPreferencesId oldId, PortletPreferencesId newId) {
                changedIds[0] = oldId;
                changedIds[1] = newId;
            }
        }, request) { };
    }

    @Test
    public void readsTakeTheEntityEntryThenTheDefaultThenDef() {
        // "a" is both stored and defaulted and the stored value wins; "c" is only defaulted;
        // "none" is in neither map, so the caller's "def" comes back.
        assertEquals("stored a", prefs.getValue("a", "def"));
        assertEquals("default c", prefs.getValue("c", "def"));
        assertEquals("def", prefs.getValue("none", "def"));
        assertArrayEquals(new String[] {"b1", "b2"}, prefs.getValues("b", null));
        assertNull(prefs.getValues("none", null));

        // Names and map cover only the loaded entries, a and locked, and not the defaults b or c;
        // hence a size of 2.
        assertEquals(new HashSet(Arrays.asList("a", "locked")), new HashSet(Collections.list(prefs.getNames())));
        assertArrayEquals(new String[] {"fixed"}, (String[]) prefs.getMap().get("locked"));
        assertEquals(2, prefs.getMap().size());

        // "locked" was stored with modifiable false and isReadOnly is expected to answer the
        // opposite; "c" is not stored, so it takes its modifiability from its default, which is
        // true.
        assertFalse(prefs.isModifiable("locked"));
        assertTrue(prefs.isReadOnly("locked"));
        assertTrue(prefs.isModifiable("c"));
    }

    @Test
    public void changesGoToTheEntityMapAndNullRemoves() throws Exception {
        prefs.setValue("c", "new c");
        prefs.setValues("b", new String[] {"x", "y"});
        assertEquals("new c", prefs.getValue("c", "def"));
        assertArrayEquals(new String[] {"x", "y"}, prefs.getValues("b", null));
        // The new value went to the loaded map; the default Preference for "c" still holds its own
        // value.
        assertEquals("default c", ((Preference) defaults.get("c")).getSingleValue());

        // reset removes the loaded entry, so the default shows again. The check after the next set
        // proves reset did not put the default object itself into the map, because that object
        // would then have been changed to "again".
        prefs.reset("c");
        assertEquals("default c", prefs.getValue("c", "def"));
        prefs.setValue("c", "again");
        assertEquals("default c", ((Preference) defaults.get("c")).getSingleValue());

        // After a null value the read gives "def" rather than the default "default a", so a null
        // does not uncover the default the way reset does.
        prefs.setValue("a", null);
        assertEquals("def", prefs.getValue("a", "def"));
        prefs.setValues("b", null);
        assertNull(prefs.getValues("b", null));
    }

    @Test
    public void unmodifiableEntriesAndNullKeysAreRejected() {
        String message = new PrefsStoreExceptionTextFormatter().nonModifiablePreference("locked");
        try {
            prefs.setValue("locked", "x");
            fail();
        } catch (UnmodifiableException e) {
            assertEquals(message, e.getMessage());
        }
        try {
            prefs.setValues("locked", new String[] {"x"});
            fail();
        } catch (UnmodifiableException e) {
            assertEquals(message, e.getMessage());
        }
        try {
            prefs.reset("locked");
            fail();
        } catch (UnmodifiableException e) {
            assertEquals(message, e.getMessage());
        }
        // Either exception type is accepted here; only the message, the formatter's null-key text,
        // is checked.
        try {
            prefs.setValue(null, "x");
            fail();
        } catch (IllegalArgumentException | UnmodifiableException e) {
            assertEquals(new PrefsStoreExceptionTextFormatter().nullKey(), e.getMessage());
        }
    }

    @Test
    public void internalStoreSavesTheEntityMapAndReportsANewId() throws Exception {
        prefs.setValue("c", "new c");
        // With newId set, TestStore puts NEW_ID in the request after saving, and internalStore is
        // expected to pass the old and new ID on to the listener.
        store.newId = new PortletPreferencesId(2);
        prefs.internalStore();

        // Read straight from the store under the old id, because TestStore saves under the id it
        // was given before it reports the new one.
        assertEquals("new c", ((Preference) store.getPreferences(id, request).get("c")).getSingleValue());
        assertSame(id, changedIds[0]);
        assertSame(store.newId, changedIds[1]);
    }

    @Test
    public void aFailedStoreThrowsIOExceptionAndReloadsFromTheStore() throws Exception {
        prefs.setValue("a", "changed a");
        // TestStore throws this before it saves anything.
        store.failure = new PreferenceStoreException("store is down", null);
        try {
            prefs.internalStore();
            fail();
        } catch (IOException e) {
            // The store's exception must be the cause of the IOException, not replaced by another.
            assertSame(store.failure, e.getCause());
        }
        // The unsaved "changed a" is gone, because prefs was reloaded from the store, and the
        // listener was never called.
        assertEquals("stored a", prefs.getValue("a", "def"));
        assertNull(changedIds[1]);
    }
}
