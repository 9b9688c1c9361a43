/*
 * Converts each Integer series into a Float series and hands the result to the parent's setData,
 * which does all the drawing.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * StepFrequencyChartView for heart-rate samples, which come as Integer series.
 */
public class SportHeartChartView extends StepFrequencyChartView {

    public SportHeartChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Raw List: a List<List<Integer>> overload would clash with the parent's setData by erasure.
    @Override
    public void setData(List data) {
        List<List<Float>> series = new ArrayList<>();
        for (Object part : data) {
            List<Float> values = new ArrayList<>();
            for (Object v : (List) part) {
                // Each element must be a Number; any other type throws ClassCastException here.
                values.add(((Number) v).floatValue());
            }
            series.add(values);
        }
        super.setData(series);
    }
}
