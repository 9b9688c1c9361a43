/*
 * Shows the bound wearable's status on a home tab: connection icon, name, firmware version,
 * battery bar, last sync time and a per-device drink switch, plus entry points to settings, goals,
 * the mirror screen and rebinding. handNotification first redraws the connection indicator on
 * every notification and sets the shared connected flag. Then, for RES_PROJECT_PUBLIC while
 * connected and bound, it dispatches on the notification type. Values such as power and
 * deviceVersion pass through PrefsUtil so one case can store them and another redisplay them.
 * onResume and onHiddenChanged re-read the drink switch and device info.
 */
package com.lanvolia.heart.fragment.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.DFUAct;
import com.lanvolia.heart.activity.common.DeviceBindNewAct;
import com.lanvolia.heart.activity.common.IWOWNBaseFragment;
import com.lanvolia.heart.activity.common.MirrorActivity;
import com.lanvolia.heart.activity.common.SettingAct;
import com.lanvolia.heart.activity.common.TargetSetting;
import com.lanvolia.heart.adapter.RightClickAdapter;
import com.lanvolia.heart.dao.BraceletDeviceDao;
import com.lanvolia.heart.model.BluetoothDeviceModel;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.util.ActivityRecorder;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.DensityUtil;
import com.lanvolia.heart.util.HttpRequester;
import com.lanvolia.heart.util.LoadingDialog;
import com.lanvolia.heart.util.MirrorManager;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.mediatek.wearable.e;
import com.melsavia.android_melsavia_ble.model.Power;

import java.util.ArrayList;
import java.util.List;

import org.aiven.framework.controller.net.bitmap.FinalBitmap;
import org.aiven.framework.controller.net.bitmap.tsz.bitmap.core.BitmapDisplayConfig;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.fragment_device)
public class DeviceHomeFragment extends IWOWNBaseFragment implements View.OnClickListener, RightClickAdapter.OnRightClickListener {

    @EWidget(id = R.id.device_head)
    private ImageView deviceHead;
    @EWidget(id = R.id.tv_blength)
    private TextView tvBlength;
    @EWidget(id = R.id.color1)
    private TextView tvColor1;
    @EWidget(id = R.id.color2)
    private TextView tvColor2;
    @EWidget(id = R.id.color3)
    private TextView tvColor3;
    @EWidget(id = R.id.color4)
    private TextView tvColor4;
    @EWidget(id = R.id.device_tip)
    private TextView deviceTip;
    @EWidget(id = R.id.connect_state)
    private ImageView connectState;
    @EWidget(id = R.id.device_name)
    private TextView deviceName;
    @EWidget(id = R.id.device_time)
    private TextView deviceTime;
    @EWidget(id = R.id.device_version)
    private TextView deviceVersion;
    @EWidget(id = R.id.App_version)
    private TextView appVersion;
    @EWidget(id = R.id.device_battery)
    private TextView deviceBattery;
    @EWidget(id = R.id.device_setting)
    private RelativeLayout deviceSetting;
    @EWidget(id = R.id.target_setting)
    private RelativeLayout targetSetting;
    @EWidget(id = R.id.smart_camera)
    private RelativeLayout smartCamera;
    @EWidget(id = R.id.tv_new_bind)
    private TextView newBind;

    @EWidget(id = R.id.device_info)
    private LinearLayout deviceInfo;

    @EWidget(id = R.id.drinkCheckBox)
    private TextView drinkCheckBox;
    private List<TbV3BraceletDeviceModel> models;
    /**
     * Set by handNotification to whether the state model reports a connection and the isbind
     * preference is true; refreshDeviceInfo reads it to decide whether the last sync time is
     * shown.
     */
    public Boolean connected = true;
    public String deviceTag = "";

    private LoadingDialog loadingDialog;
    private LinearLayout headerChildOne;
    private FinalBitmap bitmapLoader;
    private BitmapDisplayConfig displayConfig = null;

