/*
 * Builds seven labelled bars for BarChartView from a JSON array of values, starting at the current
 * week's first day, and in the current week limits selection to the days up to today.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvolia.heart.util.DateUtils;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Week bar chart: seven day values from a JSON array, labelled with the weekday names. In the
 * current week the days after today cannot be selected.
 */
public class DetailSportChart extends BarChartView {

    public DetailSportChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChartData(String jsonArray, int target, boolean showTarget, boolean currentWeek) {
        Calendar day = Calendar.getInstance();
        // Stays at 6, the last day, when the week start cannot be parsed, so no day is blocked.
        int today = 6;
        try {
            day.setTime(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(DateUtils.getCurrentWeek()));
            // Whole days elapsed since local midnight of the week's first day: 0 on the first day,
            // 6 on the last.
            today = (int) ((System.currentTimeMillis() - day.getTimeInMillis()) / 86400000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.getDefault());
        Bar[] bars = new Bar[7];
        try {
            JSONArray values = new JSONArray(jsonArray);
            for (int i = 0; i < 7; i++) {
                // Missing or non-numeric entries become 0; labels are the device locale's short
                // weekday names.
                bars[i] = new Bar(weekday.format(day.getTime()), (float) values.optDouble(i, 0));
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On malformed JSON the chart keeps its previous bars and selection limit.
            return;
        }
        lastSelectable = currentWeek ? today : Integer.MAX_VALUE;
        setItems(bars, target, showTarget);
    }
}
