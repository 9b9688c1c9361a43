package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Maps SupportMapFragment (the served one needs Play services and AndroidX): a
 * support-library Fragment with an empty view whose getMapAsync hands a GoogleMap stand-in to the
 * callback on the main thread.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private View mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new FrameLayout(inflater.getContext());
        return mapView;
    }

    /**
     * There is no main-thread check; the library throws IllegalStateException when getMapAsync is
     * called off the main thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map == null) {
                    map = new GoogleMap(mapView != null ? mapView : new View(getActivity()));
                }
                callback.onMapReady(map);
            }
        });
    }
}
