/*
 * Lists alarms, each with an on/off switch. getView formats each alarm's hour and minute in
 * 24-hour or AM/PM form, a choice fixed at construction. A click on the switch toggles the alarm's
 * checked state in place, reports the alarm to the AlarmCheckListener and redraws the list. The
 * adapter keeps the caller's list itself, so toggles change the caller's models.
 */
package com.lanvolia.heart.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.model.AlarmModel;

import java.util.ArrayList;

public class AlarmListAdapter extends BaseAdapter {
	private ArrayList<AlarmModel> alarms = null;
	private Context context;
	AlarmCheckListener checkListener;
	private boolean use24Hour;
	public AlarmListAdapter(Context con,ArrayList<AlarmModel> data,boolean use24Hour, AlarmCheckListener checkListener){
		this.context = con;
        this.alarms = data;
        this.use24Hour=use24Hour;
		this.checkListener = checkListener;
	}
	/**
	 * Called after each switch toggle, with the alarm already updated.
	 */
	public interface AlarmCheckListener
	{
		void onCheck(AlarmModel model);
	}
	@Override
	public int getCount() {
		return alarms.size();
	}
	@Override
	public Object getItem(int arg0) {
		return alarms.get(arg0);
	}
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	@Override
	public View getView(int position, View contentView, ViewGroup arg2) {
		View view = null;
		AlarmViewHolder holder = null;
		if(contentView != null){
			view = contentView;
			holder =(AlarmViewHolder)view.getTag();
		}else{
			holder = new AlarmViewHolder();
			view = View.inflate(context, R.layout.ui_alarm_setting_item, null);
			holder.timeText =(TextView)view.findViewById(R.id.tvTime);
			holder.switchView = (TextView)view.findViewById(R.id.checkBox);
			holder.tipText =(TextView)view.findViewById(R.id.tvTip);
			holder.amPmText=(TextView)view.findViewById(R.id.aPTime);
			view.setTag(holder);
		}
		final AlarmModel alarm = this.alarms.get(position);
		if(use24Hour){
			holder.amPmText.setVisibility(View.INVISIBLE);
			// Hours below 10 get a leading zero, and so do minutes 0 to 9, so hour 7 and minute 5
			// give "07:05".
			String newHour=(alarm.getHour() < 10)?"0"+alarm.getHour()+":":alarm.getHour()+":";
			newHour+= (alarm.getMinute()>=0&&alarm.getMinute()<10)?"0"+alarm.getMinute(): alarm.getMinute()+"";
			holder.timeText.setText(newHour);
		}else{
			holder.amPmText.setVisibility(View.VISIBLE);
			holder.amPmText.setText("AM");
			int hour=alarm.getHour();
			int day=1;
			// day 2 stands for PM: 13 becomes 1 PM, 12 stays 12 PM, and 0 becomes 12 AM.
			if(hour > 12){
				hour = hour - 12;
				day = 2;
			}
			if(hour == 12){
				day = 2;
			}
			// Checked after the subtraction, so only hour 0 reaches this case.
			if(hour==00){
				hour=12;
			}
			holder.amPmText.setText(day == 2?"PM":"AM");
			String newHour=(hour < 10)?"0"+hour+":":hour+":";
			newHour+= (alarm.getMinute()>=0&&alarm.getMinute()<10)?"0"+alarm.getMinute(): alarm.getMinute()+"";
			holder.timeText.setText(newHour);
		}

		// A fresh listener is set on every bind, so a recycled switch acts on the alarm now in its
		// row.
		holder.switchView.setOnClickListener(new View.OnClickListener()
		{
			AlarmModel model = alarm;

			@Override
			public void onClick(View arg0) {
				if(alarm.isCheck()){
					alarm.setIsCheck(false);
				}else{
					alarm.setIsCheck(true);
					alarm.setMinute(model.getMinute());
					alarm.setHour(model.getHour());
				}
				// checkListener is called without a null check, so the constructor must receive
				// one.
				checkListener.onCheck(alarm);
				notifyDataSetChanged();
			}
		});
		if(alarm.isCheck()){
			holder.switchView.setBackgroundResource(R.drawable.ic_switch_on);
		}else{
			holder.switchView.setBackgroundResource(R.drawable.ic_switch_off);
		}
		holder.tipText.setText(alarm.getDay());
		return view;
	}
	class AlarmViewHolder{
		TextView timeText;
		TextView switchView;
		TextView tipText;
		TextView amPmText;
	}
}
