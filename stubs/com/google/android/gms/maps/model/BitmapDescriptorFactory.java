package com.google.android.gms.maps.model;

/** Stand-in for the Maps BitmapDescriptorFactory (Play services can't run here): only the members this app calls. */
public class BitmapDescriptorFactory {

    /**
     * Needs no initialized Maps, unlike the library's factory, which throws before initialization.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
