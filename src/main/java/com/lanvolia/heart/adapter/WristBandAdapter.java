/*
 * Lists scanned band objects as two-line TextViews, the name above the device id, reusing recycled
 * TextViews and changing only their text. The ArrayList passed in is kept as the backing list, so
 * changes to it show once the adapter is notified.
 */
package com.lanvolia.heart.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.melsavia.android_melsavia_ble.model.WristBand;

import java.util.ArrayList;

/**
 * One row per scanned band: its name and its address.
 */
public class WristBandAdapter extends BaseAdapter {
    private Context context;
    /**
     * A row's position in this list is also its item id.
     */
    private ArrayList<WristBand> bands;

    public WristBandAdapter(Context context, ArrayList<WristBand> bands) {
        this.context = context;
        this.bands = bands;
    }

    @Override
    public int getCount() {
        return bands.size();
    }

    @Override
    public Object getItem(int position) {
        return bands.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            // 16 dp converted to pixels.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            row = new TextView(context);
            row.setPadding(pad, pad, pad, pad);
            row.setTextSize(16);
        }
        WristBand band = bands.get(position);
        // A band without a name shows the unknow string resource instead of the text null.
        String name = band.getDeviceName() == null ? context.getString(R.string.unknow) : band.getDeviceName();
        row.setText(name + "\n" + band.getDeviceId());
        return row;
    }
}
