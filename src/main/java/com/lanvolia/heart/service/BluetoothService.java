/*
 * Keeps a wristband connection alive from a foreground service. onStartCommand posts a persistent
 * notification, starts a 15-second TimerTask and launches GpsService and sync. On each tick the
 * task holds a wake lock, checks the connection and fires due alarms. Outside the binding flow it
 * also broadcasts COM.ACTION.TIMESERVICE, which the inner MelsaviaReceiver turns into
 * scanForDevice, and a second later correctConnectState rewrites the app's connect flag. The wake
 * lock is dropped ten seconds after each tick, and onDestroy and onTaskRemoved both start the
 * service again, so it comes back after being destroyed or swiped away.
 */
package com.lanvolia.heart.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.SplshAct;
import com.lanvolia.heart.alarm.AlarmScheduler;
import com.lanvolia.heart.receiver.ConnectionReceiver;
import com.lanvolia.heart.receiver.SmsContentObserver;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.SyncManager;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.mediatek.wearable.e;
import com.melsavia.android_melsavia_ble.core.d;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.util.imp.log.Logs;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 手环管理服务
 */
public class BluetoothService extends BluetoothAbsService{

    /**
     * Application instance assigned in onCreate; showForegroundNotification and startGpsService
     * read it, which works because onCreate always runs before onStartCommand.
     */
    private Context context;
    /**
     * Created once and reused; only timerTask is replaced, so calling startScanTimer again swaps
     * the task instead of adding a second timer thread.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Null until registerMelsaviaReceiver runs; that null check prevents a double registration,
     * and onDestroy unregisters only a non-null receiver.
     */
    private MelsaviaReceiver melsaviaReceiver;
    private ConnectionReceiver stateReceiver;
    /**
     * Built lazily and not reference-counted, so a single release drops it however many ticks
     * acquired it; releaseWakeLock nulls it so the next acquire builds a fresh lock.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Assigned 1.5 s after onCreate by the delayed runnable in registerSmsObserver and
     * unregistered in onDestroy.
     */
    private SmsContentObserver smsObserver;

