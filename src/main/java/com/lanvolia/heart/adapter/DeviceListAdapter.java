/*
 * Lists bound bracelet devices with an icon, name, model, add time and in-use status. Each row is
 * split into a full-width left part and a right part of width rightWidth, and clicks on the right
 * part go to an OnRightClickListener with the row position. Device images load through one shared
 * FinalBitmap loader and display config set up in the constructor. Rows without an image path get
 * a bundled circle drawable, and missing text fields fall back to localized placeholders.
 */
package com.lanvolia.heart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.List;

import org.aiven.framework.controller.net.bitmap.FinalBitmap;
import org.aiven.framework.controller.net.bitmap.tsz.bitmap.core.BitmapDisplayConfig;

public class DeviceListAdapter extends BaseAdapter {
	private BitmapDisplayConfig bitmapConfig = null;
	private Context context;
	private List<TbV3BraceletDeviceModel> devices;
	private int rightWidth = 0;
	private RightClickAdapter.OnRightClickListener rightClickListener = null;
	private FinalBitmap bitmapLoader;

	public DeviceListAdapter(List<TbV3BraceletDeviceModel> devices, Context context
							, int rightWidth, RightClickAdapter.OnRightClickListener rightClickListener) {
		this.context = context;
		this.devices = devices;
		this.rightWidth = rightWidth;
		this.rightClickListener = rightClickListener;
		bitmapLoader = FinalBitmap.create(MelsaviaMyApplication.sharedInstance().getApplicationContext());
		bitmapConfig = bitmapLoader.loadDefautConfig();
		// One config serves every row: 200 by 200 output with a corner setting of 200.
		bitmapConfig.setBitmapHeight(200);
		bitmapConfig.setBitmapWidth(200);
		bitmapConfig.setCornerPx(200);
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup arg2) {
		DeviceViewHolder holder = null;
		if (contentView != null) {
			holder = (DeviceViewHolder) contentView.getTag();
		} else {
			holder = new DeviceViewHolder();
			contentView = LayoutInflater.from(context).inflate(R.layout.ui_device_list_item, null);
			holder.leftLayout = contentView.findViewById(R.id.item_left);
			holder.rightLayout = contentView.findViewById(R.id.item_right);
			holder.iconView = (ImageView) contentView.findViewById(R.id.ivOval);
			holder.nameText = (TextView) contentView.findViewById(R.id.tvDeviceName);
			holder.modelText = (TextView) contentView.findViewById(R.id.tvDeviceXingHao);
			holder.timeText = (TextView) contentView.findViewById(R.id.tvDeviceTime);
			holder.statusText = (TextView) contentView.findViewById(R.id.tvDeviceSate);
			holder.setButton = (TextView) contentView.findViewById(R.id.tvSet);
			contentView.setTag(holder);
		}

		// The left part is given the full row width and the right part exactly rightWidth, and
		// both are reset on each bind.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.leftLayout.setLayoutParams(param);
		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(rightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.rightLayout.setLayoutParams(param2);
		// The position is stored in the view's tag and read back on click, so the callback gets
		// the position from the latest bind, even on recycled rows.
		holder.rightLayout.setTag(position);
		holder.rightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null listener, clicks on the right part do nothing.
				if (rightClickListener != null)
				{
					int postion = (Integer) v.getTag();
					rightClickListener.onRightClick(v, postion);
				}
			}
		});
		TbV3BraceletDeviceModel device = devices.get(position);
		// orDefault substitutes the localized placeholder when the device field is missing.
		holder.nameText.setText(CommonUtil.orDefault(device.getBluetoothDeviceName(), context.getResources().getString(R.string.unbind_device)));
		holder.modelText.setText(CommonUtil.orDefault(device.getBluetoothDeviceModel(), context.getResources().getString(R.string.unknow_model)));
		// Only a non-empty path goes to the loader. Otherwise the fixed drawable is set, so a
		// recycled row does not keep another device's image.
		if (!CommonUtil.isNullOrEmpty(device.getPath())) {
			bitmapLoader.display(holder.iconView, CommonUtil.orDefault(device.getPath(), ""), bitmapConfig);
		} else {
			holder.iconView.setImageResource(R.drawable.device_big_circle);
		}

		holder.timeText.setText(CommonUtil.orDefault(device.getAddTime(), context.getResources().getString(R.string.unknow_time)));
		// enable arrives as text, and anything that does not parse counts as 0. Only a value that
		// parses to 1 shows the in-use label and the set button; otherwise the label is cleared
		// and the button hidden.
		if (CommonUtil.parseIntOr(device.getEnable(), 0) == 1) {
			holder.statusText.setText(R.string.using);
			holder.setButton.setVisibility(View.VISIBLE);
		} else {
			holder.statusText.setText("");
			holder.setButton.setVisibility(View.GONE);
		}
		return contentView;
	}

	class DeviceViewHolder {
		ImageView iconView;
		TextView nameText;
		TextView modelText;
		TextView timeText;
		TextView statusText;
		TextView setButton;
		View leftLayout;
		View rightLayout;
	}
}
