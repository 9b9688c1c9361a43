/*
 * A public static flag that any code can read or flip.
 */
package com.melsavia.android_melsavia_ble.config;

public class DebugConfig {

    /** File logging of the SDK, off unless switched on. */
    public static class Logging {
        public static boolean enabled = false;
    }
}
