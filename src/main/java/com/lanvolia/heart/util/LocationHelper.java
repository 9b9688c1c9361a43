/*
 * Holds one LocationManager for the app. While started, it receives a GPS fix once a second and
 * satellite status updates. Each fix goes to every registered LocationCallback. Each status update
 * is reduced to the number of satellites used in the fix and passed to the single
 * SatelliteCountCallback. start and stop pair up through the started flag, so repeated calls do
 * nothing.
 */
package com.lanvolia.heart.util;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GPS 定位：通过 LocationManager 取得 GPS 定位点，分发给已注册的回调，并报告参与定位的卫星数。
 */
public class LocationHelper {

    public interface LocationCallback {
        void onLocation(Location location);
    }

    public interface SatelliteCountCallback {
        void onSatelliteCount(int count);
    }

    private static LocationHelper instance;

    private LocationManager locationManager;
    private SatelliteCountCallback satelliteCallback;
    /**
     * Copy-on-write list: dispatch iterates over a snapshot, so a callback may add or remove
     * callbacks while a fix is being delivered.
     */
    private final List<LocationCallback> callbacks = new CopyOnWriteArrayList<>();
    private boolean started;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            for (LocationCallback callback : callbacks) {
                callback.onLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Counts only satellites marked as used in the fix. For example, 12 visible satellites of
     * which 7 report usedInFix give 7.
     */
    private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            int used = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) {
                    used++;
                }
            }
            if (satelliteCallback != null) {
                satelliteCallback.onSatelliteCount(used);
            }
        }
    };

    public static synchronized LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    public void init() {
        // The system service is looked up once through the application and then reused.
        if (locationManager == null) {
            locationManager = (LocationManager) MelsaviaMyApplication.sharedInstance()
                    .getSystemService(Context.LOCATION_SERVICE);
        }
    }

    public void setSatelliteCallback(SatelliteCountCallback callback) {
        satelliteCallback = callback;
    }

    public void addLocationCallback(LocationCallback callback) {
        // Adding the same callback twice is ignored, so no callback is called twice for one fix.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeLocationCallback(LocationCallback callback) {
        callbacks.remove(callback);
    }

    /** 每秒一次 GPS 定位，回调在主线程。没有定位权限时不启动。 */
    public void start() {
        init();
        if (started || locationManager == null) {
            return;
        }
        try {
            // Interval of 1000 ms with a minimum distance of 0 m, so fixes keep arriving even when
            // the user stands still.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener,
                    Looper.getMainLooper());
            locationManager.registerGnssStatusCallback(gnssCallback, null);
            started = true;
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (!started || locationManager == null) {
            return;
        }
        locationManager.removeUpdates(listener);
        locationManager.unregisterGnssStatusCallback(gnssCallback);
        started = false;
    }

    /** 两点间的距离，单位米。 */
    public double calculateDistance(LatLng from, LatLng to) {
        // distanceBetween writes the distance into results[0]. A one-element array asks for no
        // bearings.
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
