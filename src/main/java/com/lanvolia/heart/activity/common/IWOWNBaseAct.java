/*
 * Base class for the app's activities, adding shared behaviour to the framework's BaseActivity
 * lifecycle. onCreate locks the screen to portrait and adds the activity to the application's
 * activity list, which finish removes it from. From API 19 it also sets the look of the status and
 * navigation bars unless a subclass has set fullScreen first. onStart may add a one-time guide
 * overlay, and onResume and onPause record the page name and its start and end times through
 * PageTracker. The class also keeps one lazily created LoadingDialog for tips, and isCanSet checks
 * the Bluetooth state, the binding and the connection, and starts a prompt or a reconnect when the
 * band is not ready.
 */
package com.lanvolia.heart.activity.common;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.service.BluetoothService;
import com.lanvolia.heart.util.GuideStateUtil;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.LoadingDialog;
import com.lanvolia.heart.util.PageTracker;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.HashMap;

import org.aiven.framework.controller.util.imp.log.Logs;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.view.BaseActivity;

public abstract class IWOWNBaseAct extends BaseActivity {

    private LoadingDialog tipDialog;
    /**
     * Subclasses set this before calling super.onCreate; true turns off the translucent status bar
     * and both bar tints.
     */
    protected boolean fullScreen = false;//是否全屏
    /**
     * The default of zero adds no guide overlay; setGuideMode must run before onStart to take
     * effect.
     */
    private int guideMode = 0;

