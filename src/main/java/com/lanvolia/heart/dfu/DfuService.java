/*
 * Nordic DFU service subclass that, on creation, moves itself to the foreground with a
 * notification so the firmware transfer keeps running. On API 26 and above it first registers a
 * high-importance channel named after the app, and the notification refers to that channel by id.
 * Tapping the notification opens SplshAct. getNotificationTarget returns null, so no activity
 * class is handed to the base service.
 */
package com.lanvolia.heart.dfu;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.SplshAct;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 唯一的渠道id
        String NOTIFICATION_CHANNEL_ID = "hinteen_noti";
        // Channels exist only from Android 8.0. On older versions this block is skipped and the
        // channel id set on the builder has no effect.
        if (Build.VERSION.SDK_INT >= 26) {
            //Android 8.0
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.server_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setLightColor(getResources().getColor(R.color.color_gray_base));
            mChannel.setDescription(description);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                SplshAct.class), 0);
        Bitmap bmp = BitmapFactory.decodeResource(
                MelsaviaMyApplication.sharedInstance().getResources(), R.drawable.ic_launcher);
        Notification notification = new NotificationCompat.Builder(this)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_launcher_alpha)
                .setTicker(getString(R.string.app_name))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText((CharSequence) getResources().getString(R.string.server_name))
                .setLargeIcon(bmp)
                .setContentIntent(pendingIntent)
                .setChannelId(NOTIFICATION_CHANNEL_ID).build();
        // startForeground is called at the end of onCreate, so the service holds its foreground
        // notification from the moment it is created.
        startForeground(1995, notification);
    }
}
