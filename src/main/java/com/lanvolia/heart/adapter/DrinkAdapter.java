/*
 * Binds a list of drink reminder records to rows built in code, each a text column followed by a
 * red delete icon. getView builds a row only when none is recycled, then rebinds the text, the
 * position tag and the scroll state on every call. The delete click reads that tag, so it reports
 * the position the row shows now, not the one it was built for.
 */
package com.lanvolia.heart.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.heart.model.TbV3DrinkModel;

import java.util.List;

/**
 * Drink reminder rows for SwipeListView: date, time and text on the left part, a delete part
 * rightWidth px wide on the right, whose click reports the row to the listener.
 */
public class DrinkAdapter extends BaseAdapter {
    private Context context;
    private List<TbV3DrinkModel> drinks;
    private int rightWidth;
    private RightClickAdapter.OnRightClickListener listener;
    /**
     * When true, times show as 24-hour HH:mm; otherwise they show as 12-hour with an AM or PM
     * suffix.
     */
    private boolean is24Hour;

    public DrinkAdapter(Context context, List<TbV3DrinkModel> drinks, int rightWidth,
                        RightClickAdapter.OnRightClickListener listener, boolean is24Hour) {
        this.context = context;
        this.drinks = drinks;
        this.rightWidth = rightWidth;
        this.listener = listener;
        this.is24Hour = is24Hour;
    }

    @Override
    public int getCount() {
        return drinks.size();
    }

    @Override
    public Object getItem(int position) {
        return drinks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            // 12 dp converted to pixels with the screen density, e.g. 36 px at density 3.0.
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            row = new LinearLayout(context);
            LinearLayout left = new LinearLayout(context);
            left.setOrientation(LinearLayout.VERTICAL);
            left.setPadding(pad, pad, pad, pad);
            TextView timeText = new TextView(context);
            timeText.setTextSize(18);
            TextView contentText = new TextView(context);
            left.addView(timeText);
            left.addView(contentText);
            ImageView right = new ImageView(context);
            right.setImageResource(android.R.drawable.ic_menu_delete);
            right.setBackgroundColor(Color.RED);
            right.setScaleType(ImageView.ScaleType.CENTER);
            // The text column fills the whole row width, so the delete part laid out after it lies
            // past the right edge and shows only when the row is scrolled sideways.
            row.addView(left, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            row.addView(right, new LinearLayout.LayoutParams(rightWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the Integer set on each bind, and the listener may be null.
                    if (listener != null) listener.onRightClick(v, (Integer) v.getTag());
                }
            });
        }
        // A recycled row may still be scrolled open from an earlier swipe; resetting the scroll
        // hides its delete part again.
        row.scrollTo(0, 0);
        LinearLayout left = (LinearLayout) row.getChildAt(0);
        row.getChildAt(1).setTag(position);
        TbV3DrinkModel drink = drinks.get(position);
        ((TextView) left.getChildAt(0)).setText(String.format("%04d-%02d-%02d  ", drink.getYear(), drink.getMonth(), drink.getDay())
                + formatTime(drink.getHour(), drink.getMinute()));
        ((TextView) left.getChildAt(1)).setText(drink.getPushContent());
        return row;
    }

    private String formatTime(int hour, int minute) {
        if (is24Hour) return String.format("%02d:%02d", hour, minute);
        // Hours 0 and 12 both show as 12: hour 0 gives 12 AM, hour 12 gives 12 PM, and 13:05 gives
        // 01:05 PM.
        int h = hour % 12 == 0 ? 12 : hour % 12;
        return String.format("%02d:%02d %s", h, minute, hour >= 12 ? "PM" : "AM");
    }
}
