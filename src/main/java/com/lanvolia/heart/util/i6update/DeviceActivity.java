/*
 * Drives a firmware update for a connected device. It asks the device for its info, compares the
 * reported version with the server's version, and lets the user start the transfer when a newer
 * firmware file exists on local storage. The update path runs startUpdate, then
 * startFirmwareUpload on a worker thread, then startDfuScan polling once per second for the device
 * in update mode. A DfuUpdateTask then stores its connection in GattHolder, and
 * notifyUploadStarted broadcasts the first step. Framework notifications deliver device info and
 * battery level to handNotification, while three broadcast receivers feed GATT updates, progress
 * and connection state back in. The tag on sleepView records the screen's state and decides what a
 * tap does, and a screen wake lock is held from initView until onDestroy.
 */
package com.lanvolia.heart.util.i6update;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.IWOWNBaseAct;
import com.lanvolia.heart.dfu.DFUScanner;
import com.lanvolia.heart.dfu.DfuService;
import com.lanvolia.heart.model.BluetoothDeviceModel;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.entry.HttpResultEntryModel;
import com.lanvolia.heart.ui.MetaballView;
import com.lanvolia.heart.ui.SleepRoundView;
import com.lanvolia.heart.util.ActivityRecorder;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.HttpRequester;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.melsavia.android_melsavia_ble.model.Power;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.aiven.framework.controller.net.bitmap.tsz.utils.BitmapUtils;
import org.aiven.framework.controller.util.imp.FrameworkApplication;
import org.aiven.framework.controller.util.imp.SDCardUtils;
import org.aiven.framework.controller.util.imp.log.Logs;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * dfu update
 */
