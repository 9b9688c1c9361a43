/*
 * Static helpers that read the app label, the default locale's language, the device model and,
 * through HttpRequester, the version name.
 */
package com.lanvolia.heart.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * What the uploads say about the app and the phone.
 */
public class AppInfo {

    /** The app's label as the launcher shows it. */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The phone's language code, e.g. "de". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * Delegates so callers need only AppInfo; the result is whatever HttpRequester.getVersionName
     * gives.
     */
    public static String getVersionName(Context context) {
        return HttpRequester.getVersionName(context);
    }
}
