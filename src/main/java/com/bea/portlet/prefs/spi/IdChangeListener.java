package com.bea.portlet.prefs.spi;

/**
 * Called from internalStore after a store reports an ID different from the current one.
 */
public interface IdChangeListener {
	
	/**
	 * Notify the listener that the ID of the PortletPreferences
	 * has changed
	 */
	public void idChanged(PortletPreferencesId oldId, PortletPreferencesId newId);
	
}
