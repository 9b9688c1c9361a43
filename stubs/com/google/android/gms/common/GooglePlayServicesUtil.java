package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Play services availability check: the map stand-in
 * in com.google.android.gms.maps needs no Play services, so it always reports 0 (available).
 */
public class GooglePlayServicesUtil {

    /**
     * The context is never read; the library checks the Play services actually installed.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
