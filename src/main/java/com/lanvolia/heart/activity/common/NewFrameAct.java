/*
 * Hosts the app's main tabbed screen: four radio buttons switch between four fragments kept in one
 * container, which are shown and hidden rather than replaced, and the selected tab and attached
 * fragments are saved and restored when the activity is recreated. On start it wires the buttons,
 * moves to device binding when the session has no bound device, starts the weather service,
 * launches background uploads and a policy download, and asks for authorization and notification
 * access. It exchanges numbered notifications with the framework on one shared public channel,
 * sending requests on each resume and reacting to replies. One reply delivers the device model and
 * starts a firmware check. That check answers through a main-thread Handler, which may show a
 * full-screen update popup at most once per device per day, and the popup's Yes button opens an
 * update screen chosen by device type.
 */
package com.lanvolia.heart.activity.common;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.authorization.AuthorizationDialog;
import com.lanvolia.heart.dao.GpsTotalDao;
import com.lanvolia.heart.dao.HeartRateDao;
import com.lanvolia.heart.dao.SleepChartHelper;
import com.lanvolia.heart.dao.SleepDataManager;
import com.lanvolia.heart.fragment.main.ActivityFragment;
import com.lanvolia.heart.fragment.main.DeviceHomeFragment;
import com.lanvolia.heart.fragment.main.GatherUserInfoRight;
import com.lanvolia.heart.fragment.main.HomeFragment;
import com.lanvolia.heart.fragment.main.MeFragment;
import com.lanvolia.heart.model.BluetoothDeviceModel;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.service.WeatherService;
import com.lanvolia.heart.util.AppInfo;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.GpsToolStore;
import com.lanvolia.heart.util.HeartRateDayStore;
import com.lanvolia.heart.util.HttpRequester;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.SessionHelper;
import com.lanvolia.heart.util.SportDataCache;
import com.lanvolia.heart.util.SyncManager2;
import com.lanvolia.heart.util.UrlFileDownloader;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.dw038update.DeviceActivity038;
import com.lanvolia.heart.util.i6update.DeviceActivity;

import java.io.File;
import java.util.Calendar;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * Its own click listener for the tab buttons; initView relies on the annotated widget fields below
 * being non-null by the time it runs.
 */
@ELayout(Layout = R.layout.activity_new_frame)
public class NewFrameAct extends IWOWNBaseAct implements View.OnClickListener, UserInfoMarker {
    /**
     * Each tag names its fragment in the fragment manager and is also the key under which that
     * fragment is saved in the instance-state bundle.
     */
    public static final String TAG_HOME = "TAG_HOME";
    public static final String TAG_DEVICE_LIST = "TAG_DEVICE_LIST";
    public static final String TAG_ACTIVITY = "TAG_ACTIVITY";
    public static final String TAG_ME = "TAG_ME";
    private Context context = this;
    /**
     * Kept so onDestroy can stop the same service it started; it stays null until
     * startWeatherService runs.
     */
    Intent weatherIntent;
    /**
     * Set from the device-model notification and null until then; the firmware tip does nothing
     * while it is null.
     */
    BluetoothDeviceModel deviceModel;
    /**
     * Built by initPopWindow, which initView calls before anything can show it.
     */
    PopupWindow updatePopup;
    /**
     * True when today's tip key for the bound device is already stored.
     */
    boolean firmwareTipShown;
    /**
     * View ids and field names differ: as onClick maps them, dayButton selects home,
     * hisstoryButton the device list, sleepButton the activity tab and cameraButton the me tab.
     */
    @EWidget(id = R.id.dayButton)
    private RadioButton homeButton;

    @EWidget(id = R.id.hisstoryButton)
    private RadioButton historyButton;
    @EWidget(id = R.id.sleepButton)
    private RadioButton activityButton;
    @EWidget(id = R.id.cameraButton)
    private RadioButton meButton;

    /**
     * Each one stays null until its tab is first shown or it is restored from saved state, and is
     * then reused, so a second instance is never added.
     */
    private HomeFragment homeFragment;
    private DeviceHomeFragment deviceFragment;
    private ActivityFragment activityFragment;
    private MeFragment meFragment;

    private AuthorizationDialog authorizationDialog;

    /**
     * Time of the first back press in the exit window; 0 means there has been none yet.
     */
    private long lastBackPressTime = 0;

    /**
     * Empty means no tab has been chosen by a click or restored; initView then shows home without
     * setting this field.
     */
    private String currentTag = "";