    /**
     * Adds the guide_bg layout over the content at most once per activity class. It needs a view
     * with id my_content_view whose parent is a FrameLayout, and it returns early if
     * GuideStateUtil already records this class name.
     */
    private void showGuideOverlay() {
        final View contentView = getWindow().getDecorView().findViewById(R.id.my_content_view);
        if (contentView == null) {
            return;
        }
        //如果已经显示过遮罩，就不在显示了
        if (GuideStateUtil.isGuideShown(this, this.getClass().getName())) {
            return;
        }
        ViewParent parent = contentView.getParent();
        if (parent instanceof FrameLayout) {
            final FrameLayout frameLayout = (FrameLayout) parent;
            final View guideView = getLayoutInflater().inflate(R.layout.guide_bg, null);
            if (guideMode != 0) {
                // Tapping the overlay removes it and records the class name, so later starts skip
                // it; until that tap it is added again on every onStart.
                guideView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        frameLayout.removeView(guideView);
                        GuideStateUtil.markGuideShown(getApplicationContext(), IWOWNBaseAct.this.getClass().getName());
                    }
                });
                frameLayout.addView(guideView);
            }
        }

    }

    /**
     * 设置引导模式
     *
     * @param guideMode 引导模式
     */
    protected void setGuideMode(int guideMode) {
        this.guideMode = guideMode;
    }

    /**
     * 设置状态栏透明
     *
     * @param on true：开启 false：关闭
     */
    @TargetApi(19)
    protected void setTranslucentStatusBar(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Only the translucent-status bit is set or cleared; all other window flags keep their
        // values.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    protected void promptEnableBluetooth() {
        showTipDialog(getResources().getString(R.string.open_bluetooth_device),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isFinishing() && getTipDialog() != null
                                && getTipDialog().isShowing()) {
                            getTipDialog().dismiss();
                        }
                        // Opens the system prompt to turn on Bluetooth; because startActivity is
                        // used, no result comes back here.
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivity(enableBtIntent);
                    }
                });
    }

    /**
     * Dismisses only a showing dialog of an activity that is not finishing; any exception from
     * dismiss is printed and swallowed.
     */
    public void dismissDialog(Dialog dialog) {
        try {
            if (!isFinishing() && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Removes the entry that onCreate added to the application's activity list.
        MelsaviaMyApplication.sharedInstance().getActivityListInstance().remove(this);
    }

    public LoadingDialog getTipDialog() {
        // One dialog per activity, created on first use; showTipDialog reuses it and replaces its
        // message and confirm listener on each call.
        if (tipDialog == null) {
            tipDialog = new LoadingDialog(this, R.style.Dialog);
        }
        return tipDialog;
    }

    @Override
    public void handleException(SoftException e) {

    }

    /**
     * 判断手环是否可以设置
     *
     * @return true: 可以设置 false:不可以设置
     */
    public boolean isCanSet() {
        // Returns true only when Bluetooth is on and the state model reports a connection. Every
        // other path returns false after a side effect: a prompt to enable Bluetooth, a bind
        // prompt when no device id is saved, or a reconnect attempt for a saved device.
        boolean bluetoothEnable = MelsaviaMyApplication.sharedInstance().isBluetoohEnable();
        if (bluetoothEnable) {//蓝牙开启
            if (MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {//判断蓝牙连接
                return true;
            } else {
                final String deviceId = MelsaviaMyApplication.sharedInstance().getSession()
                        .getBluetoothDeviceId();
                if (CommonUtil.isNullOrEmpty(deviceId)) {// 判断设备就没有绑定
                    //显示提示
                    showTipDialog(getResources().getString(R.string.device_not_bind),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!isFinishing() && getTipDialog() != null
                                            && getTipDialog().isShowing()) {
                                        getTipDialog().dismiss();
                                    }
                                    // The connection is checked again when the user taps, and the
                                    // CMD_PROJECT_PUBLIC command is sent before DeviceBindNewAct
                                    // opens only if it is connected at that moment.
                                    if (MelsaviaMyApplication.sharedInstance().getStateModel()
                                            .isConnect()) {
                                        sendNotification(
                                                new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                                                        1048612, null));
                                    }
                                    Intent intent = new Intent(IWOWNBaseAct.this,
                                            DeviceBindNewAct.class);
                                    startActivity(intent);
                                }
                            });
                } else {//设备绑定了，但是连接断开了
                    // Starts BluetoothService if it is not running; on API 26 and later it is
                    // started as a foreground service.
                    if (!CommonUtil.isServiceRunning(this)) {
                        Logs.logPint("BleConnect", "服务已经关闭,正在启动....");
                        Intent service = new Intent(this, BluetoothService.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(service);//android 8.0 启动前台服务
                        } else {
                            startService(service);
                        }
                    }
                    // The reconnect command, carrying the saved device id and name, is posted 500
                    // ms later on this thread's looper.
                    Handler handler = new Handler(Looper.myLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logs.logPint("BleConnect", "正在主动连接蓝牙服务....");
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("device_id", deviceId);
                            map.put("device_name", MelsaviaMyApplication.sharedInstance().getSession()
                                    .getBluetoothDeviceName());
                            sendNotification(
                                    new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                                            1048597, map));
                        }
                    }, 500);
                }
            }
        } else {
            promptEnableBluetooth();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置竖直
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //将启动的界面加入到集合中
        MelsaviaMyApplication.sharedInstance().getActivityListInstance().add(this);
        //设置状态条状态
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // When not full screen, the bars become translucent and both are tinted with
            // layout_middle_color; full screen turns both tints off with resource 0.
            setTranslucentStatusBar(!fullScreen);
            SystemBarTint tintManager = new SystemBarTint(this);
            tintManager.setStatusBarTintEnabled(!fullScreen);
            tintManager.setStatusBarTintResource(fullScreen ? 0
                    : R.color.layout_middle_color);// change color
            tintManager.setNavigationBarTintEnabled(!fullScreen);
            tintManager.setNavigationBarTintResource(fullScreen ? 0
                    : R.color.layout_middle_color);// change color
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        com.c.a.b.a(this);
        // The page end time and page record are written on a new thread, after the start data that
        // onResume saved.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PageTracker.saveEndTime(System.currentTimeMillis(), this);
                PageTracker.savePageRecord(IWOWNBaseAct.this);
            }
        }).start();
    }

    @Override
    protected void onResume() {
        try {
            // Exceptions from super.onResume are printed and swallowed, so the tracking steps
            // below still run.
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        com.c.a.b.b(this);
        // Each resume syncs the language setting to the device, then stores this class name and
        // the start time that the record saved in onPause pairs with.
        CommonUtil.syncLanguageToDevice(this);
        long st = System.currentTimeMillis();
        PageTracker.savePageName(this.getClass().getName(), this);
        PageTracker.saveStartTime(st, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, but showGuideOverlay returns early once the guide has been
        // dismissed for this class.
        showGuideOverlay();
    }

    @Override
    public void registNotifications() {
    }

    @Override
    public void removeNotifications() {
    }

    /**
     * 显示dialog
     *
     * @param dialog 对话框
     */
    public void showDialog(Dialog dialog) {
        try {
            // Shows the dialog only when the activity is not finishing and the dialog is not
            // already showing; exceptions are printed and swallowed.
            if (!isFinishing() && dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示提示dialog
     *
     * @param str 要显示的文字
     */
    public void showTipDialog(String str, View.OnClickListener listener) {
        // Does nothing while the activity is finishing; otherwise it sets the text and confirm
        // listener on the shared tip dialog and shows it.
        if (!isFinishing()) {
            getTipDialog().setMessage(str);
            getTipDialog().setOnConfirmListener(listener);
            getTipDialog().show();
        }
    }

}
