// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.controller.util.imp;

import android.app.Application;

/** The application base, reachable statically. */
public class FrameworkApplication extends Application {
    private static FrameworkApplication instance;

    public FrameworkApplication() {
        instance = this;
    }

    public static FrameworkApplication getFrameworkInstance() {
        return instance;
    }
}
