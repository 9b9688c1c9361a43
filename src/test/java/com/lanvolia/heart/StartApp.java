/*
 * Runs one cold start and prints what it reaches instead of asserting it. The first screen is
 * printed before its permissions are granted. After the wait, every screen that AppHost.follow
 * returns is printed until follow returns null.
 */
package com.lanvolia.heart;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as the launcher does, allows the permissions it asks for, lets the splash delay
 * pass and prints each screen reached with its visible texts. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = AppHost.launch();
        print(screen);
        AppHost.allowPermissions(screen);
        AppHost.idle(2000);
        while ((screen = AppHost.follow()) != null) {
            print(screen);
        }
    }

    private static void print(Activity screen) {
        // Prints only the simple class name, so activities with the same name in different
        // packages print alike.
        System.out.println("SCREEN " + screen.getClass().getSimpleName() + ": " + AppHost.texts(screen));
    }
}
