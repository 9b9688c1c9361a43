/*
 * Gives fragments a shared tip dialog, guarded helpers to show and dismiss dialogs, and a check
 * that the Bluetooth device link is ready before a subclass acts. checkBluetoothReady tests, in a
 * fixed order, a stored sdk_version of 2, whether the adapter is on, whether the device is
 * connected, and whether a device id is bound. Depending on the result it either prompts through
 * showTip or starts BluetoothService and posts a connect notification 500 ms later. The lifecycle
 * overrides feed PageTracker: becoming visible or resuming starts the page timer, and hiding or
 * pausing records the end and flushes on a new thread. The notification and exception hooks are
 * left empty for subclasses.
 */
package com.lanvolia.heart.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.service.BluetoothService;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PageTracker;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.TipDialog;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.HashMap;
import java.util.Map;

import org.aiven.framework.controller.util.imp.log.Logs;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.view.BaseFragment;

/**
 * Fragment基类
 */
public abstract class IWOWNBaseFragment extends BaseFragment {
    /**
     * 提示浮层
     */
    private TipDialog tipDialog;

    /**
     * 弹出提示浮层
     */
    private void showTip(String showMsg, View.OnClickListener listener) {
        // getTipDialog returns null when no activity is attached and none was made before, so
        // nothing shows then; a finishing activity is also skipped, since showing a dialog on it
        // can throw a window token error.
        if (getTipDialog() != null) {
            if (getActivity() == null || getActivity().isFinishing())
                return;
            // The one dialog is reused, so each call replaces both the message and the confirm
            // listener, and the latest caller wins.
            getTipDialog().setMessage(showMsg);
            getTipDialog().setOnConfirmClickListener(listener);
            getTipDialog().show();
        }
    }

    /**
     * Built once, on first use with an attached activity, and then kept; it stays bound to the
     * activity present at that first call.
     */
    private TipDialog getTipDialog() {
        if (tipDialog == null && getActivity() != null)
            tipDialog = new TipDialog(getActivity(), R.style.Dialog);
        return tipDialog;
    }

