/*
 * Lists pace entries, each shown as a distance, a pace text and a horizontal bar. The bar's width
 * grows with the pace, scaled so that the target time maps to 600 pixels, plus a fixed 10 dp
 * offset.
 */
package com.lanvolia.heart.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.model.entry.PaceListEntry;

import java.util.ArrayList;
import java.util.List;

import org.aiven.framework.controller.util.Utils;

public class PaceListAdapter extends BaseAdapter {
    List<PaceListEntry> paces = new ArrayList<PaceListEntry>();
    Context context;
    /**
     * Target time in seconds; it sets the bar scale and must be non-zero.
     */
    int targetSeconds;

    public PaceListAdapter(Context context, List<PaceListEntry> paces, int targetSeconds) {
        this.context = context;
        this.paces = paces;
        this.targetSeconds = targetSeconds;
    }

    @Override
    public int getCount() {
        return paces.size();
    }

    @Override
    public Object getItem(int position) {
        return paces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup arg2) {
        View view = null;
        PaceViewHolder holder = null;
        if (contentView != null) {
            view = contentView;
            holder = (PaceViewHolder) view.getTag();
        } else {
            holder = new PaceViewHolder();
            view = View.inflate(context, R.layout.detail_sport_list_item, null);
            holder.distanceText = (TextView) view.findViewById(R.id.item_tv_distance);
            holder.paceText = (TextView) view.findViewById(R.id.item_tv_pace);
            holder.paceBar = (TextView) view.findViewById(R.id.item_tv_pace_view);
            view.setTag(holder);
        }

        holder.distanceText.setText(paces.get(position).getDistence() + "");
        // Pace is in seconds: 330 shows as 5'30''.
        holder.paceText.setText(paces.get(position).getPace() / 60 + "'" + paces.get(position).getPace() % 60 + "''");
        float baseWidth = 600;
        // 600 pixels cover the target expressed in minutes, so a target of 600 seconds gives 60
        // pixels per minute.
        float pixelPerSecond = baseWidth / (targetSeconds / 60.0f);
        ViewGroup.LayoutParams lp =  holder.paceBar.getLayoutParams();
        // Continuing that example, a 330-second pace is 5.5 minutes, so the bar is 330 pixels plus
        // 10 dp. Even a zero pace keeps the 10 dp stub.
        lp.width = Utils.dip2px(context,10) + (int) (pixelPerSecond * (paces.get(position).getPace() / 60.0f));
        lp.height =  Utils.dip2px(context,20);
        holder.paceBar.setLayoutParams(lp);
        return view;
    }

    class PaceViewHolder {
        TextView distanceText;
        TextView paceText;
        TextView paceBar;
    }

}
