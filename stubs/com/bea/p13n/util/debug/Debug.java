/*
 * Stand-in for the portal's debug output, which is not published. It prints to System.err, with
 * the class's name, while ON. ON is set for a class by the system property
 * "<class name>.debug=true", e.g. -Dcom.bea.portlet.prefs.spi.ProviderFactory.debug=true.
 */
package com.bea.p13n.util.debug;

public class Debug {
    public final boolean ON;
    private final String name;

    private Debug(String name) {
        this.name = name;
        this.ON = Boolean.getBoolean(name + ".debug");
    }

    public static Debug getInstance(Class clazz) {
        return new Debug(clazz.getName());
    }

    public void out(String message) {
        if (ON) {
            System.err.println(name + ": " + message);
        }
    }

    public void out(Throwable throwable) {
        if (ON) {
            System.err.print(name + ": ");
            throwable.printStackTrace();
        }
    }
}
