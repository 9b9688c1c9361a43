// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.controller.util.imp.log;

/** Switches for Logs. */
public class LogConfig {
    /** Logs go to logcat. */
    public static boolean Debug = true;
    /** Logs are also appended to log.txt in the app's external files folder. */
    public static boolean recodeAble = false;
}
