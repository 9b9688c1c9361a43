/*
 * Marks the band as disconnected when Bluetooth goes off, and posts sport reminder notifications.
 * checkState reads and updates the connection state held in the application object, then
 * broadcasts through the framework facade so listeners learn of the drop. showNotification is
 * static and needs only a Context; it creates its channel on first use and always posts under one
 * fixed id.
 */
package com.lanvolia.heart.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.SplshAct;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import org.aiven.framework.controller.control.imp.Facede;

/**
 * Bracelet connection watch (run by BluetoothService's 15 s timer) and the phone notification of
 * sport reminders.
 */
public class ConnectionReceiver {
    /**
     * Channel id reused across calls. Changing it makes a new channel and leaves the old one on
     * the device.
     */
    private static final String CHANNEL = "hinteen_noti";
    /**
     * One fixed id, so a new reminder replaces the one on screen instead of stacking beside it.
     */
    private static final int REMINDER_ID = 1996;

    /** Bluetooth switched off drops the link: the state is cleared and 1048626 (disconnected) sent. */
    public void checkState(Context context) {
        MelsaviaMyApplication app = MelsaviaMyApplication.sharedInstance();
        // It acts only while the state says connected. Once setConnect(false) runs, later timer
        // ticks with Bluetooth still off send nothing more.
        if (app.getStateModel().isConnect() && !app.isBluetoohEnable()) {
            app.getStateModel().setConnect(false);
            Facede.getInstance().sendNotification(new org.aiven.framework.model.controlMode.imp.Notification(
                    "CMD_PROJECT_PUBLIC", "", 1048626, ""));
        }
    }

    /** Posts the reminder with the alarm's title; a tap opens the app. */
    public static void showNotification(String title, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The lookup skips re-creating the channel on later
        // calls.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // Request code 0 with the same intent gives one shared PendingIntent for every reminder.
        // FLAG_IMMUTABLE is required on recent Android releases.
        PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, SplshAct.class),
                PendingIntent.FLAG_IMMUTABLE);
        // The builder takes a channel id only from API 26; older releases use the constructor
        // without one.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        // The app name is the title and the alarm title is the text. DEFAULT_ALL applies sound,
        // vibration and lights where the channel does not set them, and auto-cancel removes the
        // notification when it is tapped.
        builder.setSmallIcon(R.drawable.ic_launcher_alpha)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(title)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(intent);
        manager.notify(REMINDER_ID, builder.build());
    }
}