    /**
     * Does its network and file work on a new thread so the main thread is not blocked, and does
     * nothing when no session exists.
     */
    private void downloadPrivacyPolicy() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (SessionHelper.getSession(MelsaviaMyApplication.sharedInstance()) != null) {
                    // Clears the entrance-authorization flag whenever a session exists, before the
                    // download is attempted.
                    PrefsUtil.putBoolean(MelsaviaMyApplication.sharedInstance(), "ENTRANCE_AUTHORIZATION", false);
                    String locale = AppInfo.getLanguage();
                    String url = "http://privacy.example/privacy/linksmart/";
                    String fileN = "";
                    if ("com.lanvolia.heart.activefit".contains("active")) {
                        fileN = "index.html";
                        url = "http://privacy.example/privacy/ActiveFit-Tracker/";
                    } else {
                        // Only these three locales get a page named after the locale; every other
                        // locale falls back to index.html.
                        if ("de".equals(locale) || "da".equals(locale) || "ro".equals(locale)) {
                            fileN = locale + ".html";
                        } else {
                            fileN = "index.html";
                        }
                    }
                    String path = "/sdcard/Android/data/com.lanvolia.heart.activefit/";
                    String target = path + fileN;
                    // Network or file errors are only logged, the thread then ends, and nothing is
                    // retried.
                    try {
                        UrlFileDownloader.downloadToFile(url + fileN, target);

                        Log.d("PrivacyDownload", url + fileN + "\t" + target);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("PrivacyDownload", "newFrame\t" + e.toString());
                    }
                }
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Any failure is caught and printed so it cannot crash the main thread, for example a
            // message whose obj is not a Boolean or a popup that was never built.
            try {
                showFirmwareTipIfNeeded(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives its message from the firmware check started in handNotification. It shows the popup
     * only when a device model is known, a firmware path exists for it, the tip has not been shown
     * today for this device, the message reports an update, the session has a non-empty firmware
     * version, and the file at that path exists and is non-empty.
     */
    private void showFirmwareTipIfNeeded(Message message) {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        String firmware = session.getFirmware();
        Calendar calendar = Calendar.getInstance();
        if (deviceModel == null) {
            return;
        }
        String path = HttpRequester.getInstance().getFirmwarePath(deviceModel.getDeviceModel());
        if (path == null) {
            return;
        }
        File firmwareFile = new File(path);
        final String TODAY = "Firmware_tip";
        // The stored value is a key built from the bound device id and today's year, zero-based
        // month and day of month; a match with today's key means the tip was already shown.
        firmwareTipShown = PrefsUtil.getString(MelsaviaMyApplication.sharedInstance(), TODAY, "0").equals(
                "" + (session.getBluetoothDeviceId() + calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH) + calendar.get(Calendar.DAY_OF_MONTH)));
        if (!firmwareTipShown) {
            if (((Boolean) message.obj) && ((firmware != null) && (!firmware.isEmpty()))) { // 有更新。
                if (firmwareFile.exists() && firmwareFile.length() > 0) {
                    // The popup covers the screen and is anchored to the fragment container with a
                    // y offset of 17 pixels.
                    updatePopup.showAtLocation((View) findViewById(R.id.contntLayout), Gravity.NO_GRAVITY, 0, 17);
                    // Storing today's key after showing limits the tip to once a day per device;
                    // on a later day, or for another device, the key differs and the tip can show
                    // again.
                    PrefsUtil.putString(MelsaviaMyApplication.sharedInstance(), "Firmware_tip", "" + (session.getBluetoothDeviceId() + calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH) + calendar.get(Calendar.DAY_OF_MONTH)));
                }
            }
        }
    }

