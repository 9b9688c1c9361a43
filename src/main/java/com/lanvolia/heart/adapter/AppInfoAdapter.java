/*
 * Shows installed apps, each with a checkbox whose state is kept in preferences under the app's
 * name. getView reads the stored value, passing the model's own flag with the key, and a click on
 * the box flips that value and writes it back. Because the box is drawn from the stored value on
 * each bind, the display follows preferences rather than the model alone.
 */
package com.lanvolia.heart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.model.ApkInfo;
import com.lanvolia.heart.util.PrefsUtil;

import java.util.List;

public class AppInfoAdapter extends BaseAdapter {

	private List<ApkInfo> apps;
	private Context context;
	/**
	 * Keeps the caller's list itself; its size drives getCount.
	 */
	public AppInfoAdapter(List< ApkInfo> apps,Context context){
		this.apps= apps;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int arg0) {
		return apps.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup arg2) {
		View view = null;
		AppInfoViewHolder holder = null;
		if(contentView != null){
			view = contentView;
			holder = (AppInfoViewHolder)view.getTag();
		}else{
			holder= new AppInfoViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.item_app_info, arg2, false);
			holder.iconView = (ImageView)view.findViewById(R.id.item_icon);
			holder.nameText = (TextView)view.findViewById(R.id.item_name);
			holder.checkBox = (CheckBox)view.findViewById(R.id.item_checkbox);
			view.setTag(holder);
		}
		final ApkInfo apkInfo = apps.get(position);

		// Set on every bind, so a recycled checkbox updates the app now in its row.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Flips the stored value the box shows, redraws, then stores the new value under the app name.
				apkInfo.setCheck(PrefsUtil.getBoolean2(context, apkInfo.getAppName(), apkInfo.isCheck()) ? false : true);
				notifyDataSetChanged();
				PrefsUtil.putBoolean2(context, apkInfo.getAppName(),apkInfo.isCheck());
			}
		});
		holder.iconView.setImageDrawable(apkInfo.getDrawable());
		holder.nameText.setText(apkInfo.getAppSimpleName());
		// Read on every bind so the box matches the stored choice for this app name.
		boolean b = PrefsUtil.getBoolean2(context, apkInfo.getAppName(), apkInfo.isCheck());
		holder.checkBox.setChecked(b);
		return view;
	}
	
	class AppInfoViewHolder{
		ImageView iconView;
		TextView nameText;
		CheckBox checkBox;
	}
}
