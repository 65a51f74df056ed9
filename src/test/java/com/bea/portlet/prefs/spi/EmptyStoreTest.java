/*
 * Checks the fallback when no store is registered: loading gives copies of the defaults,
 * supportsPreferences answers false, and exactly one warning reaches the "com.bea.netuix" logger.
 * Nothing is stored, so the test depends only on the defaults map passed in.
 */
package com.bea.portlet.prefs.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import com.bea.portlet.prefs.Preference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** Runs in a JVM of its own, in which no store is ever registered. */
public class EmptyStoreTest {

    @Test
    public void withNoStoreRegisteredTheEmptyStoreAnswersAndAWarningIsLogged() throws Exception {
        final List<LogRecord> warnings = new ArrayList<>();
        // Attached before any delegate call, so every warning those calls raise is counted.
        Logger.getLogger("com.bea.netuix").addHandler(new Handler() {
            public void publish(LogRecord record) {
                warnings.add(record);
            }
            public void flush() {
            }
            public void close() {
            }
        });
        Preference color = Preference.createPreference("color", null, "red", true, false);
        PortletPreferencesId id = new PortletPreferencesId(1);
        MockHttpServletRequest request = new MockHttpServletRequest();
        PreferencePersistenceDelegate delegate = PreferencePersistenceDelegate.Factory.getInstance();

        Map loaded = delegate.getPreferences(id, request, Collections.singletonMap("color", color));

        assertEquals("red", ((Preference) loaded.get("color")).getSingleValue());
        // A copy of the default, not the default object itself, so changing it cannot alter the
        // defaults.
        assertNotSame(color, loaded.get("color"));
        assertFalse(delegate.supportsPreferences(id, request));
        // One warning in all, across the load and the query above.
        assertEquals(1, warnings.size());
    }
}
