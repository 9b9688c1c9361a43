/*
 * Binds an array of SportNewType values to rows built in code, with the icon on the left and the
 * name on the right. The row structure is made once per recycled view, and each bind only swaps
 * the image resource and the text, found by child index.
 */
package com.lanvolia.heart.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.heart.util.SportNewType;

/**
 * One row per sport type: its icon and its name.
 */
public class SportTypeAdapter extends BaseAdapter {
    private Context context;
    /**
     * The array is kept as passed in, and its length is the row count.
     */
    private SportNewType[] types;

    public SportTypeAdapter(Context context, SportNewType[] types) {
        this.context = context;
        this.types = types;
    }

    @Override
    public int getCount() {
        return types.length;
    }

    @Override
    public Object getItem(int position) {
        return types[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            // The icon is a square four times the padding, 48 dp. It must stay child 0, because
            // binding casts child 0 to ImageView.
            row.addView(new ImageView(context), new LinearLayout.LayoutParams(pad * 4, pad * 4));
            TextView name = new TextView(context);
            name.setTextSize(16);
            // Left padding alone separates the name from the icon; the name must stay child 1.
            name.setPadding(pad, 0, 0, 0);
            row.addView(name);
        }
        SportNewType type = types[position];
        ((ImageView) row.getChildAt(0)).setImageResource(type.getSportRes());
        ((TextView) row.getChildAt(1)).setText(type.getSportName());
        return row;
    }
}
