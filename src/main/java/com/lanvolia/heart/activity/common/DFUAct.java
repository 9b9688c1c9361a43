/*
 * Runs a firmware update screen for the connected device. On start it asks for device status and,
 * after a delay, device info through framework notifications. The replies reach handNotification,
 * which records the battery level and decides whether sleepView becomes an update button, by
 * comparing the device version with the server's latest and checking for a local firmware file.
 * After confirmation it polls a DFUScanner once a second until the session's device is found, then
 * starts DfuService with the file. While the activity is resumed, the service's progress and error
 * broadcasts return through dfuReceiver into updateProgress. A screen wake lock is held from
 * initView until onDestroy.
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
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.dfu.DFUScanner;
import com.lanvolia.heart.dfu.DfuService;
import com.lanvolia.heart.model.BluetoothDeviceModel;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.entry.HttpResultEntryModel;
import com.lanvolia.heart.ui.MetaballView;
import com.lanvolia.heart.ui.SleepRoundView;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.ActivityRecorder;
import com.lanvolia.heart.util.HttpRequester;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.CommonUtil;
import com.melsavia.android_melsavia_ble.model.Power;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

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
 * 固件升级
 */
@ELayout(
  Layout = R.layout.activity_dfu
)
public class DFUAct extends IWOWNBaseAct implements View.OnClickListener {
  /**
   * State values stored as sleepView's tag and read back by onUpdateClick; only
   * DEVICE_INFO_NOT_GET and DEVICE_UPDATE make a click do anything, the other two fall to its
   * default branch.
   */
  public static final int DEVICE_LAST_VERSION = 0x1000;
  public static final int DEVICE_INFO_NOT_GET = 0x1001;
  public static final int DEVICE_UPDATE = 0x1002;
  public static final int DEVICE_ERROR = 0x1003;

  /** 返回按钮 */
  @EWidget(id = R.id.goBack)
  private ImageView backButton;
  /** 标题 */
  @EWidget(id = R.id.title)
  private TextView titleText;
  /** 固件升级提示语 */
  @EWidget(id = R.id.update_tip)
  private TextView updateTipText;
  /**
   * Full path of the local firmware file, written by needsUpdate; an empty value makes
   * startFirmwareUpdate show a file error and keeps the timer task from starting the service.
   */
  private String updateFilePath = "";

  /** 错误提示 */
  @EWidget(id = R.id.tvError)
  private TextView errorText;
  /** load动画 */
  @EWidget(id = R.id.metaballView)
  private MetaballView metaballView;

  /** 升级进度圆圈 */
  @EWidget(id = R.id.sleepView)
  public SleepRoundView sleepView;

  /** 设备电量状态：1 充足，0 不足，-1 未获取 */
  private int devicePower = -1;

  /**
   * Model and version reported by the device; null until a 1048594 reply arrives, and
   * showGuideOverlay's 10-second timeout tests exactly this null.
   */
  BluetoothDeviceModel bluetoothDeviceModel;
  private BluetoothDevice bluetoothDevice;
  private Context context = this;
  private DFUScanner dfuScanner;
  private Timer timer = null;
  /**
   * Guards the timer task so the service is started once per startDfuUpdate call.
   */
  private boolean updating = false;
  static DFUAct instance;