    /**
     * 前台显示通知
     */
    private void showForegroundNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Android 8.0 and later reject a notification whose channel does not exist, so the channel
        // is created here under the same id later passed to setChannelId; the two strings must
        // stay identical.
        if (Build.VERSION.SDK_INT >= 26) {
            //当android sdk 版本 大于等于8.0 需要设置channel Id和channel NAME
            NotificationChannel notificationChannel = new NotificationChannel("hinteen_noti", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(BluetoothService.this.getResources().getColor(R.color.color_gray_base));
            notificationChannel.setDescription(getString(R.string.server_name));
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Intent nfIntent = new Intent(this, SplshAct.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);
        Bitmap bm = BitmapFactory.decodeResource(MelsaviaMyApplication.sharedInstance().getResources(), R.drawable.ic_launcher);
        Notification notification = new NotificationCompat.Builder(context).setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_launcher_alpha).setTicker(getString(R.string.app_name))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText((CharSequence) getResources().getString(R.string.server_name))
                .setLargeIcon(bm)
                .setContentIntent(pendingIntent)
                .setChannelId("hinteen_noti")
                .build();
        // The default returned when the key is missing equals the literal compared on the next
        // condition, so an unset from_where counts as a match.
        int bindSource = PrefsUtil.getInt2(this, "from_where", 214375);
        String deviceId = MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId();
        // The framework is told about the device only when an id is stored, isbind is true and the
        // bind source matches; the extras carry the stored id and name.
        if( !CommonUtil.isNullOrEmpty(deviceId) && PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(),"isbind",false) && bindSource == 214375) {
            MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceName();
            HashMap<String, String> extras = new HashMap<>();
            extras.put("device_id", deviceId);
            extras.put("device_name", MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceName());
            sendNotification(new org.aiven.framework.model.controlMode.imp.Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048597, extras));
        }
        // On API 26+ a service started through startForegroundService must call startForeground
        // promptly, which is why onStartCommand calls this method first.
        startForeground(1995, notification);
    }

    private void startGpsService() {
        Intent intent1 = new Intent(this, GpsService.class);
        // Background service starts are restricted from API 26, so the foreground variant is used
        // there.
        if(Build.VERSION.SDK_INT >= 26){
            context.startForegroundService(intent1);
        }else{
            context.startService(intent1);
        }
    }

    /**
     * 开始扫描定时器
     */
    private void startScanTimer() {
        //15s执行一次
        final int updateMin = 15 * 1000;
        if (timer == null) {
            timer = new Timer();
        }

        // Cancelling the previous task keeps exactly one periodic task on the shared timer after
        // repeated onStartCommand calls.
        if (timerTask != null) {
            timerTask.cancel();
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Held for the tick's work and released by the runnable posted below ten seconds
                // later, well before the next 15 s tick acquires again.
                acquireWakeLock();
                if (stateReceiver == null) {
                    stateReceiver = new ConnectionReceiver();
                }
                stateReceiver.checkState(BluetoothService.this);
                // Due alarms are triggered on every tick, even while a bind is in progress.
                AlarmScheduler.getInstance().triggerDueAlarm(BluetoothService.this);

                //不在绑定流程中时发出扫描广播
                if(!MelsaviaMyApplication.sharedInstance().getSession().isRunBind()) {
                    sendScanBroadcast();
                    System.out.println("************" +updateMin/1000+"秒一次的扫描***************");
                    //延迟进行修正连接状态
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            correctConnectState();
                        }
                    }, 1000);
                }
                //释放唤醒锁
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        releaseWakeLock();

                    }
                }, 1000 * 10);
            }
        };
        // Delay 0 makes the first tick run immediately, then every 15000 ms.
        timer.schedule(timerTask, 0, updateMin);
    }

    //定时广播连接手环(15秒后发出扫描连接手环)
    private void sendScanBroadcast() {
        String deviceId = MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId();
        if(!CommonUtil.isNullOrEmpty(deviceId)){
            // MelsaviaReceiver in this service listens for this action and calls scanForDevice.
            // Nothing is sent while no device id is stored.
            sendBroadcast(new Intent("COM.ACTION.TIMESERVICE"));
            Logs.logPint("heartband", "15秒后发出扫描连接...");
        }
    }

    private void registerSmsObserver() {
        // Created in onCreate on the main thread, so this Handler posts to the main looper; any
        // exception while registering is only printed and smsObserver may stay null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    smsObserver = new SmsContentObserver(MelsaviaMyApplication.sharedInstance(), new Handler(getMainLooper()));
                    Uri smsToUri = Uri.parse("content://sms");
                    if(getContentResolver() !=null) {
                        getContentResolver().registerContentObserver(smsToUri, true, smsObserver);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },1500);
    }

    // 注册广播接收者
    private void registerMelsaviaReceiver() {
        if (melsaviaReceiver == null) {
            melsaviaReceiver = new MelsaviaReceiver();
            // The filter has four actions, but onReceive acts only on COM.ACTION.TIMESERVICE and
            // the time-zone change.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.WRISTBAND_CONNECT");
            intentFilter.addAction("com.WRISTBAND_DISCONNECT");
            intentFilter.addAction("COM.ACTION.TIMESERVICE");
            intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            registerReceiver(melsaviaReceiver, intentFilter);
        }
    }

    // 查找绑定设备
    private void scanForDevice() {

        if(e.a().h()){
            boolean is038update = PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(),"is038update",false);
            if(!is038update){
                e.a().c();
            }

        }

        // 目前没有连接且没在绑定手环的情况下才允许进行连接操作
        if (!MelsaviaMyApplication.sharedInstance().getStateModel().isConnect() && !MelsaviaMyApplication.sharedInstance().getStateModel().isBinding()) {
            if (PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance().getApplicationContext(), "isbind", false)) {
                Logs.logPint("heartband", "检测到手环未连接,正在扫描可用设备...");
                // An active scan is stopped before startScan, so each tick begins a fresh scan
                // instead of overlapping a running one.
                if(BraceletService.getInstance(BluetoothService.this).getCommander().isScanning()){
                    BraceletService.getInstance(BluetoothService.this).getCommander().stopScan();
                }
                BraceletService.getInstance(BluetoothService.this).getCommander().startScan();
            }
        }
    }

    /**
     * 修正连接状态
     */
    public void correctConnectState() {
        // The state model's flag is overwritten with this boolean in both branches; for example, a
        // model saying connected while the call returns false ends up false.
        boolean isSdkConnect = d.a(MelsaviaMyApplication.sharedInstance()).f();
        Log.i("Heartband3","correctConnectState: sdk " + isSdkConnect + " -- apk " + MelsaviaMyApplication.sharedInstance().getStateModel().isConnect());
        //以SDK连接状态为准
        if (isSdkConnect) {
            MelsaviaMyApplication.sharedInstance().getStateModel().setConnect(true);
        } else {
            MelsaviaMyApplication.sharedInstance().getStateModel().setConnect(false);
        }
    }

    // 保持扫描过程cpu不休眠
    @SuppressLint("InvalidWakeLockTag")
    public void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) getSystemService(android.content.Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may be off.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                    PowerManager.ON_AFTER_RELEASE, "ATSS");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
        Logs.logPint(getClass().getSimpleName(), "----->" + "已经申请锁....");
    }

    public void releaseWakeLock() {
        // Releasing only a held lock avoids an error when release runs twice, for example from a
        // tick and from onDestroy.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        Logs.logPint(getClass().getSimpleName(), "----->" + "锁已经释放....");
    }

    //框架通知处理
    @Override
    public void handNotification(INotification notification) {
        // Only RES_PROJECT_PUBLIC is forwarded to BraceletService; this must match the name
        // returned by listNotificationInterests.
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            BraceletService.getInstance(this).handleNotification(notification);
        }
    }

    @Override
    public String[] listNotificationInterests() {
        String[] strings = new String[] {"RES_PROJECT_PUBLIC"};
        return strings;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logs.logPint("heartband", "BlueoothService被创建了,并注册了广播....");
        context = MelsaviaMyApplication.sharedInstance();
        // The receiver is registered before the first timer tick, because ticks broadcast the
        // action it listens for.
        registerMelsaviaReceiver();
        registerSmsObserver();
    }

    /**
     * 服务销毁时执行
     */
    @Override
    public void onDestroy() {
        // Teardown releases the wake lock, removes the observer, receiver and foreground
        // notification, then lets BraceletService release its resources and cancel this timer.
        releaseWakeLock();
        if(getContentResolver() !=null) {
            getContentResolver().unregisterContentObserver(smsObserver);
        }
        stopForeground(true);
        if (melsaviaReceiver != null){
            unregisterReceiver(melsaviaReceiver);
        }

        BraceletService.getInstance(this).releaseResources();
        BraceletService.getInstance(this).cancelTimer(timer, timerTask);
        Logs.logPint("heartband", "BlueoothService被销毁了....");

        super.onDestroy();

        // After teardown the service starts itself again, using the same API 26 split as
        // startGpsService.
        Intent localIntent = new Intent(this, BluetoothService.class);
        if(Build.VERSION.SDK_INT >= 26){
            startForegroundService(localIntent);
        }else{
            startService(localIntent);
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        showForegroundNotification();
        System.out.println("heartband onStartCommand被执行了 1");
        Logs.logPint("heartband", "onStartCommand被执行了....");
        // Each start command restarts the timer, and the first tick runs at once.
        startScanTimer();
        System.out.println("heartband onStartCommand被执行了 2");
        // GPS start and sync share one try block, so a failure in startGpsService also skips
        // startSync, but neither failure stops the service from returning.
        try {
            startGpsService();
            SyncManager.getInstance().startSync();
        }catch (Exception e){
            e.printStackTrace();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //任务被移除时执行，1秒后重新启动服务
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // A PendingIntent for this same service, with request code 1, is scheduled on the
        // elapsed-realtime clock 1000 ms after the task is removed.
        Intent mTempIntent = new Intent(getApplicationContext(), getClass());
        mTempIntent.setPackage(getPackageName());
        PendingIntent mTempPendingIntent = PendingIntent.getService(getApplicationContext(), 1, mTempIntent,1073741824);
        AlarmManager mTempAlarmMgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        mTempAlarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, mTempPendingIntent);
    }

    /**
     * 接收时间同步广播
     */
    public class MelsaviaReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Receivers registered without a Handler run on the main thread, so scanForDevice runs
            // there.
            if ("COM.ACTION.TIMESERVICE".equals(intent.getAction())) { // 定时器广播
                scanForDevice();
            }

            // 关于时区改变了
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                // A time-zone change is ignored while disconnected; otherwise a framework command
                // is sent 1 s later.
                if (!MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
                    return;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Facede.getInstance().sendNotification(new org.aiven.framework.model.controlMode.imp.Notification("CMD_PROJECT_PUBLIC", " ", 1048579, null));
                    }
                }, 1000);
            }
        }
    }
}