@ELayout(Layout = R.layout.activity_dfu)
public class DeviceActivity extends IWOWNBaseAct implements View.OnClickListener {
    /**
     * These four values are stored as the tag of sleepView and switched on in onSleepViewClick.
     * DEVICE_ERROR is the starting tag set in initView, and a tap in that state does nothing.
     */
    public static final int DEVICE_LAST_VERSION = 0x1000;
    public static final int DEVICE_INFO_NOT_GET = 0x1001;
    public static final int DEVICE_UPDATE = 0x1002;
    public static final int DEVICE_ERROR = 0x1003;
    @EWidget(id = R.id.metaballView)
    private MetaballView metaballView;
    @EWidget(id = R.id.sleepView)
    public SleepRoundView sleepView;
    @EWidget(id = R.id.tvError)
    private TextView errorText;
    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.title)
    private TextView titleText;
    @EWidget(id = R.id.update_tip)
    private TextView updateTipText;

    /**
     * Set by needsUpdate when the server offers a newer version and empty otherwise.
     * startFirmwareUpload and the scan timer both refuse to proceed while it is empty.
     */
    private String updateFilePath = "";

    /**
     * -1 means no battery notification has arrived yet, 1 means the reported level is above 50,
     * and 0 means 50 or below. Only 1 lets the update start.
     */
    private int powerLevel = -1;

    private BluetoothDevice dfuDevice;

    private boolean scanning = false;
    private boolean connectionLost = false;
    private HashMap<String, BluetoothDevice> scannedDevices;
    private ArrayList<BluetoothDevice> foundDevices;
    private Handler handler;
    private BluetoothAdapter bluetoothAdapter;
    private Context context = this;
    private Timer timer = null;
    /**
     * Guards the scan timer so the DFU task is created once, even if a tick is already running
     * when the timer is cancelled.
     */
    private boolean dfuStarted = false;

    BluetoothDeviceModel currentDevice;
    public BluetoothConnectionManager bluetoothManager;

    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    /**
     * Hands each scan result to the UI thread, so scannedDevices and foundDevices are only changed
     * there. A device is kept only if its advertised UUIDs include BleConfig.SERVICE_UUID, and the
     * address map stops it from being added twice.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (UUID uuid : ScanRecordParser.parseUuids(scanRecord)) {
                        if (uuid.equals(BleConfig.SERVICE_UUID)) {
                            if (!scannedDevices.containsKey(device.getAddress())) {
                                scannedDevices.put(device.getAddress(), device);
                                foundDevices.add(device);
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Adds every classic discovery result to foundDevices without the address check used by the LE
     * callback, so the same device may appear more than once.
     */
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                foundDevices.add(foundDevice);
                Log.d("ScanActivity", "Found device: " + foundDevice.getName() + " " + foundDevice.getAddress());
            }
        }
    };

    BroadcastReceiver gattReceiver;
    BroadcastReceiver progressReceiver;
    BroadcastReceiver stateReceiver;

    public static DeviceActivity instance;

    /**
     * Returns the instance assigned in initView, so it is null until the first instance has built
     * its views.
     */
    public static DeviceActivity getInstance() {
        return instance;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sleepView:
                onSleepViewClick(v);
                break;
            case R.id.goBack:
                this.finish();
            default:
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "RES_PROJECT_PUBLIC"
        };
    }

    @Override
    public void registNotifications() {
    }

    @Override
    public void removeNotifications() {
    }

    @Override
    public void handNotification(INotification methodNotify) {
        if ("RES_PROJECT_PUBLIC".equals(methodNotify.getName())) {
            Log.d("devtag", "handNotification: " + methodNotify.getType());
            switch (methodNotify.getType()) {

                // This type carries a Power object whose key code sets powerLevel: 51 gives 1 and
                // 50 gives 0.
                case 1048640:
                    if (methodNotify.getObj() instanceof Power) {
                        if (methodNotify.getObj() != null) {
                            Power m = (Power) methodNotify.getObj();
                            if (m.getKeyCode() > 50) {
                                powerLevel = 1;
                            } else {
                                powerLevel = 0;
                            }
                        }
                    }
                    break;

                // 获取设备信息完成
                case 1048594:
                    // There are three outcomes. A non-null device that needs no update locks the
                    // button on the last-version message. A device that needs one enables the
                    // button for updating and starts at once if power is known to be high enough.
                    // A null result shows the info error and lets a tap retry through
                    // showGuideOverlay. needsUpdate also fills updateFilePath as a side effect.
                    currentDevice = (BluetoothDeviceModel) methodNotify.getObj();
                    metaballView.setVisibility(View.GONE);
                    if (currentDevice != null && !needsUpdate(currentDevice)) {
                        errorText.setText(R.string.last_version);
                        errorText.setVisibility(View.VISIBLE);
                        metaballView.setVisibility(View.GONE);
                        sleepView.setTag(DEVICE_LAST_VERSION);
                        sleepView.setEnabled(false);
                    } else {
                        if (currentDevice != null) {
                            sleepView.setEnabled(true);
                            errorText.setText(R.string.click_update);
                            errorText.setVisibility(View.VISIBLE);
                            sleepView.setTag(DEVICE_UPDATE);
                            sleepView.setCurrentArc(0, 720);
                            if (powerLevel == 1) {
                                startUpdate();
                            } else {
                                // powerLevel 0 shows the low battery message, and -1 shows that
                                // the level is still being read.
                                showToast(
                                        powerLevel == 0 ? R.string.device_power : R.string.getting_device_power);
                            }
                            // Leaving here skips the shared arc call below, which was already made
                            // just above.
                            break;
                        }
                        errorText.setText(R.string.device_info_not_get);
                        errorText.setVisibility(View.VISIBLE);
                        sleepView.setTag(DEVICE_INFO_NOT_GET);
                        sleepView.setEnabled(true);
                    }
                    sleepView.setCurrentArc(0, 720);
                    break;
            }
        }
    }

    @Override
    public void handleException(SoftException exception) {

    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // Published before anything else so other classes can reach this activity through
        // getInstance.
        instance = this;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        scannedDevices = new HashMap<>();
        foundDevices = new ArrayList<>();
        handler = new Handler();
        bluetoothManager = new DeviceConnectionManager(this);

        // Restores the device saved in onSaveInstanceState, so a recreated screen knows the device
        // before a new info notification arrives. showGuideOverlay's timeout checks this field.
        if (savedInstanceState != null) {
            currentDevice = (BluetoothDeviceModel) savedInstanceState.getSerializable("bean");
        }
        // The tag is set before the click listener is attached, so the Integer cast in
        // onSleepViewClick always has a value.
        sleepView.setTag(DEVICE_ERROR);
        titleText.setText(R.string.iwown_update);

        backButton.setOnClickListener(this);
        sleepView.setOnClickListener(this);
        // The info request goes out before the overlay starts its own delayed checks; the reply
        // arrives as type 1048594 in handNotification.
        requestDeviceInfo();
        showGuideOverlay();

        // Each receiver listens to one action string. "BluetoothGattUpdate" steps go to the
        // connection manager, "ProgressUpdate" moves the progress ring, and "ConnectionState" goes
        // to onConnectionState. notifyUploadStarted sends the first "BluetoothGattUpdate" itself.
        gattReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                bluetoothManager.handleGattUpdate(intent);
            }
        };

        progressReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // The extra key must match the sender's key exactly, or every update reads as 0.
                int progress = intent.getIntExtra("progess", 0);
                sleepView.setProgress(progress);
            }
        };

        stateReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                int state = intent.getIntExtra("state", 0);
                onConnectionState(state);
            }
        };

        registerReceiver(gattReceiver, new IntentFilter(
                "BluetoothGattUpdate"));
        registerReceiver(progressReceiver, new IntentFilter("ProgressUpdate"));
        registerReceiver(stateReceiver, new IntentFilter("ConnectionState"));

        powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        // The lock is not reference counted, so the single release in onDestroy frees it however
        // many times acquire was reached.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "screen");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }


    /**
     * 初始化升级工具，检测是否需要升级
     */
    private void showGuideOverlay() {
        // The button starts disabled with an empty arc. Each branch below fills the arc to 720
        // after a 3 second delay, and only the timeout path and handNotification enable the button
        // again.
        sleepView.setEnabled(false);
        sleepView.setCurrentArc(0, 0);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                metaballView.setVisibility(View.VISIBLE);
            }
        });
        // Checks run in order: Bluetooth off, then device not connected, then a connected device.
        // A connected device is sent command 1048618 after 3 seconds and given 5 more seconds to
        // produce device info.
        if (!MelsaviaMyApplication.sharedInstance().isBluetoohEnable()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    metaballView.setVisibility(View.GONE);
                    errorText.setText(R.string.bluetooth_device_not_open);
                    errorText.setVisibility(View.VISIBLE);
                    sleepView.setCurrentArc(0, 720);
                }
            }, 3000);
        } else if (!MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    errorText.setText(R.string.iwown_not_connect);
                    errorText.setVisibility(View.VISIBLE);
                    metaballView.setVisibility(View.GONE);
                    sleepView.setCurrentArc(0, 720);
                }
            }, 3000);
        } else {
            errorText.setVisibility(View.GONE);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
                        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                                1048618, null));
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // currentDevice is still null only if no device-info notification
                                // arrived in those 5 seconds, so the screen switches to the retry
                                // state. A tap then calls showGuideOverlay again.
                                if (currentDevice == null) {
                                    metaballView.setVisibility(View.GONE);
                                    errorText.setText(R.string.connect_time_out);
                                    errorText.setVisibility(View.VISIBLE);
                                    sleepView.setTag(DEVICE_INFO_NOT_GET);
                                    sleepView.setEnabled(true);
                                    sleepView.setCurrentArc(0, 720);
                                }
                            }
                        }, 5000);
                    }
                }
            }, 3000);
        }
    }


    @Override
    protected void onDestroy() {
        Log.d("ScanActivity", "ondestroy");
        // Cleanup drops the task reference and releases the wake lock taken in initView. It then
        // closes the shared GATT connection, marks the device as bound again in preferences,
        // unregisters the receivers, and stops the scan timer and the DFU scanner.
        dfuTask = null;
        wakeLock.release();
        updateTipText.setVisibility(View.GONE);
        if (GattHolder.getGatt() != null) {
            GattHolder.getGatt().close();
        }

        PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(), "isbind", true);
        try {
            unregisterReceiver(gattReceiver);
            unregisterReceiver(progressReceiver);
            unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (timer != null) {
            timer.cancel();
        }
        if (dfuScanner != null) {
            if (dfuScanner.mIsScanning) {
                dfuScanner.stopScan();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // When sdk_version is 2, finish is also called here. In both cases the connection manager
        // is released before the final finish.
        if (PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance().getApplicationContext(), "sdk_version", 0) == 2) {
            this.finish();
        }
        bluetoothManager.release();
        this.finish();
    }

    /**
     * Requires GattHolder to hold a connected gatt with services already discovered. Data,
     * control, status and memory-info characteristics go into the manager's list, and the notify
     * characteristic goes to GattHolder. onCharacteristicsReady is called once every service has
     * been walked.
     */
    public void initMainScreenItems() {
        List<BluetoothGattService> supportedServices = GattHolder.getGatt().getServices();
        for (BluetoothGattService service : supportedServices) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if (characteristic.getUuid().equals(BleConfig.DATA_CHAR_UUID)
                        || characteristic.getUuid().equals(BleConfig.CONTROL_CHAR_UUID)
                        || characteristic.getUuid().equals(BleConfig.STATUS_CHAR_UUID)
                        || characteristic.getUuid().equals(BleConfig.MEM_INFO_CHAR_UUID)) {
                    bluetoothManager.characteristics.add(characteristic);
                } else if (characteristic.getUuid().equals(BleConfig.NOTIFY_CHAR_UUID)) {
                    GattHolder.setCharacteristic(characteristic);
                }
            }
        }
        bluetoothManager.onCharacteristicsReady();
    }


    private void onSleepViewClick(View v) {
        switch ((Integer) v.getTag()) {
            case DEVICE_LAST_VERSION:
                break;
            case DEVICE_INFO_NOT_GET:
                showGuideOverlay();
                break;
            case DEVICE_UPDATE:
                // Uses the same power check as when device info arrives. After it, control
                // continues into the DEVICE_ERROR case, which only breaks.
                if (powerLevel == 1) {
                    startUpdate();
                } else {
                    showToast(
                            powerLevel == 0 ? R.string.device_power : R.string.getting_device_power);
                }
            case DEVICE_ERROR:
                break;
        }
    }

    private void requestDeviceInfo() {
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                1048632, null));
    }

    private void onConnectionState(int state) {
        // State 0 starts a 1.5 second grace period. A state 2 arriving before it ends clears
        // connectionLost, so a brief drop does not close the screen.
        if (state == 0) {
            connectionLost = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (connectionLost) {
                        Toast.makeText(DeviceActivity.this,
                                DeviceActivity.this.bluetoothManager.getDevice().getName() + " disconnected.",
                                Toast.LENGTH_LONG).show();
                        if (GattHolder.getGatt() != null) {
                            GattHolder.getGatt().close();
                        }
                        // The screen closes only if the manager is neither connecting nor
                        // scanning; otherwise it stays open while that attempt runs.
                        if (!bluetoothManager.isConnecting()) {
                            if (!bluetoothManager.isScanning()) {
                                finish();
                            }
                        }
                    }
                }
            }, 1500);
        } else if (state == 2) {
            connectionLost = false;
        }
    }

    /**
     * The step code is kept in three places. One is this field, which notifyUploadStarted reads;
     * another is the connection manager. The third is stored values under key 101 for device type
     * 2 and 100 for all others, which startDfuScan reads back.
     */
    private void applyStepCode(int state) {
        this.progressState = state;
        bluetoothManager.setStepCode(state);
        BleConfig.saveValue(this, this.bluetoothManager.deviceType == 2 ? 101 : 100, String.valueOf(state));
    }

    private void startUpdate() {
        if (!MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
            showToast(R.string.iwown_not_connect);
            return;
        }
        String tipText = getResources().getString(R.string.sure_update);

        // With sdk_version 2 the confirmation dialog shows a different tip text; the flow after
        // confirming is the same.
        int sdkVersion = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance().getApplicationContext(), "sdk_version", 0);
        if (sdkVersion == 2) {
            tipText = getString(R.string.app_sdk_tip);
        }
        showTipDialog(tipText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sleepView.setEnabled(false);
                getTipDialog().dismiss();
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(R.string.scanner_devices);

                DeviceActivity.this.startFirmwareUpload();
                ActivityRecorder ar = new ActivityRecorder();
                ar.recordActivity(context, ar.actCode11);
            }
        });
    }

    /**
     * The code is parsed for a name, and the 0x3000 bits are cleared for the number shown, so
     * 0x3085 prints as 133.
     */
    private void showUploadError(int errorCode) {
        showToast(
                "Upload failed: " + no.nordicsemi.android.error.GattError.parse(errorCode) + " (" + (errorCode & ~0x3000)
                        + ")");
    }

    private void startFirmwareUpload() {
        sleepView.setEnabled(false);
        updateTipText.setVisibility(View.VISIBLE);
        // Reading the firmware file runs off the main thread, and every UI change from here is
        // posted back to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!CommonUtil.isNullOrEmpty(updateFilePath)) {
                    bluetoothManager.setFilePath(updateFilePath);
                    try {
                        // The bytes are handed to the manager before the command is sent. A read
                        // failure is only logged, and the flow continues without setting the data.
                        byte[] buffer = FirmwareReader.readBytes(updateFilePath);
                        bluetoothManager.setFirmwareData(buffer);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                            1048612, null));

                    // isbind is set to false while the device is in update mode. It is set back to
                    // true on completion and in onDestroy.
                    PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(), "isbind", false);
                    // The DFU scan starts on the main thread 4 seconds after the command.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startDfuScan();
                        }
                    }, 4000);
                } else {
                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    errorText.setText(R.string.dfu_status_file_error);
                                    sleepView.setEnabled(true);
                                }
                            });

                }
            }

        }).start();
    }

    /**
     * Produces the same final state as the last-version branch of handNotification: message shown
     * and button locked.
     */
    private void showLastVersion() {
        errorText.setText(R.string.last_version);
        errorText.setVisibility(View.VISIBLE);
        metaballView.setVisibility(View.GONE);
        sleepView.setTag(DEVICE_LAST_VERSION);
        sleepView.setEnabled(false);
    }

    @TargetApi(11)
    private void startDfuScan() {
        dfuScanner = new DFUScanner(this, null, false);
        dfuScanner.startDFUUpdate();

        // Runs immediately and then every 1000 ms, asking the scanner for the device matching the
        // session's stored device id. Nothing happens until that device shows up while a firmware
        // path is set.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                dfuDevice = dfuScanner
                        .getUpdateBluetoothDeviceI6(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId());
                Logs.logPint("DFU升级-->", "+++++++++++++++++++++++1");
                if (dfuDevice != null && !CommonUtil.isNullOrEmpty(updateFilePath) && !dfuStarted) {
                    Logs.logPint("DFU升级-->", "+++++++++++++++++++++++2");
                    dfuStarted = true;
                    timer.cancel();

                    bluetoothManager.setDevice(dfuDevice);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            // onProgressUpdate passes its values on as a BluetoothGatt array, and
                            // onGattConnected stores the first one in GattHolder.
                            // initMainScreenItems and onDestroy read it from there.
                            dfuTask = new DfuUpdateTask(DeviceActivity.this, bluetoothManager.getDevice()) {
                                @Override
                                protected void onGattConnected(
                                        BluetoothGatt... t) {
                                    GattHolder.setGatt(t[0]);
                                }

                                @Override
                                protected void onProgressUpdate(
                                        Object[] values) {
                                    onGattConnected((BluetoothGatt[]) values);
                                }
                            };
                            dfuTask.execute();
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //6秒后如果步码异常则设置为3
                                    int state = Integer.parseInt(BleConfig.getValue(context,
                                            bluetoothManager.deviceType == 2 ? 101 : 100));
                                    // A stored value above 0 is reused, so a saved 4 makes
                                    // notifyUploadStarted set the resume value; 0 or below becomes
                                    // 3.
                                    if (state > 0) {
                                        applyStepCode(state);
                                    } else {
                                        applyStepCode(3);
                                    }
                                    notifyUploadStarted();
                                }
                            }, 6000);
                        }

                    });

                }
            }
        };

        // The timer is kept in a field so the task can cancel it on a match, and onDestroy can
        // cancel it if no match came.
        timer = new Timer();
        timer.schedule(timerTask, 0, 100 * 10);
    }

    int progressState;
    DfuUpdateTask dfuTask;

    /**
     * Requires applyStepCode to have set progressState first. A state of 4 sets the resume value
     * to 240, and device type 1 uses transfer type 240 while others use 1. The broadcast with step
     * 1 reaches gattReceiver, which hands it to the connection manager.
     */
    private void notifyUploadStarted() {
        errorText.setText(R.string.dfu_updateing);
        Intent intent = new Intent();
        if (progressState == 4) {
            int i = Integer.decode("240").intValue();
            bluetoothManager.setResumeValue(i);
        }
        int type = 1;
        if (bluetoothManager.deviceType == 1) {
            type = Integer.parseInt("240");
        }
        bluetoothManager.getTransfer().setType(type);
        intent.setAction("BluetoothGattUpdate");
        intent.putExtra("step", 1);
        sendBroadcast(intent);

    }

    /**
     * Returns true only if three things hold: the server reports a newer version with the same
     * number of parts, a firmware path can be built, and that file exists. updateFilePath keeps
     * the path even when the file is missing.
     */
    private boolean needsUpdate(BluetoothDeviceModel currentDevice) {
        String deviceModel = currentDevice.getDeviceModel();
        String deviceVersion = currentDevice.getDeviceVersion();
        String serverVersion = fetchServerVersion(deviceModel);
        if (isVersionNewer(serverVersion, deviceVersion)) {
            updateFilePath = getUpdateFilePath(currentDevice.getDeviceModel());
            if (!CommonUtil.isNullOrEmpty(updateFilePath)) {
                String filePath = updateFilePath;
                if (!new File(filePath).exists()) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Compares dot-separated parts left to right, each parsed with 0 as the fallback passed in.
     * "1.2.10" against "1.2.9" is newer at the third part. "1.3" against "1.2.9" gives false
     * because the part counts differ, and equal strings give false.
     */
    private boolean isVersionNewer(String serverVersion, String deviceVersion) {
        if (CommonUtil.isNullOrEmpty(serverVersion) || CommonUtil.isNullOrEmpty(deviceVersion)) {
            return false;
        }
        String[] serverVersionParts = serverVersion.split("\\.");
        String[] deviceVersionParts = deviceVersion.split("\\.");
        if (serverVersionParts.length != deviceVersionParts.length) {
            return false;
        }
        for (int i = 0; i < serverVersionParts.length; i++) {
            String serverVersionPart = serverVersionParts[i];
            String deviceVersionPart = deviceVersionParts[i];
            if (CommonUtil.parseIntOr(serverVersionPart, 0) > CommonUtil
                    .parseIntOr(deviceVersionPart, 0)) {
                return true;
            }
            if (CommonUtil.parseIntOr(serverVersionPart, 0) < CommonUtil
                    .parseIntOr(deviceVersionPart, 0)) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns empty when offline, when the request throws, or when it returns null. An empty
     * result makes isVersionNewer return false, so no update is offered.
     */
    private String fetchServerVersion(String deviceModel) {
        String serverVersionNew = "";
        if (!HttpRequester.isNetworkConnected(MelsaviaMyApplication.sharedInstance())) {
            serverVersionNew = "";
        } else {

            try {
                HttpResultEntryModel modeljson = HttpRequester.postAndGetResult("linksmart_firmcheck",
                        HttpRequester.buildDeviceInfoJson(this, deviceModel));
                if (modeljson != null) {
                    serverVersionNew = modeljson.getVersion();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return serverVersionNew;
    }

    /**
     * Returns empty unless external storage is available and the session holds a firmware file
     * name. Otherwise the path is that name inside the "dfu" cache folder.
     */
    public String getUpdateFilePath(String deviceModel) {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        String fileName;
        String filePath;

        fileName = "";
        filePath = "";
        try {
            if (SDCardUtils.sdIsAvailable()) {
                fileName = session.getFirmwareFileName();
                if (!CommonUtil.isNullOrEmpty(fileName)) {
                    File appFilesDir = BitmapUtils
                            .getDiskCacheDir(FrameworkApplication.getFrameworkInstance(), "dfu");
                    filePath = appFilesDir.getAbsolutePath() + File.separator + fileName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return filePath;
    }


    private DFUScanner dfuScanner;


    /**
     * -7 and 100 are handled as abort and completion. Any other value is an error code when error
     * is true; otherwise it is shown on the ring and in the text, so 42 sets the ring to 42 and
     * formats 42 into the progress string.
     */
    public void updateProgressBar(final int progress, boolean error) {
        switch (progress) {
            case -7:
                errorText.setText(R.string.dfu_status_aborted);
                // Notification 283 is cancelled 200 ms later, both here and on completion.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(283);
                    }
                }, 200);
                sleepView.setEnabled(true);
                break;

            case 100:
                ActivityRecorder ar = new ActivityRecorder();
                ar.recordActivity(context, ar.actCode12);
                errorText.setText(R.string.dfu_status_completed);
                // On completion, command 1048618, which showGuideOverlay also sends, goes out
                // again. After 200 ms the DFU service stops and the screen shows the last version,
                // then it closes one second later.
                sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                        mediatorName,
                        1048618,
                        null));
                PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(), "isbind", true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(283);

                        stopDfuService();
                        showLastVersion();

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000);
                    }
                }, 200);

                break;

            default:
                if (error) {
                    sleepView.setEnabled(true);
                    showUploadError(progress);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            sleepView.setProgress(progress);
                        }
                    });
                    errorText.setText(getString(R.string.progress, progress));

                }
                break;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (currentDevice != null) {
            // Saved under the same "bean" key that initView restores from.
            bundle.putSerializable("bean", currentDevice);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void stopDeviceScan() {
        // Acts only when a scan is recorded as running, so a second call does nothing.
        if (scanning) {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
            setProgressBarIndeterminateVisibility(false);
        }
    }

    private void stopDfuService() {
        stopService(new Intent(this, DfuService.class));
    }

    public void logMemInfoValue(int i) {
        // The low 8 bits give the patch size in bytes and bits 16 to 23 give the patch count.
        // 0x00030051 logs 3 patches of 81 bytes, rounded up to 21 words.
        int size = i & 255;
        int patch = (i >> 16) & 255;
        String sb = "Patch Memory Info:\n\tNumber of patches = " +
                patch +
                "\n\tSize of patches = " +
                (int) Math.ceil(size / 4.0d) +
                " words" +
                " (" +
                size +
                " bytes)";
        Log.d("devtag", "logMemInfoValue: " + sb);
    }

}
