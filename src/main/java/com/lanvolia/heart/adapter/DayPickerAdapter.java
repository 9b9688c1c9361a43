/*
 * Displays day rows, each with a label and a checkbox drawn on or off from the model's checked
 * flag. The adapter sets no click handlers, so the caller must change the flag on the models and
 * then call notifyDataSetChanged.
 */
package com.lanvolia.heart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.model.AlarmModel;

import java.util.ArrayList;

public class DayPickerAdapter extends BaseAdapter {

	private ArrayList<AlarmModel> days;
	private Context context;
	public DayPickerAdapter(Context context, ArrayList<AlarmModel> days){
		this.context= context;
		this.days = days;
	}
	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public Object getItem(int arg0) {
		return days.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup arg2) {
		View view= null;
		DayPickerViewHolder holder = null;
        // Fetched before the recycling branch because both new and recycled rows need it.
        final AlarmModel model = days.get(position);
		if(contentView != null){
			view= contentView;
			holder=(DayPickerViewHolder)view.getTag();
		}else{
			holder= new DayPickerViewHolder();
			
	        view= LayoutInflater.from(context).inflate(R.layout.ui_datapicker_item, null);
	        holder.dayText =(TextView)view.findViewById(R.id.textView);
	        holder.checkBox =(TextView)view.findViewById(R.id.checkBox);
	        // Made visible once at inflation, and recycled rows keep that visibility.
	        holder.checkBox.setVisibility(View.VISIBLE);
	        view.setTag(holder);
		}
        holder.dayText.setText(model.getDay());
        // The background drawable stands in for a checkbox, so it is reset on every bind to match
        // the model.
        if(model.isCheck()){
        	holder.checkBox.setBackgroundResource(R.drawable.dx_checkbox_on);
        }else{
        	holder.checkBox.setBackgroundResource(R.drawable.dx_checkbox_off);
        }
        
		return view;
	}
	
	class DayPickerViewHolder{
		TextView dayText;
		TextView checkBox;
	}
}
