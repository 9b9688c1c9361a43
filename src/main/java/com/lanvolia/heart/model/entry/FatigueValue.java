/*
 * Holds one day's fatigue summary as plain fields, filled either through the four-argument
 * constructor or through the setters.
 */
package com.lanvolia.heart.model.entry;

/**
 * 一天的疲劳度：平均、最大、最小。date 为 yyyyMMdd。
 */
public class FatigueValue {

    private String date;
    private int avg;
    private int max;
    private int min;

    public FatigueValue() {
    }

    /**
     * The values are stored as given. Nothing checks that min <= avg <= max or that date has the
     * yyyyMMdd shape.
     */
    public FatigueValue(String date, int avg, int max, int min) {
        this.date = date;
        this.avg = avg;
        this.max = max;
        this.min = min;
    }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public int getAvg() { return avg; }
    public void setAvg(int avg) { this.avg = avg; }

    public int getMax() { return max; }
    public void setMax(int max) { this.max = max; }

    public int getMin() { return min; }
    public void setMin(int min) { this.min = min; }
}