    /**
     * All changes go into one transaction, committed at the end. Each tab's fragment is created
     * once, gets the activity's intent extras, and is registered under its tag. After that the
     * field is reused. The other three fragments are passed to hide only when already attached. An
     * unknown tag commits an empty transaction.
     */
    private void showFragment(String tag) {
        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        if (TAG_HOME.equals(tag)) {
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
                homeFragment.setArguments(getIntent().getExtras());
                fragmentManager.add(R.id.contntLayout, homeFragment, TAG_HOME);

            }
            // Show is queued even when add was queued just above in the same transaction; both
            // take effect together on commit.
            fragmentManager.show(homeFragment);
            if (deviceFragment != null && deviceFragment.isAdded()) {
                fragmentManager.hide(deviceFragment);
            }
            if (activityFragment != null && activityFragment.isAdded()) {
                fragmentManager.hide(activityFragment);
            }
            if (meFragment != null && meFragment.isAdded()) {
                fragmentManager.hide(meFragment);
            }
        } else if (TAG_DEVICE_LIST.equals(tag)) {
            if (deviceFragment == null) {
                deviceFragment = new DeviceHomeFragment();
                deviceFragment.setArguments(getIntent().getExtras());
                fragmentManager.add(R.id.contntLayout, deviceFragment, TAG_DEVICE_LIST);
            }
            fragmentManager.show(deviceFragment);
            if (homeFragment != null && homeFragment.isAdded()) {
                fragmentManager.hide(homeFragment);
            }
            if (activityFragment != null && activityFragment.isAdded()) {
                fragmentManager.hide(activityFragment);
            }
            if (meFragment != null && meFragment.isAdded()) {
                fragmentManager.hide(meFragment);
            }
        } else if (TAG_ACTIVITY.equals(tag)) {
            if (activityFragment == null) {
                activityFragment = new ActivityFragment();
                activityFragment.setArguments(getIntent().getExtras());
                fragmentManager.add(R.id.contntLayout, activityFragment, TAG_ACTIVITY);
            }
            fragmentManager.show(activityFragment);
            if (homeFragment != null && homeFragment.isAdded()) {
                fragmentManager.hide(homeFragment);
            }
            if (deviceFragment != null && deviceFragment.isAdded()) {
                fragmentManager.hide(deviceFragment);
            }
            if (meFragment != null && meFragment.isAdded()) {
                fragmentManager.hide(meFragment);
            }
        } else if (TAG_ME.equals(tag)) {
            if (meFragment == null) {
                meFragment = new MeFragment();
                meFragment.setArguments(getIntent().getExtras());
                fragmentManager.add(R.id.contntLayout, meFragment, TAG_ME);
            }
            fragmentManager.show(meFragment);
            if (homeFragment != null && homeFragment.isAdded()) {
                fragmentManager.hide(homeFragment);
            }
            if (deviceFragment != null && deviceFragment.isAdded()) {
                fragmentManager.hide(deviceFragment);
            }
            if (activityFragment != null && activityFragment.isAdded()) {
                fragmentManager.hide(activityFragment);
            }
        }
        // Commit schedules the transaction, so the fragments switch when the main thread next runs
        // pending transactions, not within this call.
        fragmentManager.commit();

    }

    private void startWeatherService() {
        weatherIntent = new Intent(this, WeatherService.class);
        // From API 26 a service started this way must use startForegroundService, and the service
        // must then call startForeground promptly or the system stops the app.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(weatherIntent);
        } else {
            startService(weatherIntent);

        }
    }

    private void initManagers() {
        // Returns at once unless the authorization flag is set; it runs again when its triggering
        // notification arrives, so the uploads can run more than once while the activity lives.
        if (!PrefsUtil.getBoolean(this, "AUTHORIZATION", false)) {
            return;
        }
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The steps run in this order on one thread, and an exception in any of them
                    // skips all the later ones.
                    try {
                        SyncManager2.getInstance().uploadUserInfo();
                        SleepDataManager.getInstance().getSleepUploadList();
                        HeartRateDao.getInstance().uploadPending();
                        SleepChartHelper.getInstance().syncRecords();
                        GpsTotalDao.getInstance().uploadPending();
                        GpsToolStore.getInstance().removeExpired(NewFrameAct.this);
                        GpsToolStore.getInstance().uploadPending(NewFrameAct.this);
                        SportDataCache.getInstance().checkSportData(NewFrameAct.this);
                        HeartRateDayStore.getInstance().uploadHeartRateDays(NewFrameAct.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            // Only the thread start is covered here; errors inside run are handled by the inner
            // catch.
            e.printStackTrace();
        }
    }

    /**
     * Needs the injected buttons to be non-null; its device check may already leave this screen
     * for the bind screen.
     */
    private void bindButtons() {
        homeButton.setOnClickListener(this);
        historyButton.setOnClickListener(this);
        activityButton.setOnClickListener(this);
        meButton.setOnClickListener(this);
        checkDeviceBound();
    }

    /**
     * With no session nothing happens; with a session but no bound device id it sends a
     * notification only while connected, then switches to the bind screen through changeView.
     */
    private void checkDeviceBound() {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        if (session == null) {
            return;
        }
        if (CommonUtil.isNullOrEmpty(session.getBluetoothDeviceId())) { // 没有绑定的设备
            if (MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                        1048612, null));
            }
            changeView(DeviceBindNewAct.class);
        }
    }

    /**
     * Runs on every resume: two requests are always sent and two more only while the device state
     * reports a connection.
     */
    private void sendInitialNotifications() {
        sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                mediatorName,
                1048620, true));
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                1048659, true));
        if (MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
            sendNotification(new Notification(
                    "CMD_PROJECT_PUBLIC",
                    mediatorName,
                    1048644, 1));
            sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                    mediatorName,
                    1048630, 1));
        }
    }

    /**
     * The checks run in this order, so a model that passes the i6 test never reaches the F1-or-P
     * test; any other known model uses DFUAct, and when there is no model a toast is shown
     * instead.
     */
    private void openUpdateActivity() {
        if (!CommonUtil.hasNoDeviceModel(this)) {
            Intent intent;
            if (CommonUtil.isI6DeviceModel(this)) {
                intent = new Intent(this, DeviceActivity.class);
            } else if (CommonUtil.isF1OrPModel()) {
                intent = new Intent(this, DeviceActivity038.class);
            } else {
                intent = new Intent(this, DFUAct.class);
            }
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.device_update_tip, Toast.LENGTH_SHORT).show();
        }
    }

    private void showNotificationListenerTip() {
        // The tip's button closes the dialog and opens the system screen that lists
        // notification-listener access.
        showTipDialog(getResources().getString(R.string.please_open_notification), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTipDialog().dismiss();
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                startActivity(intent);
            }
        });

    }

    /**
     * The secure setting holds flattened component names joined by colons, such as
     * pkg/.SvcA:other/.SvcB. A match on package name alone counts, so any listener service of this
     * app makes the result true; entries that cannot be parsed are skipped, and a null or empty
     * setting gives false.
     */
    private boolean isNotificationListenerEnabled() {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        Log.d("NotifyDebug", "isEnabled: " + flat);

        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void checkAuthorization() {
        // Shows GatherUserInfoRight as a dialog fragment under a fixed tag in the support fragment
        // manager.
        new GatherUserInfoRight(this).show(getSupportFragmentManager(), "Privacy Policy of LinkSmart");
    }

    /**
     * Queries contact phone rows whose number equals phoneNumber, passing the number as a
     * selection argument rather than joining it into the selection text. A query that throws is
     * logged and yields an empty string.
     */
    public String getContactNameByPhoneNumber(Context context, String phoneNumber) {
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[]{phoneNumber}, null);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // Closes the cursor whenever the query returned one that is still open.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return "";
    }

    @Override
    public void handNotification(INotification notification) {
        // Only this name is handled, matching listNotificationInterests; types not listed below
        // are ignored.
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            switch (notification.getType()) {
                case 1048658:
                    initManagers();
                    break;
                case 1048599:
                    Log.d("NotifyDebug", "handNotification: success ");
                    // The follow-up request is sent only while the device reports a connection.
                    if (MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
                        sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                                mediatorName,
                                1048618, null));
                    }
                    break;
                case 1048594:
                    // The object is expected to be a BluetoothDeviceModel, and its model name is
                    // also written to preferences.
                    deviceModel = (BluetoothDeviceModel) notification.getObj();
                    PrefsUtil.putString(this, "getMd", deviceModel.getDeviceModel());
                    if (deviceModel != null) {
                        // The firmware check runs only when a network is available, and it answers
                        // through messageHandler, which calls showFirmwareTipIfNeeded.
                        if (HttpRequester.isNetworkAvailable(MelsaviaMyApplication.sharedInstance())) {
                            HttpRequester.getInstance().checkFirmwareAsync(deviceModel, messageHandler);
                        }
                    }
                    // Posting on messageHandler runs this on the main thread 2000 ms later whether
                    // or not the check ran; the second notification goes straight through the
                    // Facede singleton.
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048657, null));
                            Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", " ", 1048581, true));
                        }
                    }, 2000);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Must run before showFirmwareTipIfNeeded can show this popup; initView calls it first.
     */
    public void initPopWindow() {
        updatePopup = new PopupWindow(this);
        View popLayout = LayoutInflater.from(this).inflate(R.layout.popup_tip_ui_view, null);
        TextView textView = popLayout.findViewById(R.id.dialog_title_tail);
        Button ok = popLayout.findViewById(R.id.sure);
        Button dismiss = popLayout.findViewById(R.id.cancel);
        textView.setText(R.string.update_new_version_desc);
        dismiss.setText("NO");
        ok.setText("Yes");

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updatePopup.isShowing()) {
                    updatePopup.dismiss();
                }
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update screen is opened before the popup is dismissed, and the popup is
                // dismissed either way.
                openUpdateActivity();
                if (updatePopup.isShowing()) {
                    updatePopup.dismiss();
                }
            }
        });
        // Sizing the popup to the display makes it cover the whole screen.
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        updatePopup.setBackgroundDrawable(null);
        updatePopup.setWidth(size.x);
        updatePopup.setHeight(size.y);
        updatePopup.setContentView(popLayout);
        updatePopup.setOutsideTouchable(true);
    }

    /**
     * Restores the tab and the fragments before showFragment runs, so fragments the system
     * re-attached are reused instead of being added again under the same tags.
     */
    @Override
    public void initView(View view, Bundle savedInstanceState) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            currentTag = savedInstanceState.getString("key");
            homeFragment = (HomeFragment) fragmentManager.getFragment(savedInstanceState, TAG_HOME);
            deviceFragment = (DeviceHomeFragment) fragmentManager.getFragment(savedInstanceState, TAG_DEVICE_LIST);
            activityFragment = (ActivityFragment) fragmentManager.getFragment(savedInstanceState, TAG_ACTIVITY);
            meFragment = (MeFragment) fragmentManager.getFragment(savedInstanceState, TAG_ME);
        }

        // Order matters: the popup must exist before any firmware message arrives, and bindButtons
        // may switch to the bind screen before any tab is shown.
        initPopWindow();
        bindButtons();
        // A missing or empty saved tag shows home.
        String tag = CommonUtil.isNullOrEmpty(currentTag) ? TAG_HOME : currentTag;
        showFragment(tag);
        initManagers();
        startWeatherService();
        getContactNameByPhoneNumber(this, "10086");
        downloadPrivacyPolicy();
        // The flag defaults to true, so the dialog shows on first launch and on every later one
        // until something stores false.
        if (true == PrefsUtil.getBoolean(this, "FIRST_AUTHORIZATION", true)) {
            authorizationDialog = new AuthorizationDialog(context, R.style.AuthorizationDialog);
            authorizationDialog.show();
        }
        // Ask the user to grant notification access when it is not granted yet
        if (!isNotificationListenerEnabled()) {

            showNotificationListenerTip();

        }
    }

    /**
     * Only notifications with this name reach handNotification.
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onClick(View v) {
        String tag = TAG_HOME;
        switch (v.getId()) {
            case R.id.dayButton:
                tag = TAG_HOME;
                currentTag = tag;
                break;

            case R.id.hisstoryButton:
                tag = TAG_DEVICE_LIST;
                currentTag = tag;
                break;

            case R.id.sleepButton:
                tag = TAG_ACTIVITY;
                currentTag = tag;
                break;

            case R.id.cameraButton:
                tag = TAG_ME;
                currentTag = tag;
                break;
        }
        showFragment(currentTag);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (weatherIntent != null) {
            stopService(weatherIntent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - lastBackPressTime < 2 * 1000) {
                MelsaviaMyApplication.sharedInstance().clearAllActView(this);
                finish();
                MelsaviaMyApplication.sharedInstance().getActivityListInstance().clear();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                showToast(R.string.frame_act_aglin_click_loginout);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        try {
            homeButton.setText(R.string.tv_home);
            historyButton.setText(R.string.tv_device);
            activityButton.setText(R.string.tv_activity);
            meButton.setText(R.string.tv_me);
            sendInitialNotifications();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!CommonUtil.isNullOrEmpty(currentTag)) {
            outState.putString("key", currentTag);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (homeFragment != null && homeFragment.isAdded())
            fragmentManager.putFragment(outState, TAG_HOME, homeFragment);
        if (deviceFragment != null && deviceFragment.isAdded())
            fragmentManager.putFragment(outState, TAG_DEVICE_LIST, deviceFragment);
        if (activityFragment != null && activityFragment.isAdded())
            fragmentManager.putFragment(outState, TAG_ACTIVITY, activityFragment);
        if (meFragment != null && meFragment.isAdded())
            fragmentManager.putFragment(outState, TAG_ME, meFragment);
    }
}
