package com.bea.portlet.prefs.spi;

/**
 * Identifies the preferences of one portlet instance. Two IDs are equal when they name the same
 * instance, so a store may key its data by them.
 */
public class PortletPreferencesId {
    private final int instanceId;

    /**
     * @param instanceId the portlet instance, or -1 when the instance allows no customization
     */
    public PortletPreferencesId(int instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * @return the portlet instance, -1 when the instance allows no customization
     */
    public int getInstanceId() {
        return instanceId;
    }

    /**
     * Compares instanceId only, so every ID of -1 equals every other and names the same data in a
     * store.
     */
    public boolean equals(Object other) {
        return other instanceof PortletPreferencesId
            && ((PortletPreferencesId) other).instanceId == instanceId;
    }

    public int hashCode() {
        return instanceId;
    }
}
