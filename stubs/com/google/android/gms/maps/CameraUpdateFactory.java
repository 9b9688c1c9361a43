package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for the Maps CameraUpdateFactory (Play services can't run here): only the members this app calls. */
public class CameraUpdateFactory {

    /**
     * Works before any map exists, unlike the library, which throws until Maps is initialized.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
