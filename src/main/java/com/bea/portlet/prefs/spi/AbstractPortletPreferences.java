package com.bea.portlet.prefs.spi;

import com.bea.p13n.util.debug.Debug;
import com.bea.portlet.l10n.PrefsStoreExceptionTextFormatter;
import com.bea.portlet.prefs.Preference;
import com.bea.portlet.prefs.UnmodifiableException;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Base for portlet preferences. Reads look in the entity map first and fall back to the default
 * map. New values go only into the entity map, while removals may also drop the default. Changes
 * reach storage only through internalStore.
 */
public
abstract class AbstractPortletPreferences {
    
    private static final Debug debug =
        Debug.getInstance(AbstractPortletPreferences.class);

    // Preferences held in memory and written out by internalStore()
    protected Map entityPreferences;
    protected Map defaultPreferences;
    protected Map _defaultPreferences; 

    // Formatter for the l10ned content
    protected static final PrefsStoreExceptionTextFormatter
        formatter = new PrefsStoreExceptionTextFormatter();

    // Unique ID representing which PSML element these prefs pertain to
    protected PortletPreferencesId uniqueId;

    // Listener notified when the unique ID changes
    private IdChangeListener listener;
    // Request tied to this
    private HttpServletRequest httpRequest;
    
    /**
     * Constructor
     */
    protected AbstractPortletPreferences (
        PortletPreferencesId uniqueId,
        Map defaultPreferences, Map entityPreferences,
        HttpServletRequest httpRequest) {
        
        // These checks run only with assertions enabled. Without them, a null argument is stored
        // and fails on first use instead.
        assert (uniqueId != null);
        assert (defaultPreferences != null);
        assert (entityPreferences != null);
        assert (httpRequest != null);
        
        this.uniqueId = uniqueId;
        // At construction both default fields refer to the same map, so a removal made through
        // _defaultPreferences is also seen through defaultPreferences.
        this._defaultPreferences = defaultPreferences;
        this.defaultPreferences = defaultPreferences;
        this.entityPreferences = entityPreferences;
        this.httpRequest = httpRequest;
    }
    

    /**
     * Constructor
     */
    protected AbstractPortletPreferences (
        PortletPreferencesId uniqueId,
        Map defaultPreferences, Map entityPreferences,
        IdChangeListener listener,
        HttpServletRequest httpRequest) {
        
        assert (uniqueId != null);
        assert (defaultPreferences != null);
        assert (entityPreferences != null);
        // Unlike the other constructor, this one expects a listener. With the other one, ID
        // changes after a store are not reported until setListener is called.
        assert (listener != null);
        assert (httpRequest != null);
        
        this.uniqueId = uniqueId;
        this._defaultPreferences = defaultPreferences;
        this.defaultPreferences = defaultPreferences;
        this.entityPreferences = entityPreferences;
        this.listener = listener;
        this.httpRequest = httpRequest;
    }
    
    
    /**
     * Test whether a preference can be modified.
     *
     * Note that this method never returns the information from the 
     * <code>defaultPreferences</code>.  This method returns the
     * attribute set on the customized entity only. If no customized entity 
     * is defined, returns true.
     *
     * @param String key
     * @return whether is modifiable
     * @exception IllegalArgumentExeption - if key is null
     */
    public boolean isModifiable(String key) {
        if (key == null) {
            throw new IllegalArgumentException(formatter.nullKey());
        }
        // A key with no entity entry counts as modifiable, whatever its default entry says.
        Preference pref = (Preference) entityPreferences.get(key);
        return pref == null ? true : pref.isModifiable();
    }

    /**
     * Test whether a preference is readonly. This is the negation of
     * <code>isModifiable()</code>.
     *
     * Note that this method never returns the information from the 
     * <code>defaultPreferences</code>.  This method returns the
     * attribute set on the customized entity only. If no customized entity 
     * is defined, returns false.
     *
     * @param String key
     * @return whether is readonly
     * @exception IllegalArgumentExeption - if key is null
     */
    public boolean isReadOnly(String key) {
        return !isModifiable(key);
    }

    /**
     * Return the stored value of the given preference, otherwise def
     * @param String key of preference
     * @param String default value for preference
     * @exception IllegalArgumentExeption - if key is null
     */
    public String getValue(String key, String def) {
        if (key == null) {
            throw new IllegalArgumentException(formatter.nullKey());
        }
        Preference preference = null;
        // An entity entry wins even when its single value is null. In that case def is returned
        // and the default entry is not consulted.
        if (entityPreferences.get(key) != null) {
            preference = (Preference) entityPreferences.get(key);
        }
        else if (_defaultPreferences.get(key) != null) {
            preference = (Preference) _defaultPreferences.get(key);  
        }

        if (preference != null && preference.getSingleValue() != null) {
            return preference.getSingleValue();
        }
        return def;
    }

