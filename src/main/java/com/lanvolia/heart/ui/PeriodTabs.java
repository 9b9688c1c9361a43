/*
 * Two-tab selector that keeps the chosen period in dateType, colours the selected tab and
 * broadcasts the choice through the framework's Facede notification. select sends the broadcast on
 * every click and again each time the view is attached, so the screen receives the current period
 * whenever the tabs reappear.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.model.controlMode.imp.Notification;

/**
 * 周/月标签（子视图 tvWeek、tvMonth）：所在界面显示时和点击时发送 1048634，SleepStatusAct 与 DetailSportAct 据此切换周、月页面。
 */
public class PeriodTabs extends LinearLayout implements View.OnClickListener {

    private String dateType = "TAG_DATE_WEEK";

    public PeriodTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Requires child views with ids tvWeek and tvMonth in the inflated layout.
        findViewById(R.id.tvWeek).setOnClickListener(this);
        findViewById(R.id.tvMonth).setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        select(dateType);
    }

    @Override
    public void onClick(View v) {
        // Any click not on tvMonth selects the week.
        select(v.getId() == R.id.tvMonth ? "TAG_DATE_MONTH" : "TAG_DATE_WEEK");
    }

    private void select(String type) {
        dateType = type;
        boolean week = "TAG_DATE_WEEK".equals(type);
        ((TextView) findViewById(R.id.tvWeek)).setTextColor(getResources().getColor(week ? R.color.deep_yellow : R.color.colorglay));
        ((TextView) findViewById(R.id.tvMonth)).setTextColor(getResources().getColor(week ? R.color.colorglay : R.color.deep_yellow));
        // Sent even when the tab was already selected, so repeated clicks send repeated
        // notifications.
        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048634, type));
    }
}
