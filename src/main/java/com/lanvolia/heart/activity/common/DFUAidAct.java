/*
 * Runs a firmware update for a Bluetooth device. If Bluetooth is on, startScan polls a DFUScanner
 * once a second until it reports a device. The device's name is mapped to a model type, firmware
 * is checked for on a background thread, and the downloaded file path reaches pathHandler, which
 * enables sleepView. Tapping sleepView and confirming starts DfuService with the device address
 * and the file. Progress and error broadcasts come back through progressReceiver into
 * updateProgress. The timer, worker and main threads share device, firmwarePath, deviceFound and
 * scanCount.
 */
package com.lanvolia.heart.activity.common;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.dfu.DFUScanner;
import com.lanvolia.heart.dfu.DfuService;
import com.lanvolia.heart.model.BluetoothDeviceModel;
import com.lanvolia.heart.model.entry.HttpResultEntryModel;
import com.lanvolia.heart.ui.SleepRoundView;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.HttpRequester;
import com.lanvolia.heart.util.PrefsUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.aiven.framework.controller.util.imp.log.Logs;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_dfu_aid)
public class DFUAidAct extends IWOWNBaseAct implements View.OnClickListener {
    @EWidget(id = R.id.tvError)
    private TextView errorText;
    @EWidget(id = R.id.title)
    private TextView titleText;
    @EWidget(id = R.id.goBack)
    private ImageView backButton;

    /**
     * Created in startScan; onDestroy stops its scan if it is still running.
     */
    private DFUScanner scanner;

    /**
     * Written on the scan timer's thread and read later by startDfuService, which needs it
     * non-null for getAddress and getName.
     */
    private BluetoothDevice device;

    /**
     * Stays empty until pathHandler stores the downloaded path; startDfuService builds the update
     * File from it.
     */
    private String firmwarePath = "";
    /**
     * This and the two constants below are set as sleepView's tag: DEVICE_ERROR in initView and
     * DEVICE_LAST_VERSION in showLastVersion.
     */
    public static final int DEVICE_LAST_VERSION = 4096;

    public static final int DEVICE_UPDATE = 4098;

    public static final int DEVICE_ERROR = 4099;

