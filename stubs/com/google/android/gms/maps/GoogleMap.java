package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps GoogleMap (Play services can't run here and draw no tiles): keeps the
 * markers, polylines, camera and settings it is given: only the members this app calls.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap bitmap);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    public boolean myLocationEnabled;
    public int mapType = MAP_TYPE_NORMAL;
    public Object myLocationListener;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2.0f);
    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());

    GoogleMap(View view) {
        this.view = view;
    }

    /**
     * There is no location-permission check; the library throws SecurityException without one.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * The listener is stored but never called, so no location updates arrive.
     */
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom);
    }

    /**
     * Jumps at once, as moveCamera does, with no animation.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * Posts onMapLoaded once with nothing loaded, so it fires on the next turn of the main looper.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    // The image is at least the screen's size, with the map view drawn into it.
    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = view.getResources().getDisplayMetrics();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(dm.widthPixels, view.getWidth()),
                        Math.max(dm.heightPixels, view.getHeight()), Bitmap.Config.ARGB_8888);
                // The host view is drawn as it is, with no map tiles, where the library gives a
                // rendered map image.
                view.draw(new Canvas(bitmap));
                callback.onSnapshotReady(bitmap);
            }
        });
    }
}
