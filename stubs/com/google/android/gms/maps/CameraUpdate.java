package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for the Maps CameraUpdate (Play services can't run here): a target and a zoom. */
public class CameraUpdate {

    /**
     * Holds only a target and a zoom; the library's updates can also carry bearing, tilt or
     * bounds.
     */
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
