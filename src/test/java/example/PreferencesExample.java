/*
 * Drives one full preference cycle against an in-memory store. It registers the store by class
 * name and loads the entries for instance 1 with "color" = red as the default. Each argument is
 * applied through AbstractPortletPreferences, the result is saved with internalStore, and the
 * entries are read back through the delegate and printed sorted by name.
 */
package example;

import com.bea.portlet.prefs.Preference;
import com.bea.portlet.prefs.spi.AbstractPortletPreferences;
import com.bea.portlet.prefs.spi.IPreferenceStore;
import com.bea.portlet.prefs.spi.PortletPreferencesId;
import com.bea.portlet.prefs.spi.PreferencePersistenceDelegate;
import com.bea.portlet.prefs.spi.PreferenceStoreException;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Does a portal's part: registers a store, sets each key=value argument on the preferences of one
 * portlet instance, stores them and reads them back.
 */
public class PreferencesExample {

    /** The caller's store: each instance's preferences, kept in memory. */
    public static class InMemoryStore implements IPreferenceStore {
        /**
         * Keyed by PortletPreferencesId, whose equals and hashCode depend only on the instance
         * number, so separate ID objects for one instance find the same entry.
         */
        private final Map<PortletPreferencesId, Map> saved = new HashMap<>();

        public Map getPreferences(PortletPreferencesId id, HttpServletRequest request) {
            // Null when nothing was stored for id, which the delegate answers with a clone of the
            // defaults.
            return saved.get(id);
        }

        public void store(PortletPreferencesId id, Map prefs, HttpServletRequest request)
            throws PreferenceStoreException {
            // A shallow copy: later adds or removes on the caller's map do not reach what is
            // saved, but the Preference objects are shared.
            saved.put(id, new HashMap(prefs));
        }

        public void remove(PortletPreferencesId id, HttpServletRequest request) {
            saved.remove(id);
        }

        public boolean supportsPreferences(PortletPreferencesId id, HttpServletRequest request) {
            // True once anything, even an empty map, was stored for id.
            return saved.containsKey(id);
        }
    }

    public static void main(String[] args) throws Exception {
        IPreferenceStore.Factory.registerDefaultProvider(InMemoryStore.class.getName());

        PortletPreferencesId id = new PortletPreferencesId(1);
        HttpServletRequest request = new MockHttpServletRequest();
        Map defaults = new HashMap();
        defaults.put("color", Preference.createPreference("color", null, "red", true, false));

        PreferencePersistenceDelegate delegate = PreferencePersistenceDelegate.Factory.getInstance();
        Map entity = delegate.getPreferences(id, request, defaults);
        AbstractPortletPreferences prefs =
            new AbstractPortletPreferences(id, defaults, entity, request) { };

        for (String arg : args) {
            // The limit of 2 keeps any later '=' in the value: "k=a=b" gives key "k" and value
            // "a=b".
            String[] keyValue = arg.split("=", 2);
            // "color=red,blue" sets the values {"red", "blue"}, while "color=red" sets the single
            // value "red".
            if (keyValue[1].contains(",")) {
                prefs.setValues(keyValue[0], keyValue[1].split(","));
            } else {
                prefs.setValue(keyValue[0], keyValue[1]);
            }
        }
        prefs.internalStore();

        // Reloaded from the store and sorted by name through the TreeMap, so the output order is
        // fixed.
        Map<String, Preference> stored = new TreeMap(delegate.getPreferences(id, request, defaults));
        for (Preference preference : stored.values()) {
            // A single value prints unchanged; several values are joined back with commas.
            System.out.println(preference.getName() + " = "
                + String.join(",", preference.getArrayValue()));
        }
    }
}