    /**
     * Set the value of the given preference.
     * @param String key of the preference
     * @param String value of the preference, if NULL it is removed
     * @exception IllegalArgumentExeption - if key is null
     * @exception UnmodifiableException - unmodifiable preference
     */
    public void setValue(String key, String value)
        throws UnmodifiableException {

        if (key == null) {
            throw new IllegalArgumentException(formatter.nullKey());
        }

        boolean isValueNull = false;

        if (value == null) {
            isValueNull = true;
        }

        Preference  preference = 
            (Preference)entityPreferences.get(key);
        // Not customized yet: remove the default or create a new entry
        if (preference == null) {
            // Removing a key that was never customized deletes it from the default map itself, so
            // later reads of that key return the caller's def.
            if (isValueNull) {
                preference = (Preference)_defaultPreferences.get(key);
                if (preference != null) {
                    if (debug.ON) {
                        debug.out(
                            "Removing key (from default preferences) " + key);
                    }
                    _defaultPreferences.remove(key);
                }
            } else {
                // New values are only ever added to the entity map; the default map is not written
                // here.
                preference = Preference.createPreference(
                    key, null, value, true, false);
                entityPreferences.put(key, preference);
            }
        } else if (!preference.isModifiable()) {
            throw new UnmodifiableException(
                formatter.nonModifiablePreference(key));
        } else if (isValueNull) {
            if (debug.ON) {
                debug.out("Removing key " + key);
            }
            // Removal drops the key from both maps, so reset can no longer bring back a default
            // for it.
            entityPreferences.remove(key);
            if (_defaultPreferences.get(key) != null) {
                _defaultPreferences.remove(key);
            }
        } else {
            preference.setSingleValue(value);
        }
    }

    /**
     * Return the stored value of the given preference, otherwise def
     * @param String key of preference
     * @param String[] default value for preference
     * @exception IllegalArgumentExeption - if key is null
     */
    public String[] getValues(String key, String[] def) {
        if (key == null) {
            throw new IllegalArgumentException(formatter.nullKey());
        }

        Preference  preference = null;
        if (entityPreferences.get(key) != null) {
            preference = (Preference)entityPreferences.get(key);
        }
        else if (_defaultPreferences.get(key) != null) {
            preference = (Preference)_defaultPreferences.get(key);            
        }

        // A null or empty array counts as unset and yields def. An entity entry with such an array
        // still hides the default entry.
        if (preference != null 
            && preference.getArrayValue() != null
            && preference.getArrayValue().length != 0) {
            return preference.getArrayValue();
        }
        return def;
    }

    /**
     * Set the value of the given preference.
     * @param String key of the preference
     * @param String[] value of the preference, if NULL it is removed
     * @exception IllegalArgumentExeption - if key is null
     * @exception UnmodifiableException - unmodifiable preference
     */
    public void setValues(String key, String[] value)
        throws UnmodifiableException {
        
        if (key == null) {
            throw new IllegalArgumentException(formatter.nullKey());
        }

        boolean isValueNull = false;

        if (value == null)  {
            isValueNull = true;
        }

        Preference  preference = 
            (Preference)entityPreferences.get(key);

        // Not customized yet: remove the default or create a new entry
        if (preference == null) {
            // Same rules as setValue: null removes the key, and a key with no entity entry gets a
            // new modifiable entry.
            if (isValueNull) {
                // remove the preference only if the matching preference
                // is there in the default preferences
                preference = (Preference)_defaultPreferences.get(key);
                if (preference != null) {
                    if (debug.ON) {
                        debug.out(
                            "Removing key (from default preferences) " + key);
                    }
                    _defaultPreferences.remove(key);
                }
            } else {
                preference = Preference.createPreference(
                    key, null, value, true, false);
                entityPreferences.put(key, preference);
            }
        } else if (!preference.isModifiable()) {
            throw new UnmodifiableException
                (formatter.nonModifiablePreference(key));
        } else if (isValueNull) {
            if (debug.ON) {
                debug.out("Removing key " + key);
            }
            entityPreferences.remove(key);

            // remove this key from defaultPreferences as well.
            if (_defaultPreferences.get(key) != null) {
                _defaultPreferences.remove(key);  
            }
        } else {
            preference.setArrayValue(value);
        }
    }

    /**
     * Return an enumeration of the preferences names
     * @return Enumeration
     */
    public Enumeration getNames() {
        // Only entity keys are listed; keys held only in the default map are not. The iterator is
        // made on the first hasMoreElements or nextElement call.
        return new Enumeration() {
            Iterator iterator = null;
            public boolean hasMoreElements() {
                if (iterator == null) {
                    iterator = entityPreferences.keySet().iterator();
                }
                return iterator.hasNext();
            }
            public Object nextElement() {
                if (iterator == null) {
                    iterator = entityPreferences.keySet().iterator();
                }
                return iterator.next();
            }
        };
    }