    /**
     * handNotification passes edittext_new when connected and bound, gray_device otherwise.
     */
    private void setTextColors(int color){
        tvColor1.setTextColor(color);
        tvColor2.setTextColor(color);
        tvColor3.setTextColor(color);
        tvColor4.setTextColor(color);
    }

    /**
     * Flips the DRINK preference for the current device id using the Boolean tag that
     * refreshDrinkSwitch stored on the view, re-reads the preference to pick the on or off
     * background, then stores the flipped value back in the tag. A view whose tag was never set
     * fails when the null Boolean is unboxed.
     */
    private void toggleDrink(View view) {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        Boolean tag = (Boolean) view.getTag();
        if(view.getId() == R.id.drinkCheckBox) {
            PreferenceUtil.putDeviceBoolean(getActivity(), session.getBluetoothDeviceId(), "DRINK", Boolean.valueOf(!tag));
            if (PreferenceUtil.getDeviceBoolean(getActivity(), session.getBluetoothDeviceId(), "DRINK", false))
                drinkCheckBox.setBackgroundResource(R.drawable.ic_switch_on1);
            else
                drinkCheckBox.setBackgroundResource(R.drawable.ic_switch_off1);
        }

        view.setTag(!tag);
    }

    private void setTextViewWidth(TextView textView, int width) {
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        layoutParams.width = width;
        textView.setLayoutParams(layoutParams);
    }

