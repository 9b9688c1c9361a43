/*
 * Lists summaries of past GPS workouts and opens GpsRecordAct for the tapped one. initView shows
 * an empty list, then sends CMD_GPS_TOTAL_LIST_DATA, which registNotifications binds to
 * GpsTotalListCmd. The RES_GPS_TOTAL_LIST_DATA reply is passed through a Handler that replaces the
 * list and its adapter.
 */
package com.lanvolia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.adapter.GpsListAdapter;
import com.lanvolia.heart.command.GpsTotalListCmd;
import com.lanvolia.heart.model.TbV3GpsTotalModel;

import java.util.ArrayList;
import java.util.List;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * GPS运动列表
 */
@ELayout(Layout = R.layout.show_gps_list)
public class ShowGPSListAct extends IWOWNBaseAct implements View.OnClickListener, AdapterView.OnItemClickListener {
	GpsListAdapter adapter;
	@EWidget(id = R.id.lv_show_list)
	ListView listView;
	@EWidget(id = R.id.back)
	ImageView backButton;
	/**
	 * Always the same list the current adapter shows, so onItemClick positions index it directly.
	 */
	List<TbV3GpsTotalModel> models = new ArrayList<TbV3GpsTotalModel>();

	/**
	 * Created on the UI thread without an explicit looper, so the list is swapped on that thread
	 * even when a reply is delivered elsewhere.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each reply replaces both the list and the adapter instead of updating the existing
			// adapter.
			models = (List<TbV3GpsTotalModel>) msg.obj;
			adapter = new GpsListAdapter(ShowGPSListAct.this, models);
			listView.setAdapter(adapter);
		}
	};

	@Override
	public void handNotification(INotification notification) {
		if ("RES_GPS_TOTAL_LIST_DATA".equals(notification
				.getName())) {
			Message msg = Message.obtain();
			msg.obj = notification.getObj();
			handler.sendMessage(msg);
		}

	}

	@Override
	public void initView(View view, Bundle bundle) {
		adapter = new GpsListAdapter(this, models);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The request carries Boolean false as its payload.
		sendNotification(new Notification("CMD_GPS_TOTAL_LIST_DATA",
				this.mediatorName, Boolean.valueOf(false)));
		backButton.setOnClickListener(this);

	}

	@Override
	public String[] listNotificationInterests() {

		return new String[]{"RES_GPS_TOTAL_LIST_DATA",
				"RES_PROJECT_PUBLIC"};
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back:
				finish();
				break;

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped summary is passed to GpsRecordAct under the "model" extra.
		Intent intent = new Intent(ShowGPSListAct.this, GpsRecordAct.class);
		intent.putExtra("model", models.get(position));
		startActivity(intent);

	}

	@Override
	public void registNotifications() {
		// Binds the list request to GpsTotalListCmd; removeNotifications unbinds the same name.
		registNotification("CMD_GPS_TOTAL_LIST_DATA",
				new GpsTotalListCmd());

	}

	@Override
	public void removeNotifications() {
		removeNotification("CMD_GPS_TOTAL_LIST_DATA");

	}
}
