/*
 * Drives a firmware update of a connected wearable from a single screen. On start it asks for
 * device info and checks Bluetooth and connection state. It then compares the device's firmware
 * version with the latest one reported by a remote check, and looks for a matching file in the
 * "dfu" cache folder. A confirmed update sends a command, starts SearchConnectService, and waits
 * for a connection callback. The file is then sent in an AsyncTask. Library callbacks and
 * broadcasts report back through numbered messages on messageHandler, which update the round view,
 * the status text and shared flags.
 */
package com.lanvolia.heart.util.dw038update;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.IWOWNBaseAct;
import com.lanvolia.heart.model.BluetoothDeviceModel;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.entry.HttpResultEntryModel;
import com.lanvolia.heart.ui.MetaballView;
import com.lanvolia.heart.ui.SleepRoundView;
import com.lanvolia.heart.util.ActivityRecorder;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.HttpRequester;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.i6update.DfuUpdateTask;
import com.mediatek.ctrl.b.a.c;
import com.mediatek.wearable.d;
import com.mediatek.wearable.e;
import com.melsavia.android_melsavia_ble.model.Power;

import java.io.File;

import org.aiven.framework.controller.net.bitmap.tsz.utils.BitmapUtils;
import org.aiven.framework.controller.util.imp.FrameworkApplication;
import org.aiven.framework.controller.util.imp.SDCardUtils;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_dfu)
public class DeviceActivity038 extends IWOWNBaseAct implements View.OnClickListener {
    /**
     * Static, so it stays readable from outside this instance. It is set true when the transfer
     * task starts. It is cleared on failure, on completion, on connection loss, on Bluetooth
     * turning off, or by message 11 two minutes after sending begins.
     */
    public static boolean sIsSending = false;
    /**
     * These four values are stored on sleepView with setTag, and handleSleepViewClick reads them
     * back as an int. Only DEVICE_INFO_NOT_GET and DEVICE_UPDATE lead to an action on click.
     */
    public static final int DEVICE_LAST_VERSION = 0x1000;
    public static final int DEVICE_INFO_NOT_GET = 0x1001;
    public static final int DEVICE_UPDATE = 0x1002;
    public static final int DEVICE_ERROR = 0x1003;
    /**
     * Assigned in initView and returned by getInstance.
     */
    public static DeviceActivity038 instance;
    /**
     * Filled from notification 1048594 or from the "bean" entry of a saved state. It stays null
     * until device info arrives, and checkConnection's 5-second check uses that null to show a
     * timeout.
     */
    BluetoothDeviceModel connectedDevice;
    PowerManager powerManager;
    /**
     * Acquired in initView and released in onDestroy; see initView for why one release is enough.
     */
    PowerManager.WakeLock wakeLock;
    DfuUpdateTask updater;
    @EWidget(id = R.id.tvError)
    private TextView statusText;
    @EWidget(id = R.id.metaballView)
    private MetaballView metaballView;
    @EWidget(id = R.id.title)
    private TextView titleText;
    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.update_tip)
    private TextView updateTipText;
    /**
     * True once onTransferFinished runs. While true, message 1000 will not start the transfer
     * task. It is saved and restored with the instance state.
     */
    private boolean sendOver = false;

    private BluetoothAdapter bluetoothAdapter;
    // 传输过程中是否出错
    private boolean transferErrorHappened = false;

    // 判断传输消息是否发成功
    private boolean sendSucceeded = false;
    // 传输时：要更新升级的文件的路径
    private String filePath = "";
    // 满足该电量更新
    private int powerLevel = -1;
    /**
     * Passed to ActivityRecorder, which records the update start and finish events.
     */
    private Context context = this;
    @EWidget(id = R.id.sleepView)
    public SleepRoundView sleepView;

    /**
     * Returns "" when there is no network, when the request throws, or when it gives no result.
     * Otherwise it returns the version string from the "linksmart_firmcheck" response. The POST
     * runs synchronously on the calling thread.
     */
    private String getLatestVersion(String pDeviceName) {
        Context context = MelsaviaMyApplication.sharedInstance();
        if (!HttpRequester.isNetworkConnected(context))
            return "";

        String version = "";
        try {
            String json = HttpRequester.buildDeviceInfoJson(this, pDeviceName);
            HttpResultEntryModel data = HttpRequester.postAndGetResult("linksmart_firmcheck", json);
            version = data != null ? data.getVersion() : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
    /**
     * 点击轮盘的处理
     */
    private void handleSleepViewClick(View view) {
        // The tag is unboxed to int, so sleepView must always carry an Integer tag. initView sets
        // DEVICE_ERROR before any click can happen.
        int key = (int) view.getTag();
        switch (key) {
            case DEVICE_INFO_NOT_GET:
                checkConnection();
                break;
            case DEVICE_UPDATE:
                // A level of 1 goes through message 1004 to startUpdateDialog. A level of 0 shows
                // the low-power toast. A level of -1, meaning not yet reported, shows the "getting
                // power" toast instead.
                if (powerLevel == 1) {
                    Message message = new Message();
                    message.what = 1004;
                    messageHandler.sendMessage(message);
                } else
                    showToast(powerLevel == 0 ? R.string.device_power : R.string.getting_device_power);//电量不足
                break;
            default:
                break;
        }
    }
    /**
     * 判断
     */
    private boolean needsUpdate(BluetoothDeviceModel pModel) {
        // True only if the server version is newer and the firmware file for the update already
        // exists on disk. As a side effect it sets filePath, but only in the newer-version case.
        boolean result = false;
        String deviceModel = pModel.getDeviceModel();
        String deviceVersion = pModel.getDeviceVersion();
        String latestVersion = getLatestVersion(deviceModel);

        boolean newer = isNewerVersion(latestVersion, deviceVersion);
        if (newer) {
            filePath = getUpdateFilePath(pModel.getDeviceModel());
            if (!CommonUtil.isNullOrEmpty(filePath)) {
                File file = new File(filePath);
                result = file.exists();
            }
        }
        return result;
    }

    /**
     * Compares dot-separated numeric segments from left to right, and the first unequal pair
     * decides the result. For example, "1.2.10" against "1.2.9" gives 10 > 9, so the result is
     * true. "1.2.3" against "1.2.3" gives false.
     */
    private boolean isNewerVersion(String pLatestVersion, String pDeviceVersion) {
        if (CommonUtil.isNullOrEmpty(pLatestVersion) ||
                CommonUtil.isNullOrEmpty(pDeviceVersion))
            return false;

        String[] tokensLatest = pLatestVersion.split("\\.");
        String[] tokensDevice = pDeviceVersion.split("\\.");

        boolean result = false;
        // Versions with different segment counts are never treated as newer. For example, "2.0"
        // against "1.9.9" returns false.
        if (tokensLatest.length == tokensDevice.length) {
            for (int i = 0; i < tokensLatest.length; i++) {
                String numberStrLatest = tokensLatest[i];
                String numberStrDevice = tokensDevice[i];

                // Segments are compared as integers, not as text, so "10" ranks above "9". A
                // segment that fails to parse counts as the fallback 0.
                if (CommonUtil.parseIntOr(numberStrLatest, 0) >
                        CommonUtil.parseIntOr(numberStrDevice, 0)) {
                    result = true;
                    break;
                } else if (CommonUtil.parseIntOr(numberStrLatest, 0) <
                        CommonUtil.parseIntOr(numberStrDevice, 0)) {
                    // A lower leading segment stops the loop with false. This is why "1.3.0"
                    // against "2.0.0" is not newer, even though 3 > 0 later.
                    break;
                }
            }
        }

        return result;
    }

    /**
     * State 3 comes from a lost connection or from Bluetooth turning off, and it picks the
     * disconnecting text. Every other code picks the aborting text. The activity then closes.
     */
    private void onDfuFailed(int state) {
        int id = (state == 3) ? R.string.dfu_status_disconnecting : R.string.dfu_status_aborting;
        Toast.makeText(this, getString(id), Toast.LENGTH_LONG).show();
        statusText.setText(R.string.dfu_status_aborted);
        sleepView.setEnabled(true);
        String msg = "Upload failed: Error code=" + state;
        showToast(msg);
        finish();
    }

    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                    Log.d("DeviceActicity038", "handleMessage: 77777777777777777" + sendOver + "---" + sIsSending);
                    // An AsyncTask can run only once. The PENDING check makes repeated 1000
                    // messages harmless; both the 3-second check and the cur == 3 branch can send
                    // one.
                    if (!sendOver && transferTask.getStatus() == AsyncTask.Status.PENDING) {
                        Log.d("DeviceActicity038", "handleMessage: 88888888888888888");
                        transferTask.execute();
                    }
                    break;
                case 1001:
                    startSearchThread();
                    break;
                case 1003:
                    sleepView.setEnabled(true);
                    onDfuFailed(msg.arg1);
                    break;
                case 1004:
                    if (!filePath.isEmpty())
                        startUpdateDialog();
                    break;
                case 1005:
                    // lastProgress filters out repeated percentages. For example, two reports of
                    // 42 update the view only once. Negative values never reach updateProgressBar
                    // from here.
                    if (msg.arg1 >= 0 && lastProgress != msg.arg1) {
                        updateProgressBar(msg.arg1, false);
                        lastProgress = msg.arg1;
                    }
                    break;
                case 1006:
                    onTransferFinished();
                    break;
                case 11:
                    // Posted with a two-minute delay in doInBackground, this releases the sending
                    // flag even if no completion or failure callback arrives.
                    sIsSending = false;
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Registered through e.a().a in initView and removed through e.a().b in onDestroy.
     */
    private d connectListener = new d() {

        @Override
        public void a(int mode) {
            Log.d("DeviceActicity038", "[wearable][MainActivity] onModeSwitch " + mode);
            if (mode == -1 && Build.VERSION.SDK_INT >= 18) {
                getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
            }
        }

        @Override
        public void a(BluetoothDevice device) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void a(int pre, int cur) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("DeviceActicity038", "run: " + pre + "-----" + cur);
                    updateTipText.setVisibility(View.VISIBLE);
                    updateTipText.setText(R.string.update_tip);
                }
            });
            if ((pre == 3) && (cur == 5)) {
                Log.d("DeviceActicity038", "mCurDialog.dismiss begin");
            }

            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (e.a().h()) {
                        Log.d("DeviceActicity038", "[onConnectChange] state connected, do check fota type");
                        Intent intent = new Intent(DeviceActivity038.this, SearchConnectService.class);
                        stopService(intent);
                        // 连接成功后开始升级
                        Log.d("DeviceActicity038", "handleMessage: 66666666666666");
                        Message message = new Message();
                        message.what = 1000;
                        messageHandler.sendMessage(message);
                    }

                }
            }, 3000);

            if (cur == 3) {
                Log.d("DeviceActicity038", "[onConnectChange] state connected, do check fota type");
                Intent intent = new Intent(DeviceActivity038.this, SearchConnectService.class);
                stopService(intent);
                // 连接成功后开始升级
                Log.d("DeviceActicity038", "handleMessage: 66666666666666");
                Message message = new Message();
                message.what = 1000;
                messageHandler.sendMessage(message);
            }
        }

        @Override
        public void b(BluetoothDevice arg0) {
        }
    };

    /**
     * Registered with com.mediatek.ctrl.b.a.a.a(this) in initView and removed in onDestroy. The
     * transfer task uses the same object to send the file.
     */
    private c transferListener = new c() {

        @Override
        public void a(final String msg) {
            Log.d("DeviceActicity038", "onCustomerInfoReceived: " + msg);
        }

        @Override
        public void a(final com.mediatek.ctrl.b.a.b bean) {
            Log.d("DeviceActicity038", "onCustomerInfoReceived: " + bean);
        }


        @Override
        public void a(int status) {
            Log.d("DeviceActicity038", "[onStatusReceived] status : " + status);
            switch (status) {
                // These codes skip setting transferErrorHappened but still fall out of the switch
                // into the failure handling below.
                case -7:
                case -6:
                case -5:
                case -100:
                case -101:
                    break;

                // 发送消息时，出错，把错误标志位设为TRUE
                case -4:
                case -3:
                case -2:
                case -1:
                    Log.d("DeviceActicity038", "[onStatusReceived] transfer error happened, set mTransferViaBTErrorHappened to be TRUE");
                    transferErrorHappened = true;
                    break;

                // Case 2 has no break, so a success also runs case 3 and clears the error flag
                // before returning.
                case 2:
                    Log.d("DeviceActicity038", "[onStatusReceived] send succeed. update text view");
                    sendSucceeded = true;
                case 3:
                    transferErrorHappened = false;
                    return;
                case 1:
                case 4:
                default:
                    return;
            }

            Log.d("DeviceActicity038", "[onStatusReceived] update failed!");
            // The task is cancelled only while it is running, because cancelling a finished or
            // already cancelled task has no effect here.
            if (!transferTask.isCancelled()
                    && transferTask.getStatus() == AsyncTask.Status.RUNNING) {
                Log.d("DeviceActicity038", "[onStatusReceived] cancel the transfer action");
                transferTask.cancel(true);
            }

            sIsSending = false;

            sendSucceeded = false;

            Message msg = messageHandler.obtainMessage();
            msg.what = 1003;
            // -100 and -101 are passed on unchanged. Every other failure becomes 4, so onDfuFailed
            // shows the aborting text; only 3 selects the disconnecting text.
            switch (status) {
                case -100:
                    msg.arg1 = -100;
                    break;
                case -101:
                    msg.arg1 = -101;
                    break;
                default:
                    msg.arg1 = 4;
                    break;
            }
            messageHandler.sendMessage(msg);
        }

        @Override
        public void b(int newState) {
            if (newState == 5) {
                Log.d("DeviceActicity038", "[onConnectionStateChange] the state is : STATE_CONNECT_LOST");
                transferTask.cancel(true);
                sIsSending = false;
                sendOver = false;
                if (!sendSucceeded) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 1003;
                    msg.arg1 = 3;
                    messageHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public void c(int percentage) {
            if (!transferErrorHappened) {
                Log.d("DeviceActicity038", "[onProgress] progress : " + percentage);

                Message msg = messageHandler.obtainMessage(1005);
                msg.arg1 = percentage;

                messageHandler.sendMessage(msg);
            } else {
                Log.d("DeviceActicity038", "[onProgress] mTransferViaBTErrorHappened is TRUE, no need to update progress");
            }
        }
    };

    /**
     * One instance per activity, so the file can be sent only once during its lifetime.
     */
    private AsyncTask<Void, Void, Void> transferTask = new AsyncTask<Void, Void, Void>() {
        protected Void doInBackground(Void[] params) {
            sIsSending = true;
            Message msg = messageHandler.obtainMessage(11);
            // 2 * 60 * 1000 = 120000 ms before message 11 clears sIsSending as a fallback.
            messageHandler.sendMessageDelayed(msg, 2 * 60 * 1000);
            // Hands the chosen firmware path to the transfer object together with the value 5.
            com.mediatek.ctrl.b.a.a.a(DeviceActivity038.this).a(5, filePath);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d("DeviceActicity038", "[mTransferTaks] onPostExecute called");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("DeviceActicity038", "[mTransferTaks] onCancelled is called, update UX");
        }
    };

    /**
     * Registered in initView and unregistered in onDestroy. When Bluetooth turns off it acts the
     * same as a lost connection: it cancels the transfer and reports code 3 unless a success was
     * already seen.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e("DeviceActicity038", "[mReceiver] the intent is null");
                return;
            }
            String action = intent.getAction();
            Log.d("DeviceActicity038", "[mReceiver] intent action : " + action);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Log.d("DeviceActicity038", "[mReceiver] received BluetoothAdapter.ACTION_STATE_CHANGED");
                int state = intent
                        .getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                Log.d("DeviceActicity038", "[mReceiver] bluetooth adapter state : " + state);

                if (state == BluetoothAdapter.STATE_OFF) {
                    Log.e("DeviceActicity038", "[mReceiver] do cancel transfer action");
                    transferTask.cancel(true);
                    sIsSending = false;
                    sendOver = false;
                    if (!sendSucceeded) {
                        Message msg = messageHandler.obtainMessage();
                        msg.what = 1003;
                        msg.arg1 = 3;
                        messageHandler.sendMessage(msg);
                    }
                }
            }
        }
    };
    /**
     * Static, so the last shown percentage is shared by every instance of this screen.
     */
    private static int lastProgress;

    /**
     * Shows the loading animation at once, then after 3 seconds shows one of three outcomes:
     * Bluetooth off, not connected, or a device-info request. Each of the three branches assigns
     * handler and runnable, so the final post always has a target.
     */
    private void checkConnection() {
        sleepView.setEnabled(false);
        sleepView.setCurrentArc(0, 0);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                metaballView.setVisibility(View.VISIBLE);
            }
        });
        Handler handler = null;
        Runnable runnable = null;
        if (!MelsaviaMyApplication.sharedInstance().isBluetoohEnable()) {
            handler = new Handler(Looper.getMainLooper());
            runnable = new Runnable() {
                @Override
                public void run() {
                    metaballView.setVisibility(View.GONE);
                    statusText.setText(R.string.bluetooth_device_not_open);
                    statusText.setVisibility(View.VISIBLE);
                    sleepView.setCurrentArc(0, 720);
                }
            };
        } else if (!MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
            handler = new Handler(Looper.getMainLooper());
            runnable = new Runnable() {
                @Override
                public void run() {
                    statusText.setText(R.string.iwown_not_connect);
                    statusText.setVisibility(View.VISIBLE);
                    metaballView.setVisibility(View.GONE);
                    sleepView.setCurrentArc(0, 720);
                }
            };
        } else {
            // Connected case: after 3 seconds it checks the connection again and sends
            // notification 1048618. After 5 more seconds, which is 8 seconds after the call, it
            // shows a timeout if no device info has arrived. The DEVICE_INFO_NOT_GET tag then
            // makes a tap retry checkConnection.
            statusText.setVisibility(View.GONE);
            handler = new Handler(Looper.getMainLooper());
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
                        Notification notification = new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048618, null);
                        sendNotification(notification);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (connectedDevice == null) {
                                    Log.d("hinteenerr", "run: 回调失败");
                                    metaballView.setVisibility(View.GONE);
                                    statusText.setText(R.string.connect_time_out);
                                    statusText.setVisibility(View.VISIBLE);
                                    sleepView.setTag(DEVICE_INFO_NOT_GET);
                                    sleepView.setEnabled(true);
                                    sleepView.setCurrentArc(0, 720);
                                }
                            }
                        }, 5000);
                    }
                }
            };
        }
        handler.postDelayed(runnable, 3000);
    }

    /**
     * 请求设备信息
     */
    private void requestDeviceInfo() {
        // Asks for the device details. Only notifications named "RES_PROJECT_PUBLIC" come back
        // through handNotification.
        Notification notification = new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048632, null);
        sendNotification(notification);
    }

    /**
     * 点击更新的方法
     */
    private void startUpdateDialog() {
        // The connection is checked again at click time, because it may have dropped since the
        // device info arrived.
        if (!MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
            showToast(R.string.iwown_not_connect);
            return;
        }
        String msg = getResources().getString(R.string.sure_update);

        int sdk_version = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance().getApplicationContext(), "sdk_version", 0);
        // When the stored "sdk_version" is 2, the dialog shows a different prompt; the action on
        // confirm is the same.
        if (sdk_version == 2) {
            msg = getString(R.string.app_sdk_tip);
        }
        showTipDialog(msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On confirm the wheel is disabled so the update cannot start twice. The status
                // then shows scanning and the update begins. The start event is recorded as
                // actCode11.
                sleepView.setEnabled(false);
                getTipDialog().dismiss();
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.scanner_devices);
                startFotaUpdate();
                ActivityRecorder activityRecorder1 = new ActivityRecorder();
                activityRecorder1.recordActivity(context, activityRecorder1.actCode11);
            }
        });
    }

    public static DeviceActivity038 getInstance() {
        return instance;
    }

    /**
     * 开始固件升级
     */
    private void startFotaUpdate() {
        // Sends notification 1048612 from a worker thread and marks the device as unbound in
        // "isbind". After 2 seconds it sends message 1001, which starts the search thread. With no
        // file path, it only shows a file error on the main thread and re-enables the wheel.
        sleepView.setEnabled(false);
        Log.i("hinteen038", "updateingFota: ");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!CommonUtil.isNullOrEmpty(filePath)) {
                    Notification notification = new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048612, null);
                    sendNotification(notification);
                    PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(), "isbind", false);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postStartSearch();
                        }
                    }, 2000);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(R.string.dfu_status_file_error);
                            sleepView.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shows the same state as the no-update branch of handNotification: the wheel is tagged
     * DEVICE_LAST_VERSION and disabled.
     */
    private void showLastVersion() {
        statusText.setText(R.string.last_version);
        statusText.setVisibility(View.VISIBLE);
        metaballView.setVisibility(View.GONE);
        sleepView.setTag(DEVICE_LAST_VERSION);
        sleepView.setEnabled(false);
    }

    @TargetApi(11)
    private void postStartSearch() {
        // Goes through messageHandler, so startSearchThread is called on the handler's thread.
        Message message = new Message();
        message.what = 1001;
        messageHandler.sendMessage(message);
    }

    private void startSearchService() {
        // Must run on a thread with a prepared Looper, because the no-argument Handler below binds
        // to the current thread. If e.a().g() is 0, e.a().j() runs first. Two seconds later,
        // SearchConnectService starts only when g() reports 1.
        Log.i("Hinteenhjj", e.a().g() + "---0---");
        if (e.a().g() == 0) {
            e.a().j();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("hinteen", " SearchConnectService Handler: ");
                if (e.a().g() == 1) {
                    Intent intent = new Intent(DeviceActivity038.this, SearchConnectService.class);
                    Log.i("hinteen", " SearchConnectService startService: ");
                    // From Android O on, a background start has to be a foreground-service start.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else
                        startService(intent);
                }
            }
        }, 2000);
    }
    /**
     * 蓝牙的释放
     */
    private void releaseBluetooth() {
        // Calls e.a().c() only when h() or i() is true, then passes a null device to e.a().a.
        if (e.a().h() || e.a().i()) {
            e.a().c();
        }
        e.a().a((BluetoothDevice) null);
    }

    private void startSearchThread() {
        new Thread(new Runnable() {
            public void run() {
                // Looper.prepare lets startSearchService create its Handler on this thread. loop()
                // blocks, which keeps the thread alive to run the 2-second delayed task.
                Looper.prepare();
                startSearchService();
                Looper.loop();
            }
        }).start();
    }

    private void onTransferFinished() {
        // Sets sendOver so that no later 1000 message restarts the task. It sends 1048618 and
        // restores "isbind" to true. After 1 second it clears notification 283 and shows the
        // last-version state. The activity closes 1 second after that, 2 seconds in total.
        Log.d("DeviceActicity038", "[doFinishAction] BT donwload finished");
        sendOver = true;
        sIsSending = false;
        statusText.setText(R.string.dfu_status_completed);
        Notification notification = new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048618, null);
        sendNotification(notification);
        PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(), "isbind", true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(283);
                showLastVersion();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            }
        }, 1000);

    }

    /**
     * 停止搜索连接服务
     */
    void showGuideOverlay() {
        // Called from onDestroy so the search service does not outlive this screen.
        Intent intent4 = new Intent(this, SearchConnectService.class);
        stopService(intent4);
    }
    /**
     * 升级的文件的路径
     */
    public String getUpdateFilePath(String pDeviceModel) {
        // Builds "<disk cache dir>/dfu/<session firmware file name>". It returns "" when the SD
        // card is unavailable, when the session has no file name, or when building the path
        // throws. The pDeviceModel argument is not used to choose the file.
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        String filePath = "";
        try {
            if (SDCardUtils.sdIsAvailable()) {
                String firmwareFileName = session.getFirmwareFileName();
                if (!CommonUtil.isNullOrEmpty(firmwareFileName))
                    filePath = BitmapUtils.getDiskCacheDir(FrameworkApplication.getFrameworkInstance(), "dfu").getAbsolutePath()
                            + File.separator + firmwareFileName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            filePath = "";
        }
        return filePath;
    }
    @Override
    public void handNotification(INotification arg0) {
        if ("RES_PROJECT_PUBLIC".equals(arg0.getName())) {
            switch (arg0.getType()) {
                case 1048594:
                    // needsUpdate is called here directly, so its network check runs on the thread
                    // that delivers this notification.
                    connectedDevice = (BluetoothDeviceModel) arg0.getObj();
                    metaballView.setVisibility(View.GONE);
                    if (connectedDevice != null) {
                        boolean isUpdate = needsUpdate(connectedDevice);
                        if (!isUpdate) {
                            // 无需更新
                            statusText.setText(R.string.last_version);
                            statusText.setVisibility(View.VISIBLE);
                            metaballView.setVisibility(View.GONE);
                            sleepView.setTag(DEVICE_LAST_VERSION);
                            sleepView.setEnabled(false);
                        } else {
                            sleepView.setEnabled(true);
                            statusText.setText(R.string.click_update);
                            statusText.setVisibility(View.VISIBLE);
                            sleepView.setTag(DEVICE_UPDATE);
                            sleepView.setCurrentArc(0, 720);

                            // If the power level is already known to be sufficient, the confirm
                            // dialog opens by itself. The early return skips the final
                            // setCurrentArc, because this branch has already drawn the full arc.
                            if (powerLevel == 1) {
                                Message message = new Message();
                                message.what = 1004;
                                messageHandler.sendMessage(message);
                            } else
                                showToast(powerLevel == 0 ? R.string.device_power : R.string.getting_device_power);//电量不足
                            return;
                        }
                    } else {
                        // A null device makes the wheel tappable. The DEVICE_INFO_NOT_GET tag
                        // sends the next tap to checkConnection.
                        statusText.setText(R.string.device_info_not_get);
                        statusText.setVisibility(View.VISIBLE);
                        sleepView.setTag(DEVICE_INFO_NOT_GET);
                        sleepView.setEnabled(true);
                    }
                    sleepView.setCurrentArc(0, 720);
                    break;
                case 1048640:
                    if (arg0.getObj() instanceof Power && arg0.getObj() != null) {
                        Power power = (Power) arg0.getObj();
                        // A keyCode above 5 allows the update. For example, 6 gives 1 and 5 gives
                        // 0.
                        if (power.getKeyCode() > 5) {
                            powerLevel = 1;
                        } else {
                            powerLevel = 0;
                        }
                    }
                    break;
            }
        }
    }
    @Override
    public void handleException(SoftException arg0) {
    }
    @Override
    @SuppressLint("InvalidWakeLockTag")
    public void initView(View arg0, Bundle arg1) {
        // Order matters. DEVICE_ERROR is tagged before the click listener is attached, so early
        // taps do nothing. The info request and connection check start before the library
        // listeners are registered, and the receiver and wake lock follow.
        instance = this;
        // "is038update" stays true while this screen exists and is set back to false in onDestroy.
        PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(), "is038update", true);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (arg1 != null) {
            // On recreation the saved device is restored, so the timeout check in checkConnection
            // does not report a missing device.
            connectedDevice = (BluetoothDeviceModel) arg1.getSerializable("bean");
        }
        sleepView.setTag(DEVICE_ERROR);
        titleText.setText(R.string.iwown_update);
        backButton.setOnClickListener(this);
        sleepView.setOnClickListener(this);

        requestDeviceInfo();
        checkConnection();
        // 注册回调
        e.a().a(connectListener);
        com.mediatek.ctrl.b.a.a.a(this).a(transferListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);


        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // A dim screen lock keeps the display on during the transfer. Because it is not reference
        // counted, the single release in onDestroy frees it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "screen");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    /**
     * 返回键功能
     */
    @Override
    public void onBackPressed() {
        // When "sdk_version" is 2, finish is reached twice; it is called in both cases.
        super.onBackPressed();
        int sdk_version = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance().getApplicationContext(), "sdk_version", 0);
        if (sdk_version == 2) {
            finish();
        }
        finish();
    }
    /**
     * 反生点击功能
     */
    @Override
    public void onClick(View v) {
        // Only the wheel and the back arrow have this listener. The wheel's action depends on its
        // tag.
        switch (v.getId()) {
            case R.id.sleepView:
               handleSleepViewClick(v);
                break;
            case R.id.goBack:
                this.finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes initView. It releases the wake lock and Bluetooth, resets the "is038update" and
        // "isbind" preferences, stops the search service, and removes both listeners. It then
        // cancels the transfer and unregisters the receiver registered in initView.
        Log.d("DeviceActicity038", "ondestroy");
        updater = null;
        updateTipText.setVisibility(View.GONE);//底部提示隐藏
        wakeLock.release();
        releaseBluetooth();
        PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(), "is038update", false);
        PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(), "isbind", true);
        showGuideOverlay();
        e.a().a(false);

        e.a().b(connectListener);
        com.mediatek.ctrl.b.a.a.a(this).b(transferListener);
        transferTask.cancel(true);
        unregisterReceiver(bluetoothStateReceiver);
        e.a().c();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle arg0) {
        super.onRestoreInstanceState(arg0);
        // Defaults to false, because onSaveInstanceState stores the flag only when a device was
        // known.
        sendOver = arg0.getBoolean("sendOver", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle arg0) {
        super.onSaveInstanceState(arg0);
        // Both the device and sendOver are saved only when a device model exists.
        if (connectedDevice != null) {
            arg0.putSerializable("bean", connectedDevice);
            arg0.putBoolean("sendOver", sendOver);
        }
    }

    @Override
    public void registNotifications() {
    }

    @Override
    public void removeNotifications() {
    }

    public void updateProgressBar(final int progress, boolean isFailed) {
        // -7 shows the aborted text, clears notification 283 after 200 ms, and then reaches the
        // final line that re-enables the wheel. Only direct callers can pass -7, because the 1005
        // handler drops negative values.
        if (progress == -7) {
            statusText.setText(R.string.dfu_status_aborted);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(283);
                }
            }, 200);
        } else if (progress == 100) {
            Message message = new Message();
            message.what = 1006;
            messageHandler.sendMessage(message);
            ActivityRecorder activityRecorder1 = new ActivityRecorder();
            activityRecorder1.recordActivity(context, activityRecorder1.actCode12);
            return;
        } else if (!isFailed) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sleepView.setProgress(progress);
                }
            });
            statusText.setText(getString(R.string.progress, progress));
            return;
        }
        sleepView.setEnabled(true);
    }
}