  @Override
  public void initView(View view, Bundle savedInstanceState) {
    // Restores the model written by onSaveInstanceState under the same "bean" key; with it
    // non-null, the 10-second timeout in showGuideOverlay never shows its error.
    if (savedInstanceState != null) {
      bluetoothDeviceModel = (BluetoothDeviceModel) savedInstanceState.getSerializable("bean");
    }
    // Starting in the error state makes early clicks no-ops, because DEVICE_ERROR has no case in
    // onUpdateClick.
    sleepView.setTag(DEVICE_ERROR);
    this.titleText.setText(R.string.iwown_update);
    this.backButton.setOnClickListener(this);
    sleepView.setOnClickListener(this);

    // The battery reply sets devicePower, which must be 1 before an update can be confirmed.
    requestDeviceStatus();// 请求设备状态
    showGuideOverlay();// 检查连接并获取设备信息
    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"screen");
    // 不使用引用计数，调用一次release即释放
    wakeLock.setReferenceCounted(false);
    // Acquired with no timeout, so the screen stays dim-on until onDestroy releases it; with
    // reference counting off, that single release frees it.
    wakeLock.acquire();
  }

  /**
   * 获取服务器最新版本
   * @param model
   * @return
   */
  private String fetchLatestVersion(String model) {
    // Returns "" when offline, when the post yields null or when it throws; isNewerVersion treats
    // "" as not newer, so any failure here means no update.
    String version = "";
    if (!HttpRequester.isNetworkConnected(MelsaviaMyApplication.sharedInstance())) {
      return version;
    }
    try {
      String jsonString = HttpRequester.buildDeviceInfoJson(this,model);
      HttpResultEntryModel result = HttpRequester.postAndGetResult("linksmart_firmcheck", jsonString);
      if(result!=null) {
        version = result.getVersion();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return version;
  }

  /*判断设备是否需要升级*/
  private boolean needsUpdate(BluetoothDeviceModel model) {
    String deviceModel = model.getDeviceModel();
    String deviceVersion = model.getDeviceVersion();
    // 根据设备型号查找服务器最新版本
    String latestVersion = "";
    // I5+3暂不需要升级固件
    if (deviceModel.equals("I5+3")) {
      return false;
    }
    // An update is offered only when the server version is strictly newer and the local file
    // exists: device "1.2", server "1.3" and the file present gives true; the same versions
    // without the file give false.
    latestVersion = fetchLatestVersion(deviceModel);
    if (isNewerVersion(latestVersion, deviceVersion)) {
      // 获取本地固件文件路径
      updateFilePath=getUpdateFilePath(model.getDeviceModel());
      if (!CommonUtil.isNullOrEmpty(updateFilePath)) {
        File file = new File(updateFilePath);
        if (file.exists()) {
          // 设备版本小于服务器最新版本，但是本地存在需要升级的固件文件
          return true;
        }
      }
      // 设备版本小于服务器最新版本，但是本地不存在需要升级的固件文件
      // 不升级
      return false;
    }
    // 设备版本大于等于或者服务器错误
    // 不升级
    return false;
  }

  /**
   * 比较两个格式为“x.x”的版本号大小
   * @param newVersion 获取到的最新版本
   * @param oldVersion 当前固件版本
   * @return 最新版本是否高于当前固件版本
   */
  private boolean isNewerVersion(String newVersion, String oldVersion) {
    if (CommonUtil.isNullOrEmpty(newVersion) || CommonUtil.isNullOrEmpty(oldVersion)) {
      return false;
    }
    // The dot is escaped because split takes a regular expression; "1.10" becomes ["1", "10"].
    String[] newVersions = newVersion.split("\\.");
    String[] oldVersions = oldVersion.split("\\.");
    // Different segment counts always give false, so "1.2" against "1.2.1" never counts as newer.
    if (newVersions.length != oldVersions.length) {
      return false;
    }
    for (int i = 0; i < newVersions.length; i++) {
      // Segments compare as numbers, with 0 passed as the fallback: "1.10" against "1.9" matches
      // on 1, then 10 > 9 returns true, where a string comparison would say otherwise.
      int newVer = CommonUtil.parseIntOr(newVersions[i], 0);
      int oldVer = CommonUtil.parseIntOr(oldVersions[i], 0);
      if (newVer > oldVer) {
        return true;
      } else if (newVer < oldVer) {
        return false;
      }
    }
    // All segments equal, so the versions match and no update is needed.
    return false;
  }

  private void requestDeviceStatus() {
    // Sends command 1048632 on the shared CMD_PROJECT_PUBLIC channel; answers come back through
    // handNotification under RES_PROJECT_PUBLIC.
    sendNotification(new Notification("CMD_PROJECT_PUBLIC",
      mediatorName, 1048632, null));
  }

  /**
   * Each of the three branches settles the screen 3 seconds later, so the loader is always shown
   * first; a click on DEVICE_INFO_NOT_GET runs the whole check again.
   */
  private void showGuideOverlay() {
    // Disabled during the check; of the three outcomes only the info timeout enables it again.
    sleepView.setEnabled(false);// 不可点击
    sleepView.setCurrentArc(0,0);
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        metaballView.setVisibility(View.VISIBLE);// 显示load
      }
    });
    // 延迟检查
    if (!MelsaviaMyApplication.sharedInstance().isBluetoohEnable()) {
      // 蓝牙未开启
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          metaballView.setVisibility(View.GONE);
          errorText.setText(R.string.bluetooth_device_not_open);
          errorText.setVisibility(View.VISIBLE);
          // An arc of 0 to 720 draws the closed circle used for every settled state.
          sleepView.setCurrentArc(0, 720);
        }
      }, 3000);
    } else if (!MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
      // 设备未连接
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
      // 请求设备基本信息
      errorText.setVisibility(View.GONE);
      // The connection is tested again after the delay because it can drop within the 3 seconds;
      // if it has, no info request is sent.
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          // 再次检查设备是否连接
          if (MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
            // 请求设备基本信息
            sendNotification(new Notification("CMD_PROJECT_PUBLIC",
              mediatorName, 1048618, null));
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
              @Override
              public void run() {
                // Fires 10 seconds after the info request; if handNotification has stored the
                // model by then, nothing changes.
                if (bluetoothDeviceModel == null) {
                  metaballView.setVisibility(View.GONE);
                  errorText.setText(R.string.connect_time_out);
                  errorText.setVisibility(View.VISIBLE);
                  sleepView.setTag(DEVICE_INFO_NOT_GET);
                  sleepView.setEnabled(true);// 可点击
                  sleepView.setCurrentArc(0,720);
                }
              }
            }, 10000);// 如果10秒没有返回设备信息，显示连接超时，并显示圈为闭合圈
          }
        }
      }, 3000);
    }
  }

  /**
   * The status value doubles as a percentage: -1 to -7 are stage codes, while any other value is
   * either progress or, with isError set, an error code.
   */
  private void updateProgress(int status, int partCurrent, int partsTotal, boolean isError) {
    switch (status) {
      case -1:
        // 连接到设备中
        errorText.setText(R.string.dfu_status_connecting);
        break;
      case -2:
        // 开始上传
        errorText.setText(R.string.dfu_status_starting);
        break;
      case -3:
        // 启动DFU模式中，并扫描
        errorText.setText(R.string.dfu_status_switching_to_dfu);
        break;
      case -4:
        // 验证升级文件
        errorText.setText(R.string.dfu_status_validating);
        break;
      case -5:
        // 断开连接中，并退出DFU模式
        errorText.setText(R.string.dfu_status_disconnecting);
        break;
      case -6:
        // 更新完成
        // 更新成功，记录行为，显示最新版本并返回到上个页面
        ActivityRecorder activityRecorder = new ActivityRecorder();
        activityRecorder.recordActivity(context, activityRecorder.actCode12);
        errorText.setText(R.string.dfu_status_completed);
        // 重新请求设备信息
        sendNotification(new Notification("CMD_PROJECT_PUBLIC",
          mediatorName, 1048618, null));
        // A plain Handler binds to the current thread's looper; LocalBroadcastManager delivers to
        // receivers on the main thread, so this runs there.
        new Handler().postDelayed(new Runnable() {
          public void run() {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(283);
            stopDfuService();
            showLastVersion();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
              @Override
              public void run() {
                finish();
              }
            },1000);
          }
        }, 200);
        break;
      case -7:
        // 取消更新
        errorText.setText(R.string.dfu_status_aborted);
        // 延迟取消通知
        new Handler().postDelayed(new Runnable() {
          public void run() {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(283);
          }
        }, 200);
        // Enabled again with the tag still DEVICE_UPDATE, so a click can retry, subject to the
        // battery check.
        sleepView.setEnabled(true);// 可点击
        break;
      default:
        // Error codes go to a toast; the progress arc is left where it was.
        if (isError) {
          // 显示出错信息
          sleepView.setEnabled(true);// 可点击
          showUploadError(status);
        } else {
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              sleepView.setProgress(status);
            }
          });
          // 显示升级进度百分比
          errorText.setText(getString(R.string.progress,status));
        }
        break;
    }
  }

  private void showUploadError(int status) {
    // The mask clears the 0x1000 and 0x2000 bits for the number in parentheses: 0x1085 shows as
    // 133, while GattError.parse receives the unmasked status.
    showToast("Upload failed: " + no.nordicsemi.android.error.GattError.parse(status) + " (" + (status & ~0x3000) + ")");
  }

  private void showLastVersion() {
    // 显示已经是最新版本
    errorText.setText(R.string.last_version);
    errorText.setVisibility(View.VISIBLE);
    metaballView.setVisibility(View.GONE);
    // Tagged and disabled so the finished state ignores clicks.
    sleepView.setTag(DEVICE_LAST_VERSION);
    sleepView.setEnabled(false);// 不可点击
  }

  private void confirmUpdate() {
    /*判断蓝牙连接状态，若未连接，提示用户去连接*/
    if (MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
      /*显示更新提示框*/
      String tip = this.getResources().getString(R.string.sure_update);
      // An "sdk_version" preference of 2 switches the dialog to app_sdk_tip; a missing value reads
      // as 0 and keeps the sure_update text.
      int dfuServerver = PrefsUtil.getInt(MelsaviaMyApplication.sharedInstance().getApplicationContext(), "sdk_version", 0);
      showTipDialog(dfuServerver == 2 ? getString(R.string.app_sdk_tip) : tip, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          sleepView.setEnabled(false);// 不可点击
          getTipDialog().dismiss();
          errorText.setVisibility(View.VISIBLE);
          errorText.setText(R.string.scanner_devices);
          // 开始连接并更新
          startFirmwareUpdate();
          ActivityRecorder activityRecorder = new ActivityRecorder();
          activityRecorder.recordActivity(context, activityRecorder.actCode11);
        }
      });
    } else {
      /*蓝牙未连接，提示用户*/
      showToast(R.string.iwown_not_connect);
    }
  }

  /*开始固件更新*/
  private void startFirmwareUpdate() {
    sleepView.setEnabled(false);// 不可点击
    updateTipText.setVisibility(View.VISIBLE);
    // The background thread only tests the path; its results are posted through a Handler bound
    // explicitly to the main looper, because a plain Handler on this thread, which has no looper,
    // would throw.
    new Thread(new Runnable() {
      @Override
      public void run() {
        /*存在升级文件路径*/
        if (!CommonUtil.isNullOrEmpty(updateFilePath)) {
          // Sends command 1048621, then waits 4 seconds before scanning starts.
          sendNotification(new Notification("CMD_PROJECT_PUBLIC",
            mediatorName, 1048621, null));
          // 等待4000毫秒后开始升级
          new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
              startDfuUpdate();
            }
          }, 4000);
        } else {
          // Empty path: a file error is shown and the view is enabled so the user can try again.
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              errorText.setText(R.string.dfu_status_file_error);
              sleepView.setEnabled(true);// 可点击
            }
          });
        }
      }
    }).start();
  }

  /**
   * 创建升级管理类并开始升级
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void startDfuUpdate() {
    // A fresh scanner is created on every call; onDestroy stops it only if it is still scanning.
    dfuScanner = new DFUScanner(DFUAct.this, null, false);
    dfuScanner.startDFUUpdate();
    // Cleared here so this run's first successful tick can start the service.
    updating = false;
    timer = new Timer();
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        // The lookup uses the session's device id; this runs on the Timer's own thread, which is
        // why all UI work and the service start are posted to the main looper.
        bluetoothDevice = dfuScanner.getUpdateBluetoothDevice(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId());
        Logs.logPint("DFU升级-->", "+++++++++++++++++++++++" + 1);
        // The timer runs once a second on its own thread, with the first run immediately, until
        // the scanner reports the session's device. The updating flag is set before cancelling, so
        // a tick already under way cannot start the service twice. Each new call of startDfuUpdate
        // clears the flag again.
        if (bluetoothDevice != null && !CommonUtil.isNullOrEmpty(updateFilePath)) {
          if (!updating) {
            Logs.logPint("DFU升级-->", "+++++++++++++++++++++++" + 2);
            updating = true;
            timer.cancel();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                errorText.setText(R.string.dfu_updateing);// 正在更新中
                // 开始升级
                final Intent service = new Intent(DFUAct.this, DfuService.class);
                // 获取升级文件
                final File file = new File(updateFilePath);
                final Uri uri = Uri.fromFile(file);

                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", bluetoothDevice.getAddress());
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", bluetoothDevice.getName());
                service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", file.getPath());
                // The extension is the text after the last dot: "fw.hex" selects type 4 with
                // octet-stream, "fw.zip" selects type 0 with zip; any other extension sends only
                // address, name and path, with no file URI.
                if ("hex".equals(file.getPath().substring(file.getPath().lastIndexOf(".") + 1))) {
                  service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/octet-stream");
                  service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 4);
                  service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", uri);
                } else if ("zip".equals(file.getPath().substring(file.getPath().lastIndexOf(".") + 1))) {
                  service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/zip");
                  service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 0);
                  service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", uri);
                }
                // From Android O a service started from the background must use
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
                else startService(service);
                // Scanning stops once the service has been launched, since the device address is
                // already known.
                if (dfuScanner != null && dfuScanner.mIsScanning) {
                  dfuScanner.stopScan();
                }
              }
            });
          }
        }
      }
    };
    timer.schedule(timerTask, 0, 1000);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved only when present; a restore without the key reads null back.
    if (bluetoothDeviceModel != null) {
      outState.putSerializable("bean", bluetoothDeviceModel);
    }
  }

  @Override
  protected void onDestroy() {
    updateTipText.setVisibility(View.GONE);
    wakeLock.release();
    // Stops the once-a-second polling if the device was never found before leaving.
    if (timer != null) {
      timer.cancel();
    }
    if (dfuScanner != null && dfuScanner.mIsScanning) {
      dfuScanner.stopScan();// 若正在扫描，停止扫描
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // A stored value of 2 also calls finish after the default back handling.
    int dfuServerver = PrefsUtil.getInt(MelsaviaMyApplication.sharedInstance().getApplicationContext(), "sdk_version", 0);
    if (dfuServerver == 2) {
      // app sdk，退出DFU页面
      finish();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.goBack:
        finish();
        break;
      case R.id.sleepView:
        onUpdateClick(v);
        break;
    }
  }

  /**
   * 点击按钮响应事件
   */
  private void onUpdateClick(View v) {
    // The cast relies on every setTag call here storing one of the int constants, which unbox from
    // Integer.
    switch ((int) v.getTag()) {
      case DEVICE_INFO_NOT_GET:
        // 重新获取设备信息
        showGuideOverlay();
        break;
      case DEVICE_UPDATE:
        // Value 1 means a battery level above 50; 0 shows the low-battery toast and -1, not yet
        // reported, shows the still-fetching toast.
        if (devicePower == 1) {
          confirmUpdate();// 开始确认设备更新
        } else {
          showToast(devicePower == 0 ? R.string.device_power : R.string.getting_device_power);
        }
        break;
      default:
        break;
    }
  }

  /**************************************** DFU部分 **********************************************/

  PowerManager powerManager;
  PowerManager.WakeLock wakeLock;

  @Override
  protected void onResume() {
    super.onResume();
    // in onResume() we register for DfuService broadcast receiver
    LocalBroadcastManager.getInstance(this).registerReceiver(dfuReceiver, createDfuIntentFilter());
  }

  @Override
  protected void onPause() {
    super.onPause();
    // in onPause() we unregister the receiver
    LocalBroadcastManager.getInstance(this).unregisterReceiver(dfuReceiver);
  }

  /**
   * Turns DFU service broadcasts into updateProgress calls; log broadcasts pass the filter but
   * match neither branch, so they are ignored.
   */
  private final BroadcastReceiver dfuReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
        // Missing extras default to 0 for progress and 1 for the part counts; the part counts are
        // passed on but not used in updateProgress.
        int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
        final int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
        final int totalParts = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);
        updateProgress(progress, currentPart, totalParts, false);
      } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
        // The error code travels in the same data extra as progress and is passed with isError
        // set, so the default branch routes it to the toast.
        int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
        updateProgress(error, 0, 0, true);
        // 延迟取消通知
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(283);
          }
        }, 200);
      }
    }
  };

  /**
   * 创建IntentFilter，用来监听dfu service发送的广播
   * @return
   */
  private static IntentFilter createDfuIntentFilter() {
    // Only these three actions reach dfuReceiver, and only while the activity sits between
    // onResume and onPause.
    IntentFilter filter = new IntentFilter();
    filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
    filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
    filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
    return filter;
  }

  private void stopDfuService() {
    stopService(new Intent(this, DfuService.class));
  }

  public static void main(String[] args) {
    System.out.println("sakdfajsd.hex".substring("sakdfajsd.hex".lastIndexOf(".") + 1));
  }

  /**
   * 获取更新文件的路径
   * @param deviceModel 设备型号（未使用）
   * @return 需要更新的文件的路径
   */
  public String getUpdateFilePath(String deviceModel) {
    // Builds the "dfu" disk cache directory plus the session's firmware file name, so "fw.zip"
    // yields ".../dfu/fw.zip"; it returns "" when the SD card is unavailable, the name is empty or
    // any step throws, and the caller checks that the file exists.
    Session session = MelsaviaMyApplication.sharedInstance().getSession();
    String path = "";
    try {
      if (SDCardUtils.sdIsAvailable()) {
        String fileName = session.getFirmwareFileName();
        if (!CommonUtil.isNullOrEmpty(fileName)) {
          path = BitmapUtils.getDiskCacheDir(FrameworkApplication.getFrameworkInstance(), "dfu").getAbsolutePath() + File.separator + fileName;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      path = "";
    }
    return path;
  }

  /******************************************************************************************/
  @Override
  public String[] listNotificationInterests() {
    // Only RES_PROJECT_PUBLIC notifications reach handNotification.
    return new String[]{"RES_PROJECT_PUBLIC"};
  }

  @Override
  public void registNotifications() {
  }

  @Override
  public void removeNotifications() {
  }

  @Override
  public void handNotification(INotification iNotification) {
    if ("RES_PROJECT_PUBLIC".equals(iNotification.getName())) {
      Log.d("hinteen","handNotification: "+iNotification.getType());
      // Types 1048640 and 1048594 are handled; every other type is ignored.
      switch (iNotification.getType()){
        case 1048640:
          //当前设备的电量
          if(iNotification.getObj() instanceof Power){
            if(iNotification.getObj()!=null) {
              // The threshold is strict: a key code of 50 gives 0, a key code of 51 gives 1.
              if (((Power) iNotification.getObj()).getKeyCode() > 50) {
                devicePower=1;
              } else {
                devicePower=0;
              }
            }
          }
          break;
        case 1048594:
          //设备信息，包含设备型号与设备版本
          this.bluetoothDeviceModel=(BluetoothDeviceModel)iNotification.getObj();
          metaballView.setVisibility(View.GONE);
          if (bluetoothDeviceModel != null) {
            /*需要更新*/
            if (needsUpdate(bluetoothDeviceModel)) {
              sleepView.setEnabled(true);
              // 提示用户点击升级
              errorText.setText(R.string.click_update);
              errorText.setVisibility(View.VISIBLE);
              sleepView.setTag(DEVICE_UPDATE);
              sleepView.setCurrentArc(0, 720);
              // With the battery already known to be sufficient, the dialog opens without a click;
              // otherwise only the toast appears, and the user must click once the battery reply
              // has arrived.
              if (devicePower == 1) {
                confirmUpdate();
              } else {
                showToast(devicePower == 0 ?R.string.device_power : R.string.getting_device_power);
              }
            } else {
              // Already current, or no local file: the finished state is shown and the circle
              // closed.
              showLastVersion();
              sleepView.setCurrentArc(0, 720);
            }
          } else {
            errorText.setText(R.string.device_info_not_get);
            errorText.setVisibility(View.VISIBLE);
            sleepView.setTag(DEVICE_INFO_NOT_GET);
            sleepView.setEnabled(true);
            sleepView.setCurrentArc(0, 720);
          }
          break;
      }
    }
  }

  @Override
  public void handleException(SoftException e) {
  }


  /**************************************************************************************************/


  public static DFUAct getInstance() {
    return instance;
  }
}
