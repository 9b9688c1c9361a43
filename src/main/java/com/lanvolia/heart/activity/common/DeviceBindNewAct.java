/*
 * Runs the wristband scan-and-bind screen: initView resets state and checks Bluetooth and
 * location, and startScan then starts a one-second timer and asks for a scan through framework
 * notifications. Scan results arrive in handNotification, where handleScanResult drops repeated
 * addresses and queues up to eight bands in pendingDevices, sending the rest to moreDevices. The
 * timer thread drains the queue and posts each band to the main looper, where addDeviceView places
 * a tappable tile at a random free spot in deviceLayout. Tapping a tile confirms and sends the
 * bind command; the bind-success notification records it, stores a flag, finishes the screen and
 * three seconds later pushes the stored alarm settings. pendingDevices is shared between the
 * notification path and the timer thread and is always locked on itself, while bindInProgress
 * pauses draining until the posted tile is added.
 */
package com.lanvolia.heart.activity.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.authorization.CustomDialog;
import com.lanvolia.heart.command.IwownUpdateProxy;
import com.lanvolia.heart.model.AlarmModel;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.service.BluetoothService;
import com.lanvolia.heart.task.Task;
import com.lanvolia.heart.ui.CircleWaveView;
import com.lanvolia.heart.util.ActivityRecorder;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.ConfirmDialog;
import com.lanvolia.heart.util.DimensionUtil;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.melsavia.android_melsavia_ble.model.WristBand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.util.imp.log.Logs;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 手环绑定界面
 */
@ELayout(Layout = R.layout.activity_device_bind_new)
public class DeviceBindNewAct extends IWOWNBaseAct implements OnClickListener {

    //返回按钮
    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    //头标题
    @EWidget(id = R.id.title)
    private TextView titleView;
    /**
     * Visible while scanning; stopScan makes it INVISIBLE and showProgressLayout removes it with
     * GONE.
     */
    @EWidget(id = R.id.circleWaveView)
    private CircleWaveView circleWaveView;
    /**
     * Its tag holds a Boolean scanning flag (true after startScan, false after stopScan or
     * showScanButton), which onClick reads to decide whether a tap starts or stops the scan.
     */
    @EWidget(id = R.id.imageView1)
    private ImageView scanImageView;//扫描按钮
    @EWidget(id = R.id.centerTextView)
    private TextView centerText;//提示

    /**
     * Replaces the scan UI while a bind is pending; its tag is false when shown and set to true by
     * handleBindSuccess.
     */
    @EWidget(id = R.id.progressLayout)
    private RelativeLayout progressLayout;

    @EWidget(id = R.id.progressImageView)
    private ImageView progressImage;

    /**
     * Its child count is added to the queue size for the cap of eight in handleScanResult, and its
     * children's hit rects are what isPositionFree checks against.
     */
    @EWidget(id = R.id.layout)
    private AbsoluteLayout deviceLayout;//显示扫描到的设备

    /**
     * Hidden until the cap is first reached; after that it opens DeviceBindListAct with
     * moreDevices.
     */
    @EWidget(id = R.id.tvRight)
    private TextView moreDeviceView;
    //绑定
    private ConfirmDialog bindDialog;

    //加载等候提示
    private com.lanvolia.heart.ui.LoadingDialog loadingDialog;

    /**
     * Bands that arrived after the cap was reached; passed to the list screen as the "list" extra
     * and emptied by stopScan.
     */
    private ArrayList<WristBand> moreDevices;

    /**
     * Filled from the notification path and drained on the timer thread, so every add, poll and
     * clear holds this list's own lock.
     */
    private LinkedList<WristBand> pendingDevices;

    /**
     * Holds only the c() values of queued bands; bands sent to moreDevices are not recorded here.
     */
    private ArrayList<String> addedAddresses;//已添加设备的地址

    private CustomDialog locationDialog;

    /**
     * Makes startScan try to start BluetoothService only on its first call in this activity
     * instance.
     */
    private boolean serviceStarted = false;

    /**
     * Reset to 120 dp in pixels by each addDeviceView; it is the side of the square used for
     * bounds and overlap checks, while the tile itself is 70% of it.
     */
    public int IMAGE_VIEW_WIDTH = 150;

    private Context context;

    /**
     * Set true on the main thread right before a tile is added and cleared at the end of
     * addDeviceView; while true, timer ticks skip draining the queue.
     */
    private boolean bindInProgress = false;

