/*
 * Stand-in for the portal's logger factory, which is not published. Its logger writes the
 * library's warnings through java.util.logging, to the logger named "com.bea.netuix".
 */
package com.bea.netuix.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NetUIxLoggerFactory {
    private static final NetUIxLogger LOGGER = new NetUIxLogger();

    public static NetUIxLogger getLogger() {
        return LOGGER;
    }

    public static class NetUIxLogger {
        private final Logger logger = Logger.getLogger("com.bea.netuix");

        public void noDefaultIPreferenceStore() {
            logger.warning("No default IPreferenceStore is registered; preferences are not kept.");
        }

        public void logTaskException(String task, String component, Throwable cause) {
            logger.log(Level.WARNING, "Task " + task + " of " + component + " failed", cause);
        }
    }
}
