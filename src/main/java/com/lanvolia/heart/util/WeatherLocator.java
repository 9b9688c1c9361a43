/*
 * Gets a device position through Android's LocationManager, resolves a city through the HeWeather
 * search API, and turns a weather JSON reply into a WeatherWithUIEntity, reporting each result as
 * a Message to one shared Handler. getInstance returns a single shared WeatherLocator and replaces
 * the static handler on each call, so messages go to whichever handler was passed last.
 * startLocating registers GPS and network listeners plus a four-second fallback, and the first fix
 * removes them all and sends the coordinates as what=3. searchCity sends what=4 after updating the
 * session's city, and fetchWeather sends what=2; both work on new threads and return silently when
 * there is no network.
 */
package com.lanvolia.heart.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.entry.WeatherWithUIEntity;

import interfaces.heweather.com.interfacesmodule.bean.Lang;
import interfaces.heweather.com.interfacesmodule.bean.basic.Basic;
import interfaces.heweather.com.interfacesmodule.bean.search.Search;
import interfaces.heweather.com.interfacesmodule.view.HeWeather;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherLocator {

    /**
     * Created on the first getInstance call and reused after that.
     */
    static WeatherLocator instance;

    LocationManager locationManager;
    /**
     * Both stay -1 until handleLocation stores a fix.
     */
    double latitude = -1;

    double longitude = -1;

    /**
     * Static and replaced on every getInstance call; every Runnable, listener and thread here
     * posts to it, so getInstance must have been given a non-null handler before startLocating,
     * searchCity or fetchWeather run.
     */
    static Handler handler;

    boolean enabled = true;

    int count = 0;

    public static WeatherLocator getInstance(Handler locationHandler) {
        if (instance == null) {
            instance = new WeatherLocator();
        }
        WeatherLocator.handler = locationHandler;
        return instance;
    }

    /**
     * True when either the GPS or the network provider is enabled; permissions are not checked
     * here.
     */
    public final static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsOk = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkOk = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return (gpsOk || networkOk);
    }

    /**
     * Posts an empty message with what=-101 to the current handler when run.
     */
    Runnable failureTask = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(-101);
        }
    };

    /**
     * Timeout action posted by startLocating: if handleLocation has not removed it within four
     * seconds, it calls SyncManager2.getInstance().requestIp().
     */
    Runnable cancelTask = new Runnable() {
        @Override
        public void run() {
            SyncManager2.getInstance().requestIp();
        }
    };

    public WeatherLocator() {

    }

    /**
     * Returns without doing anything when both providers are disabled, when no enabled provider
     * matches the criteria, or when neither location permission is granted.
     */
    public void startLocating() {
        if (locationManager == null) {
            locationManager = (LocationManager) MelsaviaMyApplication.sharedInstance().getSystemService(Context.LOCATION_SERVICE);
        }

        boolean available = isLocationEnabled(MelsaviaMyApplication.sharedInstance());
        if (!available) {
            return;
        }

        // Coarse, low-power criteria with cost allowed; the provider chosen here only serves as a
        // gate and for the getLastKnownLocation call.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        String bestProvider = locationManager.getBestProvider(criteria, true);
        Log.i("tracer", "bestProvider=" + bestProvider);
        if (bestProvider != null) {
            if (ActivityCompat.checkSelfPermission(MelsaviaMyApplication.sharedInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MelsaviaMyApplication.sharedInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The returned location is not kept; positions arrive only through the listeners
            // registered below.
            locationManager.getLastKnownLocation(bestProvider);

            try {
                List<String> list = locationManager.getAllProviders();
                boolean networkProvider = false, gpsProvider = false;
                // Provider names are matched case-insensitively by substring, and the two flags
                // decide which listeners to register.
                if(list != null && list.size() > 0){
                    for (String provider : list){
                        if(provider.toLowerCase().contains("network")){
                            networkProvider = true;
                        }
                        if(provider.toLowerCase().contains("gps")){
                            gpsProvider = true;
                        }
                    }
                }

                if(gpsProvider){
                    // Requests updates at most every 1000 ms and for moves of 2 metres or more;
                    // both listeners lead to handleLocation.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 2, gpsListener);
                }

                if(networkProvider){
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 2, networkListener);
                }

                // Posted after the listeners are registered; handleLocation removes it on the
                // first fix, and otherwise it runs after 4000 ms.
                handler.postDelayed(cancelTask, 1000 * 4);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Both listeners drop a fix only when the manager exists and both fine and coarse permission
     * are denied; granting either one lets the fix through to handleLocation.
     */
    LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (locationManager != null &&
                    ActivityCompat.checkSelfPermission(MelsaviaMyApplication.sharedInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            &&
                            ActivityCompat.checkSelfPermission(MelsaviaMyApplication.sharedInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                return;
            }
            handleLocation(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (locationManager != null &&
                    ActivityCompat.checkSelfPermission(MelsaviaMyApplication.sharedInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            &&
                            ActivityCompat.checkSelfPermission(MelsaviaMyApplication.sharedInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                return;
            }

            handleLocation(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    /**
     * Handles the first fix from either listener by cancelling the timeout and unregistering both
     * listeners before anything else, so later fixes are not delivered.
     */
    private void handleLocation(Location location){
        handler.removeCallbacks(cancelTask);
        if (locationManager != null && networkListener != null){
            locationManager.removeUpdates(networkListener);
            locationManager.removeUpdates(gpsListener);
        }

        if (location != null) {
            // An exact 0,0 fix is dropped; because the listeners and the timeout are already gone,
            // nothing is sent to the handler for it.
            if (location.getLatitude() == 0 && location.getLongitude() == 0) {
                //经纬度为全0
                return;
            }
            //定位到了
            latitude = location.getLatitude();//纬度
            longitude = location.getLongitude();//经度
            Log.i("tracer", "updateWithNewLocation: " + latitude + "  " + longitude + " Altitude:" + location.getAltitude());
            System.out.print("tracer updateWithNewLocation: " + latitude + "  " + longitude + " Altitude:" + location.getAltitude());

            // Formats the position and sends it from a new thread, as a message with what=3 whose
            // obj is the longitude,latitude string.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String coord = formatLatLng(latitude, longitude);
                        Message message = Message.obtain();
                        message.what = 3;
                        message.obj = coord;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Longitude comes first: lat 31.2 and lng 121.5 give "121.5,31.2".
     */
    private String formatLatLng(double lat, double lng){
        return String.valueOf(lng) + "," + String.valueOf(lat);
    }

    /**
     * Searches HeWeather for city with scope "world", one result and English text, on a new
     * thread; errors are only logged.
     */
    public void searchCity(final String city){
        if(!HttpRequester.isNetworkConnected(MelsaviaMyApplication.sharedInstance())){
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("tracer1", "run: " + city);
                    HeWeather.getSearch(MelsaviaMyApplication.sharedInstance(), city, "world", 1, Lang.ENGLISH,
                            new HeWeather.OnResultSearchBeansListener() {
                                @Override
                                public void onError(Throwable throwable) {
                                    Log.d("tracer1", "onError: " + throwable);
                                }

                                @Override
                                public void onSuccess(Search search) {
                                    // Only the first search result is used.
                                    Basic basic = search.getBasic().get(0);
                                    String location = basic.getLocation();
                                    String cid = basic.getCid();
                                    Log.d("tracer1", "onSuccess: " + cid);
                                    if(CommonUtil.isNullOrEmpty(location) || CommonUtil.isNullOrEmpty(cid)){
                                        return;
                                    }
                                    Session session = MelsaviaMyApplication.sharedInstance().getSession();
                                    Message message = Message.obtain();
                                    // arg1 is 1 when the session already holds this city id.
                                    // Otherwise the session's city name and id are replaced and
                                    // arg1 is -1. The session is written back in both cases.
                                    if(!CommonUtil.isNullOrEmpty(session.getCityId()) && session.getCityId().equals(cid)){
                                        message.arg1 = 1;
                                    } else {
                                        session.setCity(location);
                                        session.setCityId(cid);
                                        message.arg1 = -1;
                                    }
                                    MelsaviaMyApplication.sharedInstance().setSession(session);

                                    message.obj = cid;
                                    Bundle bundle = new Bundle();
                                    bundle.putCharSequence("cityId", cid);
                                    // The bundle's location is the query string passed in, while
                                    // the session gets the name returned by the search.
                                    bundle.putCharSequence("location", city);
                                    message.setData(bundle);

                                    message.what = 4;
                                    handler.sendMessage(message);
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * The argument is parsed as a JSON reply, not looked up as an id: it needs an integer code
     * equal to 0 and a data value holding an object with a daily_forecast array.
     */
    public void fetchWeather(String cityId){
        if(!HttpRequester.isNetworkConnected(MelsaviaMyApplication.sharedInstance())){
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //手动获取天气
                    JSONObject jsonObject = new JSONObject(cityId);
                    //请求状态
                    String code = jsonObject.getInt("code")+"";
                    if(!code.equals("0")){
                        //说明请求不正常
                        return;
                    }
                    //解析data对象
                    String dataStr = jsonObject.getString("data");
                    JSONObject dailyObject = new JSONObject(dataStr);
                    JSONArray detailObject = dailyObject.getJSONArray("daily_forecast");
                    // Only the first forecast entry is read.
                    JSONObject forecastObject = detailObject.getJSONObject(0);
                    //最小温度
                    String minTemp = forecastObject.getString("tmp_min");
                    //最大温度
                    String maxTemp = forecastObject.getString("tmp_max");
                    //天气状况
                    String condCodeD = forecastObject.getString("cond_code_d");
                    HashMap<Integer, Integer> weatherCodeMap = buildWeatherCodeMap();
                    // A condition code missing from the table gives a null lookup, which
                    // String.valueOf turns into the text "null".
                    String weatherCode = String.valueOf(weatherCodeMap.get(Integer.parseInt(condCodeD)));

                    //平均温度
                    String temperature = ((Integer.parseInt(minTemp) + Integer.parseInt(maxTemp)) / 2)+"";
                    // The temperature is the integer mean of min and max, truncated toward zero: 3
                    // and 8 give 5, and -3 and 2 give 0.
                    WeatherWithUIEntity weatherEntity = new WeatherWithUIEntity(weatherCode, temperature, 0);
                    Message message = Message.obtain();
                    message.what = 2;
                    message.obj = weatherEntity;
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // maps weather condition codes to weather type indexes
    private HashMap<Integer, Integer> buildWeatherCodeMap(){
        // A new table is built on every call; codes absent from it, such as 505 or 506, have no
        // entry.
        HashMap<Integer,Integer> weatherKind = new HashMap<>();

        weatherKind.put(100, 0);
        weatherKind.put(101, 1);
        weatherKind.put(102, 0);
        weatherKind.put(103, 10);
        weatherKind.put(104, 2);
        weatherKind.put(200, 0);
        weatherKind.put(201, 0);
        weatherKind.put(202, 0);
        weatherKind.put(203, 0);
        weatherKind.put(204, 0);
        weatherKind.put(205, 0);
        weatherKind.put(206, 0);
        weatherKind.put(207, 0);
        weatherKind.put(208, 0);
        weatherKind.put(209, 0);
        weatherKind.put(210, 0);
        weatherKind.put(211, 0);
        weatherKind.put(212, 0);
        weatherKind.put(213, 0);
        weatherKind.put(300, 6);
        weatherKind.put(301, 6);
        weatherKind.put(302, 11);
        weatherKind.put(303, 11);
        weatherKind.put(304, 11);
        weatherKind.put(305, 3);
        weatherKind.put(306, 4);
        weatherKind.put(307, 5);
        weatherKind.put(308, 3);
        weatherKind.put(309, 3);
        weatherKind.put(310, 5);
        weatherKind.put(311, 5);
        weatherKind.put(312, 5);
        weatherKind.put(313, 7);
        weatherKind.put(314, 3);
        weatherKind.put(315, 4);
        weatherKind.put(316, 5);
        weatherKind.put(317, 5);
        weatherKind.put(318, 5);
        weatherKind.put(399, 3);
        weatherKind.put(400, 7);
        weatherKind.put(401, 7);
        weatherKind.put(402, 7);
        weatherKind.put(403, 7);
        weatherKind.put(404, 7);
        weatherKind.put(405, 7);
        weatherKind.put(406, 7);
        weatherKind.put(407, 7);
        weatherKind.put(408, 7);
        weatherKind.put(409, 7);
        weatherKind.put(410, 7);
        weatherKind.put(499, 7);
        weatherKind.put(500, 8);
        weatherKind.put(501, 8);
        weatherKind.put(502, 8);
        weatherKind.put(503, 9);
        weatherKind.put(504, 9);
        weatherKind.put(507, 9);
        weatherKind.put(508, 8);
        weatherKind.put(509, 8);
        weatherKind.put(510, 8);
        weatherKind.put(511, 8);
        weatherKind.put(512, 8);
        weatherKind.put(513, 8);
        weatherKind.put(514, 8);
        weatherKind.put(515, 8);
        weatherKind.put(900, 0);
        weatherKind.put(901, 7);

        return weatherKind;
    }
}
