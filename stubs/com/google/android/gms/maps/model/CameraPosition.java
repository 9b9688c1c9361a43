package com.google.android.gms.maps.model;

/** Stand-in for the Maps CameraPosition (Play services can't run here): target and zoom (b_3, as the app reads it). */
public class CameraPosition {

    public final LatLng target;
    public final float b_3;

    /**
     * There is no null check; the library rejects a null target.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.b_3 = zoom;
    }
}
