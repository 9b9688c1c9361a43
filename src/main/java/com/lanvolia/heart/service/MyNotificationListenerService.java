/*
 * Each posted notification first passes a per-device "CLOSE_ALL" switch. Its package is then
 * matched against seven fixed apps, each with a per-device toggle, or, for any other package,
 * against a per-package flag. postAppNotice then builds the text, drops noise and quick repeats,
 * and hands the result to CommonUtil. onCreate goes to the foreground and starts BluetoothService.
 * When listener access is already granted, it also starts a 30-second check that
 * onListenerConnected must satisfy, or else the component is toggled. isRunning and isChecked are
 * shared between these lifecycle callbacks, while lastPostTime and lastNotifyKey hold the last
 * forwarded text for de-duplication.
 */
package com.lanvolia.heart.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.SplshAct;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import org.aiven.framework.controller.util.imp.log.Logs;

/**
 * Listens to posted notifications and forwards selected ones as "app|title:content" text through
 * CommonUtil.sendPublicCommand. It also tries to keep itself bound and running.
 */
public class MyNotificationListenerService extends NotificationListenerService {

    /**
     * 上下文对象
     */
    private Context context;

    private boolean enabled = true;
    /**
     * True from onCreate until onDestroy. onListenerDisconnected restarts the listener only while
     * it is set.
     */
    boolean isRunning;
    /**
     * A starting time of 0 keeps the first duplicate check outside the 2-second window, so the
     * first text is always forwarded.
     */
    long lastPostTime=0;
    String lastNotifyKey = "";

    /**
     * Reads context, so it must run after onCreate assigns it. It uses the same channel id
     * "hinteen_noti" and notification id 1995 as GpsService.
     */
    private void startForegroundNotice() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("hinteen_noti", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(getResources().getColor(R.color.color_gray_base));
            channel.setDescription(getString(R.string.server_name));
            notificationManager.createNotificationChannel(channel);
        }

        Intent notificationIntent = new Intent(this, SplshAct.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Bitmap largeIcon = BitmapFactory.decodeResource(MelsaviaMyApplication.sharedInstance().getResources(),R.drawable.ic_launcher);

        Notification notification =new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_launcher_alpha)
                .setTicker(getString(R.string.app_name))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText((CharSequence) getResources().getString(R.string.server_name))
                .setLargeIcon(largeIcon)
                .setContentIntent(pendingIntent)
                .setChannelId("hinteen_noti").build();