    /**
     * Recreated by each startScan and cancelled and nulled by cancelTimers.
     */
    private Timer scanTimer = null;
    private TimerTask scanTask = null;
    /**
     * Band last taken from the queue; null once the queue is empty.
     */
    private WristBand currentBand = null;
    /**
     * Reset to zero at every timer tick and raised per band, capping how many bands one tick
     * takes.
     */
    int scanCount = 0;


    /**
     * Sends the stored alarm settings of the current session's device. With no stored list it
     * sends seven type-1048583 notifications with ids 0 to 6 and all fields zero; otherwise one
     * per stored alarm with its id, weekday, hour and minute. It then sends one type-1048582
     * notification with the stored time-range alarm, or zeros when none is stored.
     */
    private void showGuideOverlay() {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        ArrayList<AlarmModel> list = PreferenceUtil.getAlarmList(DeviceBindNewAct.this, session.getBluetoothDeviceId());
        if (list == null || list.size() == 0) {
            for (int j = 0; j < 7; j++) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("alermId", j);
                map.put("alerm_week_day", 0);
                map.put("ALERM_HOUR", 0);
                map.put("ALERM_MINUE", 0);
                Notification notification = new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048583, map);
                sendNotification(notification);
            }
        } else {
            for (int i = 0; list != null && i < list.size(); i++) {
                AlarmModel alarmModel = list.get(i);
                HashMap<String, Object> map = new HashMap<>();
                map.put("alermId", alarmModel.getAlarmId());
                map.put("alerm_week_day", alarmModel.getWeek());
                map.put("ALERM_HOUR", alarmModel.getHour());
                map.put("ALERM_MINUE", alarmModel.getMinute());
                Notification notification = new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048583, map);
                sendNotification(notification);
            }
        }
        AlarmModel alarmModel = PreferenceUtil.getTimeRangeAlarm(DeviceBindNewAct.this, session.getBluetoothDeviceId());
        if (alarmModel == null) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("alerm_week_day", 0);
            map.put("START_HOUR", 0);
            map.put("END_HOUR", 0);
            Notification notification = new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048582, map);
            sendNotification(notification);
        } else {
            HashMap<String, Object> map = new HashMap<>();
            map.put("alerm_week_day", alarmModel.getWeek());
            map.put("START_HOUR", alarmModel.getStartHour());
            map.put("END_HOUR", alarmModel.getEndHour());
            Notification notification = new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048582, map);
            sendNotification(notification);
        }
    }


    /**
     * Inflates a tile for the band, labels it with b() or the "unknown" string, tags it with the
     * band so the click handler can recover it, and places it at a position from
     * pickRandomPosition.
     */
    private void addDeviceView(WristBand weakDevice) {
        if (weakDevice == null) return;
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.ui_imageview, null);

        layout.bringToFront();
        ImageView imageView = layout.findViewById(R.id.imageView);
        imageView.bringToFront();
        layout.setTag(weakDevice);
        TextView mac = (TextView) layout.findViewById(R.id.tvBluetoothDeviceName);
        mac.setText(CommonUtil.orDefault(weakDevice.b(), getResources().getString(R.string.unknow)));
        // Must be set before pickRandomPosition, which reads it for the bounds and overlap tests.
        IMAGE_VIEW_WIDTH = DimensionUtil.dpToPx(120F, this);
        int[] sbc = pickRandomPosition();
        // At density 2, 120 dp gives 240 px, so the tile is 168 by 168 px while overlap is tested
        // with a 240 px square, leaving a gap between tiles.
        AbsoluteLayout.LayoutParams LayoutParams = new AbsoluteLayout.LayoutParams((int) (IMAGE_VIEW_WIDTH * 0.7), (int) (IMAGE_VIEW_WIDTH * 0.7), sbc[0], sbc[1]);
        layout.setLayoutParams(LayoutParams);
        //-----------------------绑定点击-------------------------------
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WristBand device = (WristBand) v.getTag();
                if (device != null)
                    showBindDialog(device);
            }
        });
        // Starts the frame animation of the tile's icon when a drawable is set.
        AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
        if (anim != null)
            anim.start();
        deviceLayout.addView(layout);
        // Clearing the flag lets the next timer tick drain more bands.
        bindInProgress = false;
    }

    /**
     * Dismisses any loading dialog, shows the success toast only when the SUCCESS entry is true,
     * and finishes the screen in both cases.
     */
    private void handleUpdateResult(INotification note) {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        @SuppressWarnings("unchecked")
        HashMap<String, Object> map = (HashMap<String, Object>) note.getObj();
        boolean status = (Boolean) map.get("SUCCESS");
        if (status)
            showToast(R.string.update_success);
        finish();
    }

    //判断位置是否会重复
    private boolean isPositionFree(int x, int y, Rect outrect) {
        boolean flag = false;
        for (int i = 0; i < deviceLayout.getChildCount(); i++) {
            View v = deviceLayout.getChildAt(i);
            Rect rect = new Rect();
            if (v != null) {
                //获取组件在父布局中的位置
                v.getHitRect(rect);
                flag = Rect.intersects(rect, new Rect(x, y, x + IMAGE_VIEW_WIDTH, y + IMAGE_VIEW_WIDTH));
                if (flag) {
                    Logs.logPint("坐标点---->" + v.getTag().toString(), ",tempRect:" + rect.toString() + ",outRect:" + outrect.toString());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null when the queue is empty; the lock matches the one used in handleScanResult and
     * stopScan.
     */
    private WristBand pollPending() {
        synchronized (pendingDevices) {
            return pendingDevices.poll();
        }
    }

    /**
     * Called from the timer thread. The loop test runs with scanCount from 0 through 8, so one
     * tick takes at most nine bands; each is wrapped in a Task that posts addDeviceView to the
     * main looper.
     */
    private void processPendingDevices() {
        int i = 0;
        while ((currentBand = pollPending()) != null && scanCount <= 8) {
            scanCount++;
            final WristBand band = currentBand;

            new Task() {
                @Override
                public Object doWork(Task who, Object arg) {
                    // Views may only be changed on the main thread, so the tile is added through
                    // the main looper, with bindInProgress raised first so later ticks wait.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            bindInProgress = true;
                            addDeviceView(band);
                        }
                    });
                    return who.getResult();
                }
            }.setCallback(new Task.Callback() {
                @Override
                public void onComplete(Task who, Object arg) {
                }
            }).setIndex(i).start();
            i++;
        }
    }


    /**
     * One dialog is created lazily and reused; each call replaces the message and the confirm
     * listener, so confirming binds the band tapped last.
     */
    private void showBindDialog(final WristBand user_info) {
        if (bindDialog == null)
            bindDialog = new ConfirmDialog(this, R.style.Dialog);
        bindDialog.setMessage(getResources().getString(R.string.bind_device_by_address, CommonUtil.orDefault(user_info.b(), getResources().getString(R.string.unknow))));
        //设置点击绑定事件
        bindDialog.setOnConfirmClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Stopping the timer keeps new tiles from being drawn while the bind runs.
                cancelTimers();
                showProgressLayout();
                startRotateAnimation();
                centerText.setVisibility(View.VISIBLE);
                centerText.setText(R.string.binding_device);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("device_id", user_info.c());
                map.put("device_name", user_info.b());
                //向底层发送绑定命令
                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048655, ""));
                // Type 1048597 carries the band's c() as device_id and b() as device_name.
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048597, map));
                bindDialog.dismiss();
            }
        });
        // Showing a dialog from an activity that is finishing would fail, so it is skipped then.
        if (!this.isFinishing())
            bindDialog.show();
    }

    /**
     * Stops the rotation, marks progressLayout's tag true, records actCode3, stores "isbind" as
     * true and finishes the screen.
     */
    private void handleBindSuccess(INotification notification) {
        centerText.setVisibility(View.VISIBLE);
        centerText.setText(R.string.bind_success);
        showToast(R.string.bind_success);
        progressLayout.setTag(true);
        progressImage.clearAnimation();
        ActivityRecorder activityRecorder_trace = new ActivityRecorder();
        activityRecorder_trace.recordActivity(context, activityRecorder_trace.actCode3);
        PrefsUtil.putBoolean2(this, "isbind", true);
        finish();

    }

    /**
     * Non-WristBand payloads skip filtering but still reach the actCode2 record at the end;
     * repeated addresses and bands past the cap return early without it.
     */
    private void handleScanResult(INotification note) {

        if (note.getObj() != null && note.getObj() instanceof WristBand) {
            WristBand tempDevice = (WristBand) note.getObj();
            // The log line is written only when both b() and c() are non-empty.
            if (tempDevice != null && !CommonUtil.isNullOrEmpty(tempDevice.b()) && !CommonUtil.isNullOrEmpty(tempDevice.c()))
                Log.e("hinteen1", "handleScanSuccess: " + tempDevice.b() + " " + tempDevice.c());
            /***************************下面几行过滤一样设备************************************************/
            if (addedAddresses.contains(tempDevice.c()))
                return;
            // Tiles on screen plus queued bands form the cap: with 5 tiles and 3 queued, 5 + 3 =
            // 8, so the band goes to moreDevices. The button's text and listener are set only the
            // first time it becomes visible.
            if (deviceLayout.getChildCount() + pendingDevices.size() >= 8) {
                moreDevices.add(tempDevice);
                if (moreDeviceView.getVisibility() != View.VISIBLE) {
                    moreDeviceView.setText(R.string.more_device);
                    moreDeviceView.setVisibility(View.VISIBLE);
                    moreDeviceView.setOnClickListener(this);
                }
                return;
            }
            synchronized (pendingDevices) {
                pendingDevices.add(tempDevice);
            }
            addedAddresses.add(tempDevice.c());
        }
        ActivityRecorder activityRecorder_trace2 = new ActivityRecorder();
        activityRecorder_trace2.recordActivity(context, activityRecorder_trace2.actCode2);
    }

    /**
     * Initial state: scan button visible with tag false (not scanning), progress layout hidden.
     */
    private void showScanButton() {
        scanImageView.setVisibility(View.VISIBLE);
        scanImageView.setOnClickListener(this);
        scanImageView.setTag(false);
        circleWaveView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the scan button, tiles and wave, shows the progress layout with tag false, and routes
     * its taps to onClick.
     */
    private void showProgressLayout() {
        scanImageView.setVisibility(View.GONE);
        deviceLayout.setVisibility(View.GONE);
        circleWaveView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        progressLayout.setOnClickListener(this);
        progressLayout.setTag(false);
    }

    private void showCircleWave() {
        circleWaveView.setVisibility(View.VISIBLE);
    }

    /**
     * The rotation runs only if the animation resource loads.
     */
    private void startRotateAnimation() {
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.anim_rotate2);
        if (myAnim != null) {
            progressImage.startAnimation(myAnim);
        }
    }

    /**
     * Cancels both the timer and its task and nulls them; any exception is printed, not rethrown.
     */
    private void cancelTimers() {
        try {
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer = null;
            }
            if (scanTask != null) {
                scanTask.cancel();
                scanTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws random top-left points inside deviceLayout's visible rect. Points whose square would
     * cross the right or bottom edge are redrawn without counting a try; after 21 counted
     * overlapping tries the last point is returned anyway. With width 1080 and IMAGE_VIEW_WIDTH
     * 240, x must be at most 840 to pass. The layout needs a non-zero visible width and height,
     * since Random.nextInt rejects a bound of zero.
     */
    private int[] pickRandomPosition() {
        int[] sbc = new int[2];
        //获取组件在屏幕中的位置
        Rect outrect = new Rect();
        deviceLayout.getGlobalVisibleRect(outrect);
        //获取宽高
        int width = Math.abs(outrect.right - outrect.left);
        int height = Math.abs(outrect.bottom - outrect.top);

        Logs.logPint("坐标点---->1", "maxX:" + width + ",maxY:" + height);
        // 超出边界的位置不计入尝试次数
        int i = 0;
        while (i <= 20) {
            sbc[0] = new Random().nextInt(width);
            sbc[1] = new Random().nextInt(height);
            Rect rect = new Rect();
            // This rect is only passed on for logging in isPositionFree.
            centerText.getGlobalVisibleRect(rect);
            if (sbc[0] + IMAGE_VIEW_WIDTH > width || sbc[1] + IMAGE_VIEW_WIDTH > height)
                continue;
            if (isPositionFree(sbc[0], sbc[1], rect)) {
                Logs.logPint("坐标点---->2", "x:" + sbc[0] + ",y:" + sbc[1]);
                break;
            }
            i++;
        }
        return sbc;
    }

    /**
     * When Bluetooth is off, confirming the tip dialog launches the system enable request with
     * code 10085; the request is asynchronous, so the scan usually starts from onActivityResult.
     * When Bluetooth is on, the location check may start the scan and startScan runs again, which
     * is tolerated because it replaces the timer and task.
     */
    private void checkBluetoothAndLocation() {
        //检查是否打开蓝牙
        if (!MelsaviaMyApplication.sharedInstance().isBluetoohEnable()) {
            showTipDialog(getResources().getString(R.string.open_bluetooth_device), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    getTipDialog().dismiss();
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, 10085);
                    boolean isOpen = MelsaviaMyApplication.sharedInstance().isBluetoohEnable();
                    if (isOpen) {
                        startScan();
                    }
                }

            });
        } else {
            checkLocationAndScan();
            startScan();
        }
    }

    /**
     * 检查是否开启位置服务
     */

    private void checkLocationAndScan() {
        if (isLocationEnabled()) {
            startScan();
        } else {
            try {
                showLocationDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds a new dialog each call and stores it in the field. Confirm opens the location
     * settings with code 10086 and leaves the dialog open for onActivityResult or onRestart to
     * close; cancel only dismisses it and starts no scan.
     */
    private void showLocationDialog() {

        locationDialog = new CustomDialog.Builder(this)
                .setThemeStyle(R.style.Dialog)
                .setHeight(R.dimen.common_dialog_height)
                .setWidth(R.dimen.common_dialog_width)
                .setContentLayout(R.layout.commondialog)
                .setViewText(R.id.tv_tipMessageMain, "You have not turned on the system positioning function. This may affect your scanning of Bluetooth devices. Is it going to open?")
                .setViewClickListener(R.id.rlay_confirm, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent2 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent2, 10086);
                    }
                })
                .setViewClickListener(R.id.rlay_cancel, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        locationDialog.dismiss();

                    }
                })
                .build();
        if (locationDialog != null) {
            locationDialog.show();
        }
    }


    /**
     * Replaces any running timer and task, schedules a drain every 1000 ms starting now, starts
     * the service once, clears the tiles and marks the scan button as scanning. It sends type
     * 1048655 at once and type 1048576 one second later. Neither addedAddresses nor pendingDevices
     * is cleared here, so addresses already seen stay filtered until stopScan.
     */
    private void startScan() {
        if (scanTimer == null) {
            scanTimer = new Timer();
        } else {
            scanTimer.cancel();
            scanTimer = null;
            scanTimer = new Timer();
        }

        if (scanTask != null) {
            scanTask.cancel();
            scanTask = null;
        }
        scanTask = new TimerTask() {
            @Override
            public void run() {
                // scanCount is reset each tick so every tick gets its own cap.
                if (!bindInProgress) {
                    scanCount = 0;
                    processPendingDevices();
                }
            }
        };
        scanTimer.schedule(scanTask, 0, 1000);

        if (!serviceStarted) {
            serviceStarted = true;
            startBluetoothService();
        }

        // Cancels view animations on ImageView children before all children are removed.
        for (int i = 0; i < deviceLayout.getChildCount(); i++) {
            if (deviceLayout.getChildAt(i) instanceof ImageView) {
                ImageView mys1_imageView = (ImageView) deviceLayout.getChildAt(i);
                if (((ImageView) deviceLayout.getChildAt(i)).getAnimation() != null) {
                    mys1_imageView.getAnimation().cancel();
                }
            }
        }

        circleWaveView.setVisibility(View.VISIBLE);
        deviceLayout.removeAllViews();
        centerText.setVisibility(View.VISIBLE);
        centerText.setText(R.string.searching);
        scanImageView.setTag(true);//扫描中
        showCircleWave();
        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048655, ""));

        /**********************发送扫描指令*************************/

        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("hinteen", "send ScanDevice *********");
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048576, null));
            }
        }, 1000);

    }


    /**
     * Cancels the timers, resets the button and text, and empties the tiles, overflow list, seen
     * addresses and queue so the next scan starts fresh. 200 ms later it sends types 1048612 and
     * 1048616.
     */
    private void stopScan() {

        cancelTimers();
        scanImageView.setTag(false);
        circleWaveView.setVisibility(View.INVISIBLE);
        centerText.setVisibility(View.VISIBLE);
        centerText.setText(R.string.search);
        deviceLayout.removeAllViews();
        moreDevices.clear();
        addedAddresses.clear();
        synchronized (pendingDevices) {
            pendingDevices.clear();
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048612, null));
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048616, null));
            }
        }, 200);

    }

    /**
     * On API 26 and up startForegroundService is used, which requires the service to call
     * startForeground soon after starting.
     */
    private void startBluetoothService() {
        if (!CommonUtil.isServiceRunning(this)) {
            Intent intent = new Intent(this, BluetoothService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    /**
     * The ArrayList goes through the Serializable overload of putExtra.
     */
    private void openDeviceList() {
        Intent intent = new Intent(this, DeviceBindListAct.class);
        intent.putExtra("list", moreDevices);
        startActivity(intent);
    }


    /**
     * Routes by name, then by type: 1048596 is a scan result and 1048599 a bind success; other
     * types are ignored. On success the alarm push is posted for three seconds later, the success
     * handling finishes the screen, and a broadcast with action com.hinteen.time.broadcast is
     * sent.
     */
    @Override
    public void handNotification(INotification notification) {
        if ("RES_UPDATE_IWOWN".equals(notification.getName())) {
            handleUpdateResult(notification);
        } else if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            int type = notification.getType();
            switch (type) {
                case 1048596:
                    handleScanResult(notification);
                    break;
                case 1048599:
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showGuideOverlay();
                        }
                    }, 3000);
                    handleBindSuccess(notification);
                    Intent intent = new Intent();
                    intent.setAction("com.hinteen.time.broadcast");
                    sendBroadcast(intent);
                    /******************绑定成功***********************/
                    break;
            }
        }
    }

    /**
     * Dismisses any loading dialog and finishes the screen.
     */
    @Override
    public void handleException(SoftException exception) {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        finish();
    }

    /**
     * The three collections must exist before checkBluetoothAndLocation, since startScan and scan
     * results use them. The session's run-bind flag set here is cleared in onDestroy. For Romanian
     * and Danish the title and button text are made smaller.
     */
    @Override
    public void initView(View arg0, Bundle arg1) {
        showScanButton();
        backButton.setOnClickListener(this);
        titleView.setText(R.string.device_bind_title);
        moreDevices = new ArrayList<>();
        addedAddresses = new ArrayList<>();
        pendingDevices = new LinkedList<>();
        MelsaviaMyApplication.sharedInstance().getSession().setRunBind(true);
        Task.setThreadCount(1);
        checkBluetoothAndLocation();
        String languageToLoad = getResources().getConfiguration().locale.getLanguage();
        if (languageToLoad.equals("ro") || languageToLoad.equals("da")) {
            titleView.setTextSize(12);
            moreDeviceView.setTextSize(9);
        }

    }

    /**
     * 此方法用于判断是否打开GPS定位
     */
    public boolean isLocationEnabled() {
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_UPDATE_IWOWN", "RES_PROJECT_PUBLIC"};
    }

    /**
     * Only RESULT_OK results act. The scan restarts first; for code 10085 (Bluetooth enable) the
     * location check follows, and for 10086 (location settings) the scan restarts again and the
     * dialog closes if location is now on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            startScan();
            switch (requestCode) {
                case 10085:
                    checkLocationAndScan();
                    break;
                case 10086:
                    startScan();
                    if (locationDialog != null) {
                        boolean isOpen = isLocationEnabled();
                        if (isOpen) {
                            locationDialog.dismiss();
                        }
                    }
                    break;

            }

        }
    }


    /**
     * Back stops the scan, stores "bindSucc" as false and finishes. The scan button toggles by its
     * tag, or asks to enable Bluetooth when it is off. The more-devices button opens the overflow
     * list. progressLayout also sends its taps here but has no case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                stopScan();
                PrefsUtil.putBoolean2(this, "bindSucc", false);
                finish();
                break;
            case R.id.imageView1:
                boolean isOpen = MelsaviaMyApplication.sharedInstance().isBluetoohEnable();
                if (isOpen) {
                    if (((boolean) v.getTag())) {
                        stopScan();
                    } else {
                        startScan();
                    }
                } else {
                    promptEnableBluetooth();
                }

                break;
            case R.id.tvRight:
                openDeviceList();
                break;
        }
    }


    /**
     * fullScreen is set before super.onCreate so the base class sees it there; context is kept for
     * the ActivityRecorder calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.fullScreen = true;
        super.onCreate(savedInstanceState);
        context = this;
    }

    /**
     * Dismisses the bind dialog, clears the session's run-bind flag, stores 214375 under
     * "from_where" and cancels the timers so no tick runs after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bindDialog != null && bindDialog.isShowing()) {
            bindDialog.dismiss();
        }
        MelsaviaMyApplication.sharedInstance().getSession().setRunBind(false);
        PrefsUtil.putInt2(this, "from_where", 214375);

        cancelTimers();

    }

    /**
     * When returning from settings, the location dialog is dismissed if location is now on and
     * shown again otherwise.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (locationDialog != null && isLocationEnabled()) {
            locationDialog.dismiss();
        } else if (locationDialog != null) {
            locationDialog.show();

        }
    }

    /**
     * Registers IwownUpdateProxy for CMD_UPDATE_IWOWN; removeNotifications undoes this under the
     * same name.
     */
    @Override
    public void registNotifications() {
        registNotification("CMD_UPDATE_IWOWN", new IwownUpdateProxy());
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_UPDATE_IWOWN");
    }

}
