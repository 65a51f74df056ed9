package com.bea.portlet.prefs.spi;

import java.util.Map;

/**
 * This interface is used by the external preference owners who want to
 * get notified about it's preferences are being changed
 */
public interface IPreferencesSynchronizer {
    /**
     * A callback from delegate to for preferences synchronization 
     * 
     * @param portletName The name of the portlet whose prefrences are changed.
     * @param namesAndValues The changed preferences
     * @param ownerId The owner id.
     * @param visitorMode The visitor mode flag.
     * @param clientScope The customization scope.    
     */
    public void sync(String portletName, Map namesAndValues, String ownerId, 
                     boolean visitorMode, String clientScope);
}