    /**
     * Receives the downloaded firmware path from HttpRequester.downloadFirmwareAsync. Only messages
     * with a positive what are taken. Only then is sleepView enabled, so the update cannot be
     * confirmed before firmwarePath holds a file.
     */
    Handler pathHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what > 0) {
                firmwarePath = (String) msg.obj;
                errorText.setText(getString(R.string.add_ready));
                sleepView.setEnabled(true);

            }

        }
    };

    /**
     * 更新按钮视图
     */
    @EWidget(id = R.id.sleepView)
    public SleepRoundView sleepView;

    /**
     * Restored from the saved state key "bean" in initView and written back under the same key
     * only when non-null.
     */
    BluetoothDeviceModel deviceModel;

    @Override
    public void handleException(SoftException se) {

    }

    /**
     * "RES_PROJECT_PUBLIC" is the only name listed in listNotificationInterests; for it, only the
     * notification type is logged.
     */
    @Override
    public void handNotification(INotification notification) {
        String notifyName = notification.getName();
        if ("RES_PROJECT_PUBLIC".equals(notifyName)) {
            int cmdType = notification.getType();
            Log.d("hinteen", "handNotification: " + cmdType);
        }

    }

    /**
     * Disables sleepView and clears its arc, so nothing can be confirmed before a firmware file
     * arrives. With Bluetooth off, no scan starts; after 3000 ms a message is shown and the arc is
     * set to 0..720 instead.
     */
    private void showGuideOverlay() {
        sleepView.setEnabled(false);
        sleepView.setCurrentArc(0, 0);

        if (MelsaviaMyApplication.sharedInstance().isBluetoohEnable()) {
            startScan();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    errorText.setText(R.string.bluetooth_device_not_open);
                    errorText.setVisibility(View.VISIBLE);
                    sleepView.setCurrentArc(0, 720);
                }
            }, 3000);

        }

    }

    /**
     * The saved state is non-null only when the activity is being recreated, which is the only
     * time deviceModel is restored. sleepView starts tagged DEVICE_ERROR. Listeners are wired
     * before showGuideOverlay begins the scan.
     */
    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            deviceModel = (BluetoothDeviceModel) savedInstanceState.getSerializable("bean");
        }

        sleepView.setTag(DEVICE_ERROR);

        titleText.setText(R.string.iwown_update);
        backButton.setOnClickListener(this);
        sleepView.setOnClickListener(this);
        showGuideOverlay();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (deviceModel != null) {
            outState.putSerializable("bean", deviceModel);
        }

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "RES_PROJECT_PUBLIC",
        };
    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }

    /**
     * Back closes the screen; sleepView opens the confirmation dialog, which only works once
     * pathHandler has enabled the view.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.goBack:
                finish();
                break;
            case R.id.sleepView:
                confirmUpdate();
                break;
        }

    }

    /**
     * The values -1 to -7 select the status strings named in each case. Any other value is a
     * progress percentage, or an error code when error is true. partCurrent and partsTotal do not
     * affect the result.
     */
    private void updateProgress(int value, int partCurrent, int partsTotal, boolean error) {
        switch (value) {
            case -7:
                errorText.setText(R.string.dfu_status_aborted);
                // The abort case cancels notification 283 after 200 ms and re-enables sleepView,
                // so the update can be confirmed again.
                Handler mh = new Handler();
                mh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        nm.cancel(283);
                    }
                }, 200);
                sleepView.setEnabled(true);
                break;
            case -6:
                errorText.setText(R.string.dfu_status_completed);
                // On completion, notification 283 is cancelled 200 ms later, then the service is
                // stopped and the latest-version state is shown. The activity finishes one second
                // after that.
                Handler mh2 = new Handler();
                mh2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        nm.cancel(283);
                        stopDfuService();
                        showLastVersion();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000);
                    }
                }, 200);

                break;
            case -1:
                errorText.setText(R.string.dfu_status_connecting);
                break;
            case -5:
                errorText.setText(R.string.dfu_status_disconnecting);
                break;
            case -2:
                errorText.setText(R.string.dfu_status_starting);
                break;
            case -4:
                errorText.setText(R.string.dfu_status_validating);
                break;
            case -3:
                errorText.setText(R.string.dfu_status_switching_to_dfu);
                break;
            default:
                // On error the button comes back for a retry, and showUploadError reports the
                // code.
                if (error) {
                    sleepView.setEnabled(true);
                    showUploadError(value);
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    final int finalValue = value;
                    // The progress is posted to the main looper before the view is updated.
                    // Example: value 42 sets the view's progress to 42 and shows the progress text
                    // with 42.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sleepView.setProgress(finalValue);
                        }
                    });
                    errorText.setText(getString(R.string.progress, value));
                }
                break;
        }
    }

    /**
     * Called from the scan timer's thread. Without a network connection it only shows a toast, and
     * no firmware path will ever reach pathHandler.
     */
    private void downloadFirmware(final String modelName) {
        if (!HttpRequester.isNetworkConnected(MelsaviaMyApplication.sharedInstance())) {
            showToast("Network error!");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The model name "I5+3" stops here, before any request is sent.
                if (modelName.equals("I5+3")) {
                    return;
                }
                try {
                    // The result's path is handed to downloadFirmwareAsync, which reports back
                    // through pathHandler. A null result or any exception (printed and swallowed)
                    // leaves sleepView disabled.
                    HttpResultEntryModel model = HttpRequester.postAndGetResult("linksmart_firmcheck",
                            HttpRequester.buildDeviceInfoJson(DFUAidAct.this, modelName));
                    if (model != null) {
                        Handler handler = new Handler(getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                errorText.setText(getString(R.string.uploading));
                            }
                        });

                        HttpRequester.downloadFirmwareAsync(model.getPath(),
                                pathHandler);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The checks run in order, so the first match wins. For example, a name containing both "HR-"
     * and "I5+" yields "I5H". A name matching none of them falls back to "I5+5".
     */
    private String getModelType(String modelName) {
        if (modelName.contains("HR-")) {
            return "I5H";
        } else if (modelName.contains("I5+")) {
            return "I5+5";
        } else if (modelName.contains("I7S")) {
            return "I7S2";
        } else if (modelName.contains("V6")) {
            return "V6";
        }
        return "I5+5";
    }

    /**
     * After confirmation, the button is disabled so the update cannot be started twice while it
     * runs.
     */
    private void confirmUpdate() {
        showTipDialog(getResources().getString(R.string.sure_update), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sleepView.setEnabled(false);
                getTipDialog().dismiss();
                errorText.setVisibility(View.VISIBLE);
                startDfuService();
            }
        });
    }

    /**
     * The mask clears bits 0x1000 and 0x2000 in the displayed number. Example: 0x1085 & ~0x3000 =
     * 0x85, shown as 133.
     */
    private void showUploadError(final int value) {
        String message = no.nordicsemi.android.error.GattError.parse(value);
        showToast("Upload failed: " + message + " (" + (value & ~0x3000) + ")");
    }

    /**
     * Shown after a completed update: the button stays disabled and is tagged DEVICE_LAST_VERSION.
     */
    private void showLastVersion() {
        errorText.setText(R.string.last_version);
        errorText.setVisibility(View.VISIBLE);
        sleepView.setTag(DEVICE_LAST_VERSION);
        sleepView.setEnabled(false);
    }

    private Timer scanTimer = null;
    /**
     * Set once a device is seen, so only one firmware download starts per activity instance.
     */
    private boolean deviceFound = false;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startScan() {
        errorText.setText(getString(R.string.scanner_devices));
        errorText.setVisibility(View.VISIBLE);
        scanner = new DFUScanner(this, null, false);
        scanner.startDFUUpdate();
        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                scanCount++;
                device = scanner.getUpdateBluetoothDevice();
                Logs.logPint("DFU升级-->", "+++++++++++++++++++++++1");
                if (device != null && !deviceFound) {
                    Logs.logPint("DFU升级-->", "+++++++++++++++++++++++2");
                    deviceFound = true;
                    scanTimer.cancel();
                    downloadFirmware(getModelType(device.getName()));
                } else {
                    if (scanCount > 20) {
                        scanCount = 0;
                        scanTimer.cancel();
                        Handler handler = new Handler(getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                errorText.setText(getString(R.string.can_not_scan));
                            }
                        });
                    }

                }
            }
        }, 0, 1000);
    }

    /**
     * Runs on the main looper. The extension is the text after the last '.': "hex" sends the
     * octet-stream MIME type with file type 4, and "zip" sends "application/zip" with file type 0.
     * Any other extension adds no MIME type, file type or URI extra.
     */
    private void startDfuService() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                errorText.setText(R.string.dfu_updateing);
                final Intent service = new Intent(DFUAidAct.this, DfuService.class);
                final File file = new File(firmwarePath);
                final Uri uri = Uri.fromFile(file);
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", device.getAddress());
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", device.getName());
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", file.getPath());
                if ("hex".equals(file.getPath().substring(file.getPath().lastIndexOf(".") + 1))) {
                    service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/octet-stream");
                    service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 4);
                    service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", uri);
                } else if ("zip".equals(file.getPath().substring(file.getPath().lastIndexOf(".") + 1))) {
                    service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/zip");
                    service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 0);
                    service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", uri);
                }
                // From Android 8.0 (O), the service is started with startForegroundService rather
                // than startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(service);
                } else {
                    startService(service);
                }

            }
        });
    }

    /**
     * Counts timer runs in startScan; it is reset only when the scan gives up.
     */
    private int scanCount = 0;

    /**
     * Missing progress extras default to 0 for the value and 1 for the part counts. An error goes
     * through updateProgress with error true, and notification 283 is cancelled 200 ms later.
     * Other actions are ignored.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                final int part = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
                final int totalParts = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);
                updateProgress(progress, part, totalParts, false);
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                final int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                updateProgress(error, 0, 0, true);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        nm.cancel(283);
                    }
                }, 200);
            }

        }
    };

    /**
     * The receiver is registered only between onResume and onPause, so broadcasts sent while the
     * activity is paused do not reach it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, createDfuFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
    }

    /**
     * Stops the scanner only if it reports that it is still scanning.
     */
    @Override
    protected void onDestroy() {
        if (scanner != null) {
            if (scanner.mIsScanning) {
                scanner.stopScan();
            }
        }
        super.onDestroy();
    }

    /**
     * Matches the three local broadcast actions; progressReceiver acts on only the progress and
     * error actions.
     */
    private static IntentFilter createDfuFilter() {
        final IntentFilter filter = new IntentFilter("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
        return filter;
    }

    static DFUAidAct instance;

    public static DFUAidAct getInstance() {
        return instance;
    }

    /**
     * Called after a completed update to stop DfuService.
     */
    private void stopDfuService() {
        final Intent service = new Intent(this, DfuService.class);
        stopService(service);
    }

    /**
     * The default back handling runs first. The activity also finishes when the stored
     * "sdk_version" preference equals 2; if the preference is unset, it reads as 0.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        int type = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance().getApplicationContext(), "sdk_version", 0);
        if (type == 2) {
            finish();
        }
    }
}
