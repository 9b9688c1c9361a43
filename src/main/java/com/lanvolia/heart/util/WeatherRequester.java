package com.lanvolia.heart.util;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the forecast of the session's city (cityId, set by WeatherLocator.searchCity) from the
 * backend and posts the reply text as message 4103; WeatherService hands it to
 * WeatherLocator.fetchWeather, which reads {"code":0,"data":{"daily_forecast":[...]}}.
 * Nothing is posted without a city or on a failed request.
 */
public class WeatherRequester {
    private static final String FORECAST_URL = "http://eu.api.example/weather/forecast?cityid=";
    private static WeatherRequester instance;

    public static synchronized WeatherRequester getInstance() {
        if (instance == null) {
            instance = new WeatherRequester();
        }
        return instance;
    }

    public void requestWeather(final Handler handler) {
        final String cityId = MelsaviaMyApplication.sharedInstance().getSession().getCityId();
        if (CommonUtil.isNullOrEmpty(cityId)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(FORECAST_URL + URLEncoder.encode(cityId, "UTF-8")).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    Message msg = handler.obtainMessage(4103, out.toString("UTF-8"));
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}
