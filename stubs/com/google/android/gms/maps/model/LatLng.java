package com.google.android.gms.maps.model;

/** Stand-in for the Maps LatLng (Play services can't run here): a latitude/longitude pair. */
public class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Kept as given; the library clamps latitude to ±90 and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
