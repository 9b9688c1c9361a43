/*
 * Renders each GPS total model as a two-line TextView: the start time on the first line, then the
 * four workout figures separated by spaces. Rows are recycled, and only their text changes on each
 * bind.
 */
package com.lanvolia.heart.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.model.TbV3GpsTotalModel;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.DateUtils;

import java.util.List;

/**
 * One row per GPS workout: its start time, then distance, duration, pace and calories,
 * formatted as in GpsRecordAct.
 */
public class GpsListAdapter extends BaseAdapter {
    private Context context;
    private List<TbV3GpsTotalModel> models;

    public GpsListAdapter(Context context, List<TbV3GpsTotalModel> models) {
        this.context = context;
        this.models = models;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            // 16 dp converted to pixels and used on all four sides.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            row = new TextView(context);
            row.setPadding(pad, pad, pad, pad);
            row.setTextSize(16);
        }
        TbV3GpsTotalModel model = models.get(position);
        // Distance and pace are rounded to two decimals through CommonUtil.roundToScale. Pace is
        // then multiplied by 60 and goes through the same duration formatter as the total time.
        // Calories are cast to int, which drops the fraction (123.9 becomes 123), and are passed
        // as a string argument to the calerie format resource.
        row.setText(DateUtils.formatDate(model.getStart_time(), "yyyy-MM-dd HH:mm") + "\n"
                + CommonUtil.roundToScale(model.getTotalDistance(), 2, 0d) + " " + context.getString(R.string.distance_km)
                + "   " + DateUtils.formatDuration(model.getTotalTime())
                + "   " + DateUtils.formatDuration(60 * CommonUtil.roundToScale(model.getAvg_pace(), 2, 0d))
                + "   " + context.getString(R.string.calerie, (int) model.getTotalCalories() + ""));
        return row;
    }
}
