/*
 * Builds a two-wheel year and month picker. The constructor reads the session's stored birth text
 * and fills one WheelView with every year from 1900 to the current one and another with 01 to 12.
 * It then selects the birth's year and month. Callers attach their own select listeners
 * afterwards, and these receive wheel indexes along with the shown texts.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Year and month wheels side by side, starting on the stored birth (default 1988-03).
 */
public class TimePickerView extends LinearLayout {
    private static final int FIRST_YEAR = 1900;
    private WheelView yearView, monthView;

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int year = 1988, month = 3;
        try {
            // Expects text beginning year-month, e.g. "1995-07-12" gives 1995 and 7. A null
            // session or birth, a short split or a non-number all land in the catch.
            String[] birth = MelsaviaMyApplication.sharedInstance().getSession().getBirth().split("-");
            year = Integer.parseInt(birth[0]);
            month = Integer.parseInt(birth[1]);
        } catch (Exception e) {
            // no stored birth: keep the default
        }
        ArrayList<String> years = new ArrayList<>();
        for (int y = FIRST_YEAR; y <= Calendar.getInstance().get(Calendar.YEAR); y++) {
            years.add(String.valueOf(y));
        }
        ArrayList<String> months = new ArrayList<>();
        for (int m = 1; m <= 12; m++) {
            months.add(m < 10 ? "0" + m : String.valueOf(m));
        }
        yearView = new WheelView(context, null);
        yearView.setData(years);
        // The wheel index is the offset from 1900, so 1995 selects index 95; setDefault clamps a
        // year outside the list to its ends.
        yearView.setDefault(year - FIRST_YEAR);
        monthView = new WheelView(context, null);
        monthView.setData(months);
        monthView.setDefault(month - 1);
        // Zero width with weight 1 on both gives each wheel half the width.
        addView(yearView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(monthView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public void setYearListener(WheelView.OnSelectListener listener) {
        yearView.setOnSelectListener(listener);
    }

    public void setMonthListener(WheelView.OnSelectListener listener) {
        monthView.setOnSelectListener(listener);
    }
}
