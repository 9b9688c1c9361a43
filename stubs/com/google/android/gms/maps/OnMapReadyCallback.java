package com.google.android.gms.maps;

/** Stand-in for the Maps OnMapReadyCallback (Play services can't run here). */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
