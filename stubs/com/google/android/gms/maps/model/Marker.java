package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for the Maps Marker (Play services can't run here): a() removes it from its map (remove). */
public class Marker {

    private final List<Marker> owner;
    public final MarkerOptions options;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public void a() {
        owner.remove(this);
    }
}
