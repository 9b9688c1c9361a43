/*
 * Runs a foreground Android service that gets weather data, caches it in preferences for an hour,
 * and publishes it to the app as CMD_PROJECT_PUBLIC notifications. Work starts in handNotification
 * or refreshWeather, which call WeatherLocator with messageHandler; the handler then acts on each
 * message by its what code: city search, location handling or a weather result.
 * handleLocationMessage checks the cached WEATHER_DATA entry to choose between asking
 * WeatherRequester for new data and reusing the cache. The what-2 branch writes new results back
 * through cacheWeatherData.
 */
package com.lanvolia.heart.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.SplshAct;
import com.lanvolia.heart.model.entry.WeatherWithUIEntity;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.WeatherLocator;
import com.lanvolia.heart.util.WeatherRequester;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.HashMap;
import java.util.Map;

import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.aiven.framework.view.BaseService;

public class WeatherService extends BaseService {

    /**
     * Last coordinates parsed from a location message; written only on paths that also request new
     * weather.
     */
    LatLng currentLocation;

    /**
     * Chooses between a network request and the cached weather, based on arg1, the city in obj and
     * the cache age; a request is made only when the city is non-empty.
     */
    private void handleLocationMessage(Message msg) {
        String city = (String) msg.obj;
        // "longitude,latitude"
        String cityName = msg.getData().getString("location");
        int status = msg.arg1;
        String[] data = null;
        if (!CommonUtil.isNullOrEmpty(cityName)) {
            // For "13.4,52.5", data[0] = "13.4" is the longitude and data[1] = "52.5" the
            // latitude.
            data = cityName.split(",");
        }
        // With arg1 of -1, weather is requested whatever the cache holds.
        if (status == -1 && !CommonUtil.isNullOrEmpty(city)) {
            WeatherRequester.getInstance().requestWeather(messageHandler);
            if (data != null && data.length > 1) {
                //try store location
                currentLocation = new LatLng(Double.parseDouble(data[1]), Double.parseDouble(data[0]));
            }
        } else {
            // Reads the {"time", "data"} map that cacheWeatherData stores; it is null if nothing
            // has been cached.
            Map weatherMap = (Map) PrefsUtil.getObject(MelsaviaMyApplication.sharedInstance(), "WEATHER_DATA");
            if (data != null && data.length > 1) {
                // Coordinates are present: a stale or missing cache triggers a request and stores
                // the LatLng (latitude first), then returns before the log line.
                if (!CommonUtil.isNullOrEmpty(city) && isCacheExpired(weatherMap)) {
                    WeatherRequester.getInstance().requestWeather(messageHandler);
                    //try store location
                    currentLocation = new LatLng(Double.parseDouble(data[1]), Double.parseDouble(data[0]));
                    return;
                } else if (!CommonUtil.isNullOrEmpty(city) && !isCacheExpired(weatherMap)) {
                    HashMap<String, Object> weatherHashMap = (HashMap<String, Object>) weatherMap.get("data");
                    if (weatherHashMap != null) {
                        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048610, weatherHashMap));
                    }
                }
            } else {
                // No usable coordinates: a stale cache triggers a request, and any cached data is
                // sent at once as well.
                if (!CommonUtil.isNullOrEmpty(city) && isCacheExpired(weatherMap)) {
                    WeatherRequester.getInstance().requestWeather(messageHandler);
                    HashMap<String, Object> weatherHashMap = (HashMap<String, Object>) weatherMap.get("data");
                    if (weatherHashMap != null) {
                        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048610, weatherHashMap));
                    }
                    return;
                }
            }
            // Reached on every path of this branch that did not return early.
            Log.i("acmefit", "handleMessage: city " + city + " same " + status);
        }

    }

    /**
     * Receives the messages for the what codes below; it is the handler passed to WeatherLocator
     * and WeatherRequester.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    try {
                        // Exceptions from casts or number parsing are printed and dropped so that
                        // one bad message doesn't stop the handler.
                        handleLocationMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Turns the weather result into the map format used by both the notification
                    // and the cache.
                    WeatherWithUIEntity sWeather = (WeatherWithUIEntity) msg.obj;
                    Log.i("acmefit", "handleMessage: sWeather " + sWeather.toString());
                    HashMap<String, Object> sWeatherMap = new HashMap<>();
                    sWeatherMap.put("unitType", "0");
                    sWeatherMap.put("temperature", sWeather.getTemp());
                    sWeatherMap.put("weather", sWeather.getWeather());

                    // Appending "" stores pm as a String, like unitType.
                    sWeatherMap.put("pm", sWeather.getPm() + "");
                    // Only these device models get the notification, but the result is cached on
                    // every model.
                    if (CommonUtil.isF1OrPModel() || CommonUtil.isI6Model() || CommonUtil.isI5HModel()) {
                        Notification notification = new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048610, sWeatherMap);
                        sendNotification(notification);
                    }
                    cacheWeatherData(sWeatherMap);
                    break;
                case 3:
                    String location = (String) msg.obj;
                    // Passes the location string on to a city search.
                    WeatherLocator.getInstance(messageHandler).searchCity(location);
                    break;
                case 4103:
                    String cityResp = (String) msg.obj;
                    // An empty city reply is ignored, so no weather fetch starts.
                    if (!CommonUtil.isNullOrEmpty(cityResp)) {
                        WeatherLocator.getInstance(messageHandler).fetchWeather(cityResp);
                        Log.d("acmefit", "handleMessage: " + cityResp);

                    }

                    break;
            }
        }

    };

    /**
     * Stamps the map with the current time; a null map leaves the existing cache as it is.
     */
    private void cacheWeatherData(HashMap<String, Object> weatherMap) {
        long mWeatherCacheTime = System.currentTimeMillis();
        if (weatherMap != null) {
            Map oWeatherData = new HashMap();
            oWeatherData.put("time", mWeatherCacheTime);
            oWeatherData.put("data", weatherMap);
            PrefsUtil.putObject(MelsaviaMyApplication.sharedInstance(), "WEATHER_DATA", oWeatherData);
        }
    }

    @Override
    public void handleException(SoftException sE) {

    }

    @Override
    public void removeNotifications() {

    }

    @Override
    public void registNotifications() {

    }

    @Override
    public int init(Intent arg0) {
        // Returns 0 and does nothing with the intent.
        return 0;
    }

    @Override
    public void setFullScreen() {

    }

    @Override
    public void quitFullScreen() {

    }

    @Override
    public IBinder onBind(Intent mIntent) {
        // Returning null means clients can't bind to this service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Entry point for a full update: it starts the locate, then city, then weather chain through
     * messageHandler.
     */
    public void refreshWeather() {
        //update weather here
        WeatherLocator.getInstance(messageHandler).startLocating();
    }

    /**
     * Treats a missing cache as expired; otherwise the entry is fresh while it is less than one
     * hour old.
     */
    public boolean isCacheExpired(Map weatherMap) {
        if (weatherMap == null) {
            return true;
        } else {
            long oldTime = (long) weatherMap.get("time");
            long nowTime = System.currentTimeMillis();
            HashMap<String, Object> weatherHashMap = (HashMap<String, Object>) weatherMap.get("data");
            long setUpdate = 60 * 60 * 1000l;
            // setUpdate is 3,600,000 ms; for an entry stored 1,800,000 ms ago, 1,800,000 <
            // 3,600,000, so it returns false. Math.abs makes a time stamp in the future count by
            // its distance from now.
            return (Math.abs(nowTime - oldTime) < setUpdate) ? false : true;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        // The only notification name this service subscribes to, matching the check in
        // handNotification.
        String[] notes = new String[1];
        notes[0] = "RES_PROJECT_PUBLIC";
        return notes;
    }

    @Override
    public void handNotification(INotification note) {
        String name = note.getName();
        if ("RES_PROJECT_PUBLIC".equals(name)) {
            int eType = note.getType();
            switch (eType) {
                case 1048661:
                    // This type carries a city name in obj and searches for it directly, skipping
                    // location lookup.
                    String cityName = (String) note.getObj();
                    WeatherLocator.getInstance(messageHandler).searchCity(cityName);
                    break;
                case 1048599:
                // Both of these types trigger a full refresh.
                case 1048659:
                    refreshWeather();
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the setChannelId value below, or the notification will not be linked to
            // this channel.
            String NOTIFICATION_CHANNEL_ID = "acmefit_noti";
            String channelName = getString(R.string.app_name);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);

            notificationChannel.setLightColor(getResources().getColor(R.color.color_gray_base));
            notificationChannel.setDescription(getString(R.string.server_name));

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Tapping the notification opens SplshAct.
        Intent notifyPendingIntent = new Intent(this, SplshAct.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyPendingIntent, 0);
        Bitmap largeIcon = BitmapFactory.decodeResource(MelsaviaMyApplication.sharedInstance().getResources(), R.drawable.ic_launcher);

        android.app.Notification noti = new NotificationCompat.Builder(this)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(com.lanvolia.heart.activefit.R.drawable.ic_launcher_alpha)
                .setTicker(getString(R.string.app_name))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText((CharSequence) getResources().getString(R.string.server_name))
                .setLargeIcon(largeIcon)
                .setContentIntent(pendingIntent)
                .setChannelId("acmefit_noti")
                .build();
        // Puts the service in the foreground with notification id 1995.
        startForeground(1995, noti);
    }
}
