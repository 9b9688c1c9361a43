/*
 * Keeps a one-time flag for each screen class in the shared preference store, under the key
 * "guide_" followed by the class name.
 */
package com.lanvolia.heart.util;

import android.content.Context;

/**
 * Remembers, per screen class, that its guide overlay was tapped away.
 */
public class GuideStateUtil {

    public static boolean isGuideShown(Context context, String className) {
        // An unset key reads as false, so a screen that was never marked shows its guide.
        return PrefsUtil.getBoolean(context, "guide_" + className, false);
    }

    public static void markGuideShown(Context context, String className) {
        PrefsUtil.putBoolean(context, "guide_" + className, true);
    }
}