    /**
     * Returns without effect when there is no activity, the activity is finishing, the dialog is
     * null or it is already showing; any exception from show is printed and not passed to the
     * caller.
     */
    public void showDialog(Dialog mDialog) {
        try {
            if (getActivity() == null || getActivity().isFinishing() || mDialog == null || mDialog.isShowing())
                return;
            mDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查蓝牙是否开启、设备是否绑定并已连接，未就绪时弹出提示或发起重连
     *
     * @return 设备已连接时为 true
     */
    public boolean checkBluetoothReady() {
        // A stored sdk_version equal to 2 (0 when absent) ends the check before Bluetooth is
        // looked at: the tip's confirm button opens DFUAct and the method returns false.
        if (PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance().getApplicationContext(), "sdk_version", 0) == 2) {
            String showMsg = getResources().getString(R.string.intent_sdk_tip);
            View.OnClickListener ls = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DFUAct.class);
                    startActivity(intent);
                }
            };
            showTip(showMsg, ls);
            return false;
        }
        //校验蓝牙是否开启
        if (!MelsaviaMyApplication.sharedInstance().isBluetoohEnable()) {
            //提示开启蓝牙
            final String showMsg = getResources().getString(R.string.open_bluetooth_device);
            // Confirm hides the tip, then fires the system ACTION_REQUEST_ENABLE intent, which
            // asks the user to switch Bluetooth on.
            View.OnClickListener ls = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null && !getActivity().isFinishing() && getTipDialog().isShowing())
                        getTipDialog().dismiss();
                    Intent adapterOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(adapterOn);
                }
            };
            showTip(showMsg, ls);
        } else {
            //检查设备是否连接
            boolean isConntect = MelsaviaMyApplication.sharedInstance().getStateModel()
                    .isConnect();
            // The only path that returns true: the adapter is enabled and the state model reports
            // a connection.
            if (isConntect) {
                return true;
            } else {
                final String deviceId = MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId();
                // A device counts as bound when the session holds a non-null, non-empty device id.
                boolean isBind = !CommonUtil.isNullOrEmpty(deviceId);
                if (!isBind) {
                    //提示绑定设备
                    String showMsg = getResources().getString(R.string.device_not_bind);
                    View.OnClickListener ls = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null && !getActivity().isFinishing() && getTipDialog().isShowing())
                                getTipDialog().dismiss();
                            if (getActivity() != null) {
                                // Connection state is read again at click time because it can
                                // change while the tip is open; when connected, a 1048612
                                // notification is sent before DeviceBindNewAct opens.
                                boolean isConntect = MelsaviaMyApplication.sharedInstance().getStateModel()
                                        .isConnect();
                                if (isConntect)
                                    sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048612, null));
                                Intent intent = new Intent(getActivity(), DeviceBindNewAct.class);
                                startActivity(intent);
                            }
                        }
                    };
                    showTip(showMsg, ls);
                } else {
                    //重新连接
                    if (!CommonUtil.isServiceRunning(getActivity())) {
                        Logs.logPint("devlog", "服务已经关闭,正在启动....");
                        Intent intent = new Intent(getActivity(), BluetoothService.class);
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                            getActivity().startService(intent);
                        } else {
                            getActivity().startForegroundService(intent);
                        }
                    }
                    // The handler runs on the calling thread's looper; the connect request waits
                    // 500 ms even when the service was already running.
                    final Handler h = new Handler(Looper.myLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logs.logPint("devlog", "正在主动连接蓝牙服务....");
                            // Device id and name go in the payload; the name is read when the
                            // runnable runs, not when it is posted.
                            Map<String, Object> data = new HashMap<>();
                            data.put("device_id", deviceId);
                            data.put("device_name", MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceName());
                            sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048597, data));
                        }
                    }, 500);
                }
            }
        }
        // Every path except a live connection ends here, so false can mean a prompt is showing or
        // a reconnect is still under way.
        return false;
    }

    @Override
    public void handleException(SoftException softException) {
    }

    @Override
    public void registNotifications() {
    }

    @Override
    public void removeNotifications() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PageTracker.isTrackedPage(this.getClass().getName());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        PageTracker.isTrackedPage(this.getClass().getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PageTracker.isTrackedPage(this.getClass().getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PageTracker.isTrackedPage(this.getClass().getName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PageTracker.isTrackedPage(this.getClass().getName());

    }

    @Override
    public void onDetach() {
        super.onDetach();
        PageTracker.isTrackedPage(this.getClass().getName());

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The time is taken before the language sync, so the page start reflects the moment the
        // fragment became visible.
        final long time = System.currentTimeMillis();
        if (!hidden) {
            CommonUtil.syncLanguageToDevice(getActivity());
            // Timing starts only for pages PageTracker reports as tracked.
            if (PageTracker.isTrackedPage(this.getClass().getName())) {
                PageTracker.startPage(this.getClass().getName(), this);
                PageTracker.saveStartTime(time, this);
            }
        } else {
            if (PageTracker.isTrackedPage(this.getClass().getName())) {
                // The end time and flush run on a new thread so the UI thread is not held;
                // flushPage gets the fragment through the outer-class reference.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PageTracker.saveEndTime(System.currentTimeMillis(), this);
                        PageTracker.flushPage(IWOWNBaseFragment.this);
                    }
                }).start();

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same end-and-flush step as hiding the fragment, for when the host pauses.
        if (PageTracker.isTrackedPage(this.getClass().getName())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PageTracker.saveEndTime(System.currentTimeMillis(), this);
                    PageTracker.flushPage(IWOWNBaseFragment.this);
                }
            }).start();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        long time = System.currentTimeMillis();
        // Mirrors the visible branch of onHiddenChanged, so a resumed fragment starts a new page
        // period.
        if (PageTracker.isTrackedPage(this.getClass().getName())) {
            PageTracker.startPage(this.getClass().getName(), this);
            PageTracker.saveStartTime(time, this);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        PageTracker.isTrackedPage(this.getClass().getName());

    }

    @Override
    public void onStop() {
        super.onStop();
        PageTracker.isTrackedPage(this.getClass().getName());
    }

    /**
     * Counterpart of showDialog: does nothing unless an activity is live and the dialog is
     * non-null and showing, and prints any exception from dismiss.
     */
    public void dismissDialog(Dialog mDialog) {
        try {
            if (getActivity() == null || getActivity().isFinishing() || mDialog == null || !mDialog.isShowing())
                return;
            mDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