    /**
     * Reset a preference, revert back to the default value.
     * @param String key
     * @exception IllegalArgumentExeption - if key is null
     * @exception UnmodifiableException - unmodifiable preference
     */
    public void reset(String key) throws UnmodifiableException {
        if (key == null) {
            throw new IllegalArgumentException(formatter.nullKey());
        }
        // Keys without an entity entry are left alone, and nothing is thrown for them.
        if (entityPreferences.get(key) != null) {
            Preference  preference = 
                (Preference)entityPreferences.get(key);
            if (!preference.isModifiable()) {
                throw new UnmodifiableException
                    (formatter.nonModifiablePreference(key));
            }
            if (_defaultPreferences.get(key) != null) {
                if (debug.ON) {
                    debug.out("Replacing with default for key " + key);
                }       
                // A copy of the default goes into the entity map, so a later setValue on this key
                // leaves the default map's object unchanged.
                entityPreferences.put(key,
                    ((Preference)_defaultPreferences.get(key)).clone());
            } else {
                // Remove this key since defaultPreferences does not have it
                if (debug.ON) {
                    debug.out("Removing key " + key);
                }
                entityPreferences.remove(key);
            }
        }
    }

    /**
     * Internal method used to store preferences.
     * @throws IOException If there is a problem storing the preferences.
     */
    public void internalStore() throws IOException {
        // Stores without forcing a successor.
        internalStore(false);
    }


    /**
     * Internal method used to store preferences.
     *
     * @param forceSuccessorCreate boolean indiacting whether a successor
     *        is forced to be created.
     * @throws IOException if there is a problem storing the preferences.
     */
    protected void internalStore(boolean forceSuccessorCreate)
        throws IOException {

        if (debug.ON) {
            debug.out("Flushing preferences");
        }

        // Determine whether the dealing instance supports customization or not.
        // PortletPreferencesId.getInstanceId() is -1 if it doesn't.
        boolean customizationEnabled = uniqueId.getInstanceId() != -1;
        // Create PreferencePersistenceDelegate based on the customizaiton
        // flag.
        PreferencePersistenceDelegate delegate =
            PreferencePersistenceDelegate.Factory.getInstance(
                customizationEnabled);


        // Starts as the current ID, so a store that reports no new ID leaves the listener
        // untouched.
        PortletPreferencesId newUniqueId = uniqueId;
        // Always asks for a successor check in visitor mode, without propagation.
        try {
            // get pref ID from client
            newUniqueId = delegate.internalStorePreferences(
                this.httpRequest, 
                this.uniqueId, 
                this.entityPreferences, 
                true, 
                false, 
                forceSuccessorCreate, 
                true);
        } catch (PreferenceStoreException pe) {

            // restore entity preferences
            try {
                // On failure, in-memory changes are dropped by reloading what is stored. If the
                // store holds nothing, clones of the defaults are used, so this object matches
                // storage again.
                entityPreferences= delegate.getPreferences(
                    uniqueId, httpRequest, _defaultPreferences);
            } catch (PreferenceStoreException pe1) {
                // create a copy of the default preferences
                // This allows default preferences to be
                // propagated to entity preferences (copies)
                Map copies = new HashMap(_defaultPreferences.size());
                // If reloading fails too, the entity map becomes clones of the defaults, keyed by
                // each Preference's own name. The clones keep later edits out of the default map.
                Iterator iterator = _defaultPreferences.keySet().iterator();
                Preference copy = null;
                while (iterator.hasNext ()) {
                    copy = (Preference) _defaultPreferences.get(
                        iterator.next ());
                    copy = copy.clone();        
                    copies.put(copy.getName(), copy);      
                }                        
                entityPreferences = copies;
            }
            // Either way the original store failure is rethrown as an IOException with it as
            // cause. The reload failure is not reported.
            IOException ioe = new IOException(pe.getMessage());
            ioe.initCause(pe);
            throw ioe;
        } 

        // The uniqueId field is not changed here; only the listener learns the new ID.
        if (!newUniqueId.equals(uniqueId)) {
            if (listener != null) {
                if (debug.ON) {
                    debug.out(
                       "Unique ID changed. Hence notifying the listener.");
                }
                listener.idChanged(uniqueId, newUniqueId);
            }
        }
    }

    /**
     * Return a read-only Map of the preference names to their String[]
     * values.
     */
    public Map getMap() {
        // Built from getNames, so only entity keys appear. A key whose array is null or empty maps
        // to null, because def is null.
        Map map = new HashMap();
        Enumeration names = getNames();
        while (names.hasMoreElements ()) {
            String name = (String) names.nextElement();
            String[] values = getValues(name, null);
            map.put(name, values);
        }
        // Callers cannot add or remove entries in the returned map.
        map = Collections.unmodifiableMap(map);
        return map;
    }


    /**
     * Set the listener notified when the unique ID changes.
     * 
     * @param listener
     */
    protected void setListener(IdChangeListener listener) {
        this.listener = listener;
    }
}
