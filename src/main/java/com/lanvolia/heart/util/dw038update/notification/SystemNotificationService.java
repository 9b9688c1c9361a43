package com.lanvolia.heart.util.dw038update.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

/**
 * The phone's battery events to the band as app notices ("App|text"): battery low with its level,
 * and charger connected. BATTERY_CHANGED only keeps the level.
 */
public class SystemNotificationService extends BroadcastReceiver {
    private int level = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / Math.max(1, scale);
            return;
        }
        if (!MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
            return;
        }
        String text = null;
        if (Intent.ACTION_BATTERY_LOW.equals(action)) {
            text = context.getString(R.string.phone_battery_low, Math.max(level, 0));
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            text = context.getString(R.string.phone_power_connected);
        }
        if (text != null) {
            CommonUtil.sendPublicCommand(context, context.getString(R.string.app_name) + "|" + text, 2);
        }
    }
}