        // BluetoothService is started here, with startForegroundService on API 26 and later and
        // startService before that.
        Intent intent = new Intent(this,BluetoothService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }else {
            startService(intent);
        }
        startForeground(1995, notification);

    }


    /**
     * Notification.extras exists from API 19, hence the target annotation. The text comes from
     * EXTRA_TEXT, falling back to EXTRA_SUMMARY_TEXT when that is null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void postAppNotice(Notification notification,String appName) {
        Bundle extras = notification.extras;
        if (extras!=null&&!extras.isEmpty()){
            String title = extras.getString(Notification.EXTRA_TITLE) ;
            CharSequence tickerText = extras.getCharSequence(Notification.EXTRA_TEXT) ;
            if (tickerText == null)
                tickerText = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);

            // For G-mail the expanded text replaces it, with line breaks turned into colons. For
            // example, "Subject\nBody" becomes "Subject:Body".
            if (appName.equals("G-mail")) {
                CharSequence gmailContent = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                if (gmailContent != null) {
                    tickerText = gmailContent.toString().replace("\n", ":");
                }
            }
            String content="";
            if (tickerText!=null){
                content = tickerText.toString().trim();
            }

            // Text that is empty after trimming is never forwarded. A missing title only becomes
            // an empty string.
            if (CommonUtil.isNullOrEmpty(content)) {
                return;
            }

            if (shouldFilter(appName, content)) {
                return;
            }
            if (CommonUtil.isNullOrEmpty(title))
                title = "";

            Logs.logPint("通知的消息:", "标题:" + title + ",内容:" + content);
            // For example, app "WhatsApp", title "Group" and text "hello" give
            // "WhatsApp|Group:hello". The whole string is the duplicate key, so identical text
            // from different apps is still sent.
            String postContent = appName + "|" + title+":"+content;
            if (isDuplicate(postContent)) {
                return;
            }
            CommonUtil.sendPublicCommand(this, postContent, 2);
        }
    }

    /**
     * Returns true when the same text arrives within 2000 ms of the last one seen. A repeat also
     * refreshes the time, so the same key arriving at 0, 1500, 3000 and 5500 ms is sent only at 0
     * and 5500. Math.abs keeps a backwards clock jump inside the window check.
     */
    private boolean isDuplicate(String notifyKey) {
        boolean result = false;
        long currentTimePosted = System.currentTimeMillis();
        if (Math.abs(currentTimePosted - lastPostTime) < 2000 && lastNotifyKey.equals(notifyKey)) {
            lastPostTime = System.currentTimeMillis();
            return true;
        }
        // Only a text that is not a repeat replaces the stored key.
        lastNotifyKey = notifyKey;
        lastPostTime = currentTimePosted;
        return result;
    }

    /**
     * Drops Skype presence texts: "AVAILABLE" and "NOT CONNECTED" compared ignoring case, plus two
     * Chinese texts matched exactly. Also drops WeChat texts containing "RUNNING" in any case, or
     * containing one Chinese phrase.
     */
    private boolean shouldFilter(String appName, String content) {
        if (appName.equals("Skype") && (content.toUpperCase().equals("AVAILABLE") || content.toUpperCase().equals("NOT CONNECTED")))
            return true;
        if (appName.equals("Skype") && (content.equals("在线") || content.equals("未接通")))
            return true;
        if (appName.equals("WeChat") && content.toUpperCase().contains("RUNNING")) {
            return true;
        }
        if (appName.equals("WeChat") && content.contains("正在运行")) {
            return true;
        }
        return false;

    }


    /**
     * The secure setting holds flattened component names separated by ':'. Access counts as
     * granted when any entry belongs to this package, and a missing or empty value gives false.
     */
    private boolean isListenerEnabled() {
        String pkgName = getPackageName();
        String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        Log.d("fitband", "isEnabled: "+flat);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                // unflattenFromString returns null for malformed entries, which are skipped.
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // 通知是否被检测过，30秒未检测过执行重启通知操作
    private boolean isChecked = false;

    /**
     * Clears isChecked, then checks it again after 30 s on the main looper. onListenerConnected
     * sets it, so a listener that has not connected by then gets restartListener. The log only
     * records which path was taken.
     */
    private void scheduleReEnableCheck() {
        Log.i("Tag1", "消息通知：重启消息通知，并开始计时");
        isChecked = false;
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 10) {
                    removeMessages(10);
                    String hint;
                    if (!isChecked) {
                        restartListener();
                        hint = "消息通知：重启消息通知失败，弹框提示重启手机";
                    } else {
                        hint = "消息通知：重启消息通知成功";
                    }

                    Log.i("Tag1", hint);
                }
            }
        }.sendEmptyMessageDelayed(10, 30 * 1000);
    }

    /**
     * Disables and then re-enables this listener component without killing the process. The order
     * must stay as it is so the component ends up enabled.
     */
    private void restartListener() {
        ComponentName componentName =  new ComponentName(this,MyNotificationListenerService.class);
        PackageManager pm =  getPackageManager();

        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                 PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                 PackageManager.DONT_KILL_APP);
    }

    /**
     * NotificationListenerService receives its system binding through super.onBind, so this
     * override must return that result.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /**
     * context must be set before startForegroundNotice, which reads it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("8888","onCreate: +++++++++++++读取通知栏的服务已经启动+++++++++");
        Logs.logPint("fitband","+++++++++++++读取通知栏的服务已经启动+++++++++");
        context = this;
        startForegroundNotice();
        isRunning = true;
        // The re-enable check runs only when listener access is already granted.
        if(isListenerEnabled()){
            scheduleReEnableCheck();
        }
    }

    /**
     * Asks the system to start this service again right after it is destroyed, using
     * startForegroundService on API 26 and later.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        Log.d("8888","onDestroy: ++++++++读取通知栏的服务已经死亡+++++++");
        Logs.logPint("fitband","++++++++读取通知栏的服务已经死亡+++++++");
        Intent intent = new Intent(this,MyNotificationListenerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }else {
            startService(intent);
        }
    }


    /**
     * Marks the connection as seen for the 30-second check.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        isChecked = true;
        Log.d("fitband_smart", "onListenerConnected: ");
    }

    /**
     * While the service is alive, a lost connection triggers an immediate component toggle.
     */
    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        if(isRunning){
            restartListener();
        }
        Log.d("fitband_smart", "onListenerDisconnected: ");
    }

    /**
     * Any exception below is printed and the notification is dropped. A per-device "CLOSE_ALL"
     * flag, defaulting to false, stops all forwarding. After that, package names are matched by
     * substring against the fixed apps, the first match wins, and each app is gated by a
     * per-device flag that defaults to true.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
        Notification notification = sbn.getNotification();
        if (notification == null)
            return;
        Session session =MelsaviaMyApplication.sharedInstance().getSession();
            Log.d("8888","onNotificationPosted: "+sbn.getPackageName());
            boolean isClose=PreferenceUtil.getBoolean(this,
                    MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), "CLOSE_ALL", false);
            if (isClose)
            return;

        String appName = "";
        // If a fixed app's flag is off, its package falls through to the later tests and finally
        // to the per-package flag in the last branch.
        if (PreferenceUtil.getBoolean(this, session.getBluetoothDeviceId(), "FACEBOOK", true)
                && (sbn.getPackageName().contains("com.facebook.katana") || sbn.getPackageName().contains("com.facebook.orca"))) {
            appName = "Facebook";
        } else if (PreferenceUtil.getBoolean(this, session.getBluetoothDeviceId(), "TWITTER", true)
                && sbn.getPackageName().contains("com.twitter.android")) {
            appName = "Twitter";
        } else if (PreferenceUtil.getBoolean(this, session.getBluetoothDeviceId(), "WHATAPP", true)
                && sbn.getPackageName().contains("com.whatsapp")) {
            appName = "WhatsApp";
        } else if (PreferenceUtil.getBoolean(this, session.getBluetoothDeviceId(), "SKYPE", true)
                && (sbn.getPackageName().contains("com.skype.rover") || sbn.getPackageName().contains("com.skype.raider"))) {
            // Skype notifications are forwarded only at PRIORITY_MAX. Others are ignored.
            if (notification.priority == Notification.PRIORITY_MAX) {
                appName = "Skype";
            } else {
                return;
            }
        } else if (PreferenceUtil.getBoolean(this, session.getBluetoothDeviceId(), "QQ", true)
                && (sbn.getPackageName().contains("com.tencent.mobileqq") || sbn.getPackageName().contains("com.tencent.qqlite"))) {
            appName = "QQ";
        } else if (PreferenceUtil.getBoolean(this, session.getBluetoothDeviceId(), "WECHAT", true)
                && sbn.getPackageName().contains("com.tencent.mm")) {
            appName = "WeChat";
        } else if (PreferenceUtil.getBoolean(this, session.getBluetoothDeviceId(), "GMAIL", true)
                && sbn.getPackageName().contains("com.google.android.gm")) {
            appName = "G-mail";
        } else {

            // Any other package is forwarded only when its own flag, keyed by package name, is
            // true (the default is false). It is sent under the label the package manager reports.
            boolean isAppNotify =   PrefsUtil.getBoolean(this,sbn.getPackageName(),false);
            if(isAppNotify){
                Log.d("8888","onNotificationPosted: ");
                String app_name="";
                try {
                    ApplicationInfo applicationInfo=  getPackageManager().getApplicationInfo(sbn.getPackageName(), 0);
                    if(applicationInfo!=null){
                        app_name = String.valueOf(getPackageManager().getApplicationLabel(applicationInfo));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // If the label lookup fails, the text is still forwarded with an empty app name.
                postAppNotice(notification,app_name);
            }

            return;

        }
        postAppNotice(notification,appName);

    }catch (Exception e){
        e.printStackTrace();
    }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