    /**
     * Starts a background thread that runs HttpRequester's firmware check when the network is
     * reachable. On the calling thread it opens DFUAct for an I5+5 model when the stored
     * sdk_version is 2; clearing dfuShown means this fragment instance opens DFUAct at most once.
     */
    private void handleDeviceModel(INotification notification) {
        BluetoothDeviceModel deviceModel = (BluetoothDeviceModel) notification.getObj();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (HttpRequester.isNetworkConnected(MelsaviaMyApplication.sharedInstance())) {
                    HttpRequester.checkFirmwareUpdate(MelsaviaMyApplication.sharedInstance().getSession(), deviceModel);
                }
            }
        }).start();

        if (deviceModel != null && deviceModel.getDeviceModel().equals("I5+5")
                && PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance().getApplicationContext(), "sdk_version", 0) == 2
                && dfuShown) {
            startActivity(new Intent(getActivity(), DFUAct.class));
            dfuShown = false;
        }
    }

    /**
     * Shows the session's device image or the default circle, and shows the tip instead of the
     * info block when the device name equals the unknow string.
     */
    private void refreshDeviceInfo() {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        if (session.getDeviceImagePath() != null && !session.getDeviceImagePath().equals("")) {
            bitmapLoader.display(deviceHead, CommonUtil.orDefault(session.getDeviceImagePath(), ""), displayConfig);
        } else {
            deviceHead.setImageResource(R.drawable.device_big_circle);
        }

        if (session.getBluetoothDeviceName().equals(getResources().getString(R.string.unknow))) {
            deviceTip.setVisibility(View.VISIBLE);
            deviceInfo.setVisibility(View.GONE);
        } else {
            deviceTip.setVisibility(View.GONE);
            deviceInfo.setVisibility(View.VISIBLE);
        }

        // LastSyncTime is appended only while connected and when it is non-empty; the early return
        // keeps the bare label below from overwriting it. Example: connected with a stored time
        // gives label plus time, disconnected gives the label alone.
        if (connected) {
            String lastSync = PrefsUtil.getString2(MelsaviaMyApplication.sharedInstance().getApplicationContext(), "LastSyncTime", "");
            if (!lastSync.equals("")) {
                deviceTime.setText(getResources().getString(R.string.synchronization_time_1) + lastSync);
                return;
            }
        }

        deviceTime.setText(getResources().getString(R.string.synchronization_time_1));
    }

    /**
     * Sends request 1048618 only while connected, then sets the background from the stored DRINK
     * preference and puts the same Boolean in the view tag, which toggleDrink later inverts.
     */
    private void refreshDrinkSwitch() {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        if (MelsaviaMyApplication.sharedInstance().getStateModel().isConnect())
            sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                    1048618, null));
        boolean b = PreferenceUtil.getDeviceBoolean(getActivity(), session.getBluetoothDeviceId(), "DRINK", false);
        if (b)
            drinkCheckBox.setBackgroundResource(R.drawable.ic_switch_on1);
        else
            drinkCheckBox.setBackgroundResource(R.drawable.ic_switch_off1);
        drinkCheckBox.setTag(b);
    }

    private void resetDeviceState() {
    }

    /**
     * 展示app版本号
     */
    private void showAppVersion() {
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        // If the package lookup fails, the version text is left as it was and only the stack trace
        // is printed.
        try {
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            appVersion.setText(getString(R.string.app_version_title) + info.versionName + "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the dialog lazily on first use; it returns null if no activity is attached and none
     * was created yet, and the callers here dereference it directly.
     */
    private LoadingDialog getLoadingDialog() {
        if (loadingDialog == null && getActivity() != null) {
            loadingDialog = new LoadingDialog(getActivity(), R.style.Dialog);
        }
        return loadingDialog;
    }

    /*****************
     * 展示dialog
     *****************/
    private void showBindDialog() {
        getLoadingDialog().setMessage(getResources().getString(R.string.is_aglin_bind_device));
        // On confirm, the device is disconnected and the binding flag cleared, the info block is
        // shown, the action is recorded with actCode4, request 1048612 is sent and from_where is
        // stored as 284280.
        getLoadingDialog().setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(getLoadingDialog());
                disconnectDevice();
                deviceInfo.setVisibility(View.VISIBLE);
                deviceTip.setVisibility(View.GONE);
                ActivityRecorder activityRecorder = new ActivityRecorder();
                activityRecorder.recordActivity(getContext(), activityRecorder.actCode4);
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                        1048612, null));
                if (getActivity() != null) {
                    PrefsUtil.putInt2(getActivity(), "from_where", 284280);
                }
                // DeviceBindNewAct is opened 200 ms after the steps above, through a Handler on
                // the click thread's looper.
                Handler handler = new Handler(Looper.myLooper());
                handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            changeView(DeviceBindNewAct.class);
                                        }
                                    }, 200);
            }
        });
        showDialog(getLoadingDialog());
    }

    /*********************************
     * 断开连接
     *********************************/
    private void disconnectDevice() {
        // Storing isbind false makes the next handNotification show the add-device text and gray
        // colors.
        MelsaviaMyApplication.sharedInstance().getStateModel().setConnect(false);
        PrefsUtil.putBoolean2(getActivity(), "isbind", false);
        // Only for models matched by CommonUtil.isF1OrPModel, and only when at least one of the
        // two checks logged on the next line returns true, is e.a().c() called.
        if (CommonUtil.isF1OrPModel()) {
            Log.d("dddddd", "disConnect: " + e.a().h() + "----" + e.a().i() + "-----");
            if (!e.a().h() && !e.a().i()) {
            } else {
                e.a().c();
            }
        }
    }

    /**
     * Cleared by handleDeviceModel after it opens DFUAct once; nothing in this fragment sets it
     * back.
     */
    boolean dfuShown = true;

    public void getTipDialog() {
        startActivity(new Intent(getActivity(), TargetSetting.class));

    }

    /***************************************
     * 打开镜子界面
     ***************************************/
    public void openMirror(){
        // Needs an attached activity, since getActivity() is dereferenced; MirrorManager is
        // notified only after the activity start is issued.
        Intent intent=new Intent(getActivity(),MirrorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
        MirrorManager.getInstance().onMirrorOpened();

    }


    /********************************
     * 所有的业务逻辑都从这命令区分
     ********************************/
    @Override
    public void handNotification(INotification notification) {
        // The binding flag is read fresh for each notification. Connected and bound gives the
        // connection icon, bound only gives the disconnect icon with unbind text, and unbound
        // gives add_device.
        boolean i = PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(), "isbind", false);
        if (MelsaviaMyApplication.sharedInstance().getStateModel().isConnect() && i) {
            connectState.setImageResource(R.drawable.home_img_connection);
            newBind.setText(R.string.unbind_device);
            setTextColors(getResources().getColor(R.color.edittext_new));
            connected = true;
        } else {
            if (!MelsaviaMyApplication.sharedInstance().getStateModel().isConnect() && i) {
                connectState.setImageResource(R.drawable.home_img_disconnect);
                newBind.setText(R.string.unbind_device);
            }else {
                connectState.setImageResource(R.drawable.home_img_disconnect);
                newBind.setText(R.string.add_device);
            }
            setTextColors(getResources().getColor(R.color.gray_device));
            connected = false;
        }

        // This branch needs the same condition that just set connected to true, so
        // refreshDeviceInfo here shows the stored sync time whenever one exists.
        if ("RES_PROJECT_PUBLIC".equals(notification.getName()) && MelsaviaMyApplication.sharedInstance().getStateModel().isConnect() && i) {
            refreshDeviceInfo();
            switch (notification.getType()) {
                // bound device info
                case 1048594:
                    Session session = MelsaviaMyApplication.sharedInstance().getSession();

                    // The stored model is looked up by user id and device id; without a record
                    // nothing else in this case runs, including the firmware check.
                    TbV3BraceletDeviceModel model = BraceletDeviceDao.getInstance().findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
                    if (model == null) {
                        return;
                    }
                    Log.i("hinteen", "handNotification: "+model.getBluetoothDeviceModel()+" "+model.getOriginalDeviceName());
                    resetDeviceState();
                    // connected is true on this path, so name and version are always written; the
                    // version is saved under deviceVersion so case 1048599 can redisplay it.
                    if (connected) {
                        deviceName.setText(session.getBluetoothDeviceName());
                        Log.d("hinteen", "handNotification: "+session.getBluetoothDeviceName());
                        PrefsUtil.putString2(getActivity(), "deviceVersion", model.getBluetoothDeviceVersion());
                        deviceVersion.setText(getResources().getString(R.string.iwown_version) + ":" + PrefsUtil.getString2(getActivity(), "deviceVersion", ""));
                    }

                    // The network is tested here and again inside handleDeviceModel's thread
                    // before the firmware check.
                    if (HttpRequester.isNetworkConnected(MelsaviaMyApplication.sharedInstance()))
                        handleDeviceModel(notification);
                    break;
                // stored battery level and firmware version
                case 1048599:
                    deviceBattery.setText(PrefsUtil.getInt2(getActivity(), "power", 0) + "%");
                    // Bar width is the DensityUtil.dpToPx result for the stored percentage,
                    // divided by 7 in integer arithmetic and raised to 1 when that is 1 or less; a
                    // result of 140 gives 20, a result of 6 gives 1.
                    setTextViewWidth(tvBlength, DensityUtil.dpToPx(getActivity(), PrefsUtil.getInt2(getActivity(), "power", 0)) / 7 > 1 ?
                            DensityUtil.dpToPx(getActivity(), PrefsUtil.getInt2(getActivity(), "power", 0)) / 7 : 1);
                    deviceVersion.setText(getResources().getString(R.string.iwown_version) + ":" + PrefsUtil.getString2(getActivity(), "deviceVersion", ""));
                    break;
                // new battery level from the device
                case 1048640:
                    // Only a Power payload is handled; its key code is stored as the power value
                    // first, so a later 1048599 shows the same percentage.
                    if (notification.getObj() instanceof Power) {
                        if (notification.getObj() == null)
                            break;
                        Power power = (Power) notification.getObj();
                        PrefsUtil.putInt2(getActivity(), "power", power.getKeyCode());
                        deviceBattery.setText(PrefsUtil.getInt2(getActivity(), "power", 0) + "%");
                        setTextViewWidth(tvBlength, DensityUtil.dpToPx(getActivity(), PrefsUtil.getInt2(getActivity(), "power", 0)) / 7 > 1 ?
                                DensityUtil.dpToPx(getActivity(), PrefsUtil.getInt2(getActivity(), "power", 0)) / 7 : 1);
                    }
                    break;
            }
        } else {
            // The condition reduces to !connected, so outside the branch above the info refreshes
            // only when the indicator block marked the device not connected.
            if ((!connected && i) || (!connected && !i)) {
                refreshDeviceInfo();
            }
        }
    }

    @Override
    public void initView(View v, Bundle savedInstanceState) {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();

        // With no device id the tip replaces the info block; otherwise visibility stays as the
        // layout sets it until refreshDeviceInfo runs.
        if (session.getBluetoothDeviceId() == null || session.getBluetoothDeviceId().equals("")) {
            deviceTip.setVisibility(View.VISIBLE);
            deviceInfo.setVisibility(View.GONE);
        }
        deviceName.setText(session.getBluetoothDeviceName());
        // Starts in the disconnected, add-device state until the first handNotification redraws
        // it.
        connectState.setImageResource(R.drawable.home_img_disconnect);
        newBind.setText(R.string.add_device);
        deviceSetting.setOnClickListener(this);
        targetSetting.setOnClickListener(this);
        smartCamera.setOnClickListener(this);
        newBind.setOnClickListener(this);

        models = new ArrayList<TbV3BraceletDeviceModel>();

        drinkCheckBox.setOnClickListener(this);

        // refreshDeviceInfo uses this loader and its 200 by 200 config with corner 200, so
        // initView must run before it.
        bitmapLoader = FinalBitmap.create(getActivity());
        displayConfig = bitmapLoader.loadDefautConfig();
        displayConfig.setBitmapHeight(200);
        displayConfig.setBitmapWidth(200);
        displayConfig.setCornerPx(200);
        headerChildOne = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ui_error, null).findViewById(R.id.header_childone);

        if("com.lanvolia.heart.activefit".contains("activefit")){
            smartCamera.setVisibility(View.GONE);
        }else{
            smartCamera.setVisibility(View.VISIBLE);
        }
        showAppVersion();

        // five taps within four seconds toggle the test mode
        deviceHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickCount cycles from 1 to 5. Only on a fifth tap is the time compared with
                // lastClickTime, which also changes only on fifth taps. From a fresh start, the
                // first five taps just record a time; if the next fifth tap lands within 4000 ms
                // of it, the test flag flips and a toast names the new state.
                clickCount%=5;
                clickCount++;
                long now = System.currentTimeMillis();
                if(clickCount == 5) {
                    if(lastClickTime > now - 4000) {
                        boolean flag = MelsaviaMyApplication.sharedInstance().isTest();
                        MelsaviaMyApplication.sharedInstance().setTest(!flag);
                        String msg = flag ? ("关闭测试模式"):("启动测试模式");
                        showToast("" + msg);
                    }
                    lastClickTime = now;
                }
            }
        });
    }

    boolean debugFlag = false;
    long lastClickTime = 0;
    int clickCount = 0;

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "RES_PROJECT_PUBLIC"
        };
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.device_setting:
                changeView(SettingAct.class);
                break;
            case R.id.target_setting:
                getTipDialog();
                break;
            case R.id.smart_camera:
                openMirror();
                break;

            case R.id.drinkCheckBox:
                // The drink switch changes nothing unless checkBluetoothReady passes; otherwise a
                // reconnect message is shown.
                if (!checkBluetoothReady()) {
                    showToast(R.string.try_aglin_connect_device);
                    return;
                }
                toggleDrink(view);
                break;

            case R.id.tv_new_bind:
                showBindDialog();
                break;
        }
    }

    @Override
    public void onRightClick(View v, int tag) {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes only when the fragment becomes visible; hiding does nothing here.
        if (!hidden) {
            resetDeviceState();
            refreshDrinkSwitch();
            refreshDeviceInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDrinkSwitch();
        resetDeviceState();
        // Request 1048632 is sent with an empty mediator name, unlike the other requests here,
        // which pass mediatorName.
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", "",
                1048632, null));
    }
}
