/*
 * Shows each record map as one padded TextView line, reusing recycled TextViews and splitting the
 * seconds count into hours, minutes and seconds. A new click listener is set on every bind so that
 * it captures the position being shown, not the one the recycled row first had.
 */
package com.lanvolia.heart.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * One row per ECG record: its time of day ("TIME", seconds) and heart rate ("DPM"). A row click
 * reports the position to the listener.
 */
public class EcgListAdapter extends BaseAdapter {
    /**
     * Raw maps, read only through the keys TIME and DPM.
     */
    private List<Map> records;
    private Context context;
    private EcgItemClickListener listener;

    public interface EcgItemClickListener {
        void onItemClick(int position);
    }

    public EcgListAdapter(List<Map> records, Context context, EcgItemClickListener listener) {
        this.records = records;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            row = new TextView(context);
            row.setPadding(pad, pad, pad, pad);
            row.setTextSize(18);
        }
        Map record = records.get(position);
        // TIME must be an Integer; a missing or differently typed value fails here with an
        // exception.
        int time = (Integer) record.get("TIME");
        // The seconds are split into hours, minutes and seconds, so 3725 gives 01:02:05. DPM is
        // printed as it is, so a missing value shows as null.
        row.setText(String.format("%02d:%02d:%02d    %s bpm", time / 3600, time / 60 % 60, time % 60, record.get("DPM")));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(position);
            }
        });
        return row;
    }
}
