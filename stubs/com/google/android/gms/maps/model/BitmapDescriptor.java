package com.google.android.gms.maps.model;

/** Stand-in for the Maps BitmapDescriptor (Play services can't run here): keeps the image resource id. */
public class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
