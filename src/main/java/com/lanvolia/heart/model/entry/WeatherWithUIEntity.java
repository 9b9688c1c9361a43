/*
 * Immutable weather values for the band, all set in the constructor.
 */
package com.lanvolia.heart.model.entry;

/**
 * 发给手环的天气：weather 为天气序号文本（可能是 "null"），temp 为平均温度文本。
 */
public class WeatherWithUIEntity {

    private String weather;
    private String temp;
    private int pm;

    public WeatherWithUIEntity(String weather, String temp, int pm) {
        this.weather = weather;
        this.temp = temp;
        this.pm = pm;
    }

    public String getWeather() { return weather; }
    public String getTemp() { return temp; }
    public int getPm() { return pm; }

    @Override
    public String toString() {
        // Plain text, not JSON. A null weather prints as the word null, e.g. weather=null,
        // temp=21, pm=0.
        return "weather=" + weather + ", temp=" + temp + ", pm=" + pm;
    }
}
