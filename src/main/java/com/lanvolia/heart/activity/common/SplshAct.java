/*
 * Runs the launch screen: onCreate sends an update-check command, asks for eight runtime
 * permissions, sends a database-check command, syncs the user record and fetches a privacy page on
 * a worker thread. Commands go out through sendNotification, and replies come back through
 * handNotification, which acts only on the update reply. An update offer opens a dialog whose
 * dismissal calls navigateToNext, and handleException also calls it. Permission answers arrive in
 * onRequestPermissionsResult, which either starts the services and schedules navigation or shows a
 * dialog pointing to the settings screen. onRestart repeats the same permission check when the
 * user returns.
 */
package com.lanvolia.heart.activity.common;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.setting.GuideSexSettingAct;
import com.lanvolia.heart.authorization.CustomDialog;
import com.lanvolia.heart.command.CheckDatabaseCommand;
import com.lanvolia.heart.command.CheckUpdateCommand;
import com.lanvolia.heart.service.DownService;
import com.lanvolia.heart.service.MyNotificationListenerService;
import com.lanvolia.heart.util.AppInfo;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.LoadingDialog;
import com.lanvolia.heart.util.PageTracker;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.SessionHelper;
import com.lanvolia.heart.util.SyncManager2;
import com.lanvolia.heart.util.UrlFileDownloader;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.dw038update.MainService;
import com.thirdparty.sdk.AppAgent;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aiven.framework.controller.database.sqlite.DbModel;
import org.aiven.framework.controller.util.imp.log.LogConfig;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * Launch screen. It asks the backend for a newer app version and for the runtime permissions, and
 * once all of them are granted it starts the background services. After a 2 second delay it opens
 * either the main frame or the guide setup, depending on a saved flag.
 */
@ELayout(Layout = R.layout.activity_splash)
public class SplshAct extends IWOWNBaseAct {

    /**
     * Rebuilt on each showPermissionDialog call. onRequestPermissionsResult dismisses it when a
     * later answer grants everything, so it stays null until the first denial.
     */
    private CustomDialog permissionDialog = null;

    /**
     * Created lazily on the first update offer and then reused. navigateToNext reads isShowing on
     * it, so no screen change happens while it is on screen.
     */
    private LoadingDialog updateDialog;


    /**
     * Shows the update prompt. Confirming dismisses it and starts DownService. Any dismissal,
     * confirmed or not, leads to navigateToNext, so the app moves on whether or not the download
     * starts.
     */
    private void showGuideOverlay() {
        if (updateDialog == null) {
            updateDialog = new LoadingDialog(this, R.style.Dialog);
        }
        updateDialog.setMessage(getResources().getString(R.string.update_new_version_desc));
        updateDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
                updateDialog.dismiss();
                startDownService();
            }
        });
        updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                navigateToNext();
            }
        });
        // Skipped once the activity is finishing, so no dialog window is attached to an activity
        // that is going away.
        if (!isFinishing()) {
            updateDialog.show();
        }
    }


    /**
     * Reads the map posted back by the update command. When SUCCESS is false the check failed and
     * the splash moves on. When SUCCESS and STATUS are both true a newer version exists, and the
     * prompt is shown; its dismissal then moves on. Both values are unboxed, so the command must
     * put each key as a Boolean.
     */
    private void handleUpdateResponse(INotification notification) {
        // 处理Update的结果
        HashMap<String, Object> map = (HashMap<String, Object>) notification.getObj();

        boolean success = (Boolean) map.get("SUCCESS");
        if (success) {
            boolean status = (Boolean) map.get("STATUS");
            if (status) {
                showGuideOverlay();
            }
        } else {
            navigateToNext();
        }
    }

    /**
     * Looks for a launcher favorites row whose title equals the trimmed name. The launcher's
     * provider authority is first found by its permission name and then queried. Any exception is
     * logged and yields false, and the cursor is closed in finally whether or not the query
     * succeeded.
     */
    private static boolean hasShortcut(Context cx, String name) {
        String authority = "com.android.launcher.permission.READ_SETTINGS";
        boolean result = false;
        Cursor c = null;
        ContentResolver cr = cx.getContentResolver();
        String AUTHORITY = findProviderAuthority(cx, authority);
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/favorites?notify=true");
        try {
            c = cr.query(CONTENT_URI, new String[]{"title",
                    "iconResource"}, "title=?", new String[]{name.trim()}, null);

            // Any matching row counts; the row's columns are not read.
            if (c != null && c.getCount() > 0) {
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    /**
     * 检查权限.
     *
     * @param permissions 要检测的权限
     * @return 已申请权限返回true, 未申请返回false.
     */
    private boolean checkPermissions(String[] permissions) {
        // Stops at the first permission that is not granted. An empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the content providers of every installed package and returns the authority of the
     * first provider whose read or write permission equals the given name. It returns null when
     * the input is null or no provider matches. GET_PROVIDERS is needed because without it
     * p.providers is not filled in.
     */
    private static String findProviderAuthority(Context cx,
                                                String authoritynew) {
        if (authoritynew == null) {
            return null;
        }
        PackageManager packageManager = cx.getPackageManager();
        List<PackageInfo> l = packageManager
                .getInstalledPackages(PackageManager.GET_PROVIDERS);
        String ret = null;
        if (l != null) {
            for (PackageInfo p : l) {
                if (p.providers == null)
                    continue;
                for (ProviderInfo provider : p.providers) {
                    if (authoritynew.equals(provider.readPermission)
                            || authoritynew.equals(provider.writePermission)) {
                        ret = provider.authority;
                        break;
                    }
                }
                // The inner break only leaves the provider loop. This check ends the package loop
                // as well, so the first match wins.
                if (ret != null)
                    break;
            }
        }
        return ret;
    }

    /**
     * handNotification acts only on the update reply. The database reply is subscribed to but not
     * handled there.
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "RES_CHECK_UPDATE",
                "RES_CHECK_DATABASE"
        };
    }

    /**
     * 显示权限申请的dialog.
     */
    private void showPermissionDialog() {
        // Each call builds a fresh dialog. Confirming opens the system list of applications so the
        // user can grant permissions there, and cancelling closes the splash.
        permissionDialog = null;
        permissionDialog = new CustomDialog.Builder(this)
                .setThemeStyle(R.style.Dialog)
                .setContentLayout(R.layout.commondialog)
                .setHeight(R.dimen.common_dialog_height)
                .setWidth(R.dimen.common_dialog_width)
                .setViewText(R.id.tv_tipMessageMain, getString(R.string.string_help_text))
                .setViewClickListener(R.id.rlay_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the user comes back from this screen, onRestart runs and checks the
                        // permissions again.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                        startActivity(intent);
                        permissionDialog.dismiss();
                    }
                })
                .setViewClickListener(R.id.rlay_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        permissionDialog.dismiss();
                        finish();
                    }
                })
                .build();
        permissionDialog.show();
    }

    private void checkDatabase() {
        // Handled by CheckDatabaseCommand, which registNotifications registers under this name.
        sendNotification(new Notification("CMD_CHECK_DATABASE", mediatorName, ""));
    }

    /**
     * Waits 2000 ms, then opens the guide setup, with the intro pager on top, unless
     * "PARAM_GUIDE_SETTING_DONE" is stored as true, and finishes the splash. It does nothing while
     * the update prompt shows (its dismissal calls this again) or once the splash is finishing, so
     * the permission grant, the update reply and a failure open the next screen only once.
     * new Handler() binds to the calling thread's looper, so this must be called from a thread
     * that has one.
     */
    private void navigateToNext() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || (updateDialog != null && updateDialog.isShowing()))
                    return;
                Class<?> activity;
                boolean setting = PrefsUtil.getBoolean2(SplshAct.this, "PARAM_GUIDE_SETTING_DONE", false);
                if (setting) {
                    activity = NewFrameAct.class;
                } else {
                    changeView(GuideSexSettingAct.class);
                    activity = GuideAct.class;
                }
                changeView(activity);
                finish();
            }
        }, 2000);
    }

    /**
     * Marks this activity's own permission request in onRequestPermissionsResult. Answers with any
     * other code are ignored there.
     */
    private int permissionRequestCode = 1009;
    /**
     * Set to this activity in onCreate. syncUserData uses it for preference reads and for the
     * upload call.
     */
    private Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it is already set while the base class runs its own
        // onCreate.
        fullScreen = true;

        super.onCreate(savedInstanceState);

        appContext = this;

        // When the splash is not the root of its task, for example when it is launched into a task
        // that is already running, it closes at once and none of the start-up work below runs.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // Turns off the framework's debug logging and log recording for this run.
        LogConfig.Debug = false;
        LogConfig.recodeAble = false;

        AppAgent.init(this);
        // The answer arrives later as RES_CHECK_UPDATE in handNotification.
        sendNotification(new Notification("CMD_CHECK_UPDATE", mediatorName, ""));

        // Prints whether the system ANR trace file exists, and its size, to standard output.
        File anr = new File("/data/anr/traces.txt");
        System.out.print("devtrace" + "onCreate: " + anr.exists() + " " + anr.length() + "\n");

        // From Android 6.0 permissions are granted at run time, so the full set is checked before
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 申请权限, 已申请过的不在处理.
            String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.CAMERA, Manifest.permission.READ_CALL_LOG};
            // When all eight are already granted, the services start, navigation is scheduled and
            // onCreate returns. That skips the permission request and also the database check,
            // user sync, privacy download and page-log code below.
            if (checkPermissions(permissions)) {
                Intent intent = new Intent(this, MainService.class);
                // This test covers six of the eight permissions already checked by
                // checkPermissions, so it holds whenever the outer test does.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {

                    getNotificationContent();
                    navigateToNext();
                    return;
                }
            }
        } else {
            // Below Android 6.0 permissions are granted at install time. Unlike the branch above,
            // this one does not return, so the request, database check, sync and download below
            // still run.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                getNotificationContent();
                navigateToNext();
            }
        }
        // Reached on Android 6.0 and later when some permission is missing, and on every start
        // below 6.0. Below 6.0 ActivityCompat answers at once with the current grant states, so
        // onRequestPermissionsResult can schedule a second navigateToNext. Whichever runs first
        // finishes the activity, and the other then returns without opening a screen.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.CAMERA, Manifest.permission.READ_CALL_LOG},
                permissionRequestCode); //后续处理都是在onRequestPermissionsResult回调中进行的，与fragment无关

        checkDatabase();

        syncUserData();

        //下载隐私政策版
        downloadPrivacyPolicy();

        Log.d("pagelog", "\u65e5\u671f\u662f " + PageTracker.date);
        // init runs before isEnabled and the dao are used.
        PageTracker.init();
        if (PageTracker.isEnabled()) {
            List<DbModel> dbModels = PageTracker.dao.findAll();
            for (DbModel dbModel : dbModels) {
                Map<String, Object> dataMap = dbModel.getDataMap();
                String str = "recordId is " + dataMap.get("recordId") + "\t";
                str += "pageName is " + dataMap.get("pageName") + "\t";
                str += "pageId is " + dataMap.get("pageId") + "\t";
                str += "startTime is " + dataMap.get("startTime") + "\t";
                str += "endTime is " + dataMap.get("endTime") + "\t";
                str += "duration is " + dataMap.get("duration") + "\t";
                str += "date is " + dataMap.get("date") + "\t";
                str += "isUploaded is " + dataMap.get("isUploaded") + "\t";
            }
        }


    }

    /**
     * Does nothing unless the AUTHORIZATION preference is true. A uid above 1000 is treated as an
     * assigned account: the sync manager checks it, and the activity statistics are uploaded when
     * a record is stored under the key for the date offset by one day from today. A uid of 1000 or
     * less makes the manager fetch one instead.
     */
    private void syncUserData() {
        boolean boolAuthorizition = PrefsUtil.getBoolean2(this, "AUTHORIZATION", false);
        if (!boolAuthorizition)
            return;

        long uid = MelsaviaMyApplication.sharedInstance().getSession().getUid();
        if (uid > 1000) {
            SyncManager2.getInstance().checkUid();
            // Date parsing or the upload may throw. Failures are only logged, so start-up carries
            // on.
            try {
                String lastNotUploadDate = DateUtils.offsetDate(String.valueOf(DateUtils.getCurrentDate()), 1);
                String finishRecord = PrefsUtil.getString2(appContext, lastNotUploadDate, "");
                if (!CommonUtil.isEmpty(finishRecord)) {
                    SyncManager2.getInstance().uploadStatAct(appContext, "finishUploadUserAct");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            SyncManager2.getInstance().fetchUid();
        }
    }

    /**
     * Runs on a new thread, because Android forbids network calls on the main thread. It acts only
     * when a session exists: it clears ENTRANCE_AUTHORIZATION and saves the page into the app's
     * directory on external storage. The chosen file name serves as both the URL's last path part
     * and the local file name, so language da fetches da.html and writes da.html.
     */
    private void downloadPrivacyPolicy() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (SessionHelper.getSession(MelsaviaMyApplication.sharedInstance()) != null) {
                    PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(), "ENTRANCE_AUTHORIZATION", false);
                    String local = AppInfo.getLanguage();
                    String targetFile;
                    String htmlTargetFileName;
                    // 德语版 de.html, 丹麦语版 da.html, 其余 index.html
                    if ("de".equals(local)) {
                        htmlTargetFileName = local + ".html";
                        targetFile = "/sdcard/Android/data/com.lanvolia.heart/" + htmlTargetFileName;
                    } else if ("da".equals(local)) {
                        htmlTargetFileName = local + ".html";
                        targetFile = "/sdcard/Android/data/com.lanvolia.heart/" + htmlTargetFileName;
                        Log.d("devlog", "splash\t3");
                    } else {
                        htmlTargetFileName = "index.html";
                        targetFile = "/sdcard/Android/data/com.lanvolia.heart/" + htmlTargetFileName;
                    }
                    // Failures are logged and the thread ends. The splash neither waits for the
                    // result nor checks it.
                    try {
                        UrlFileDownloader.downloadToFile("https://privacy.example/privacy/app/" + htmlTargetFileName, targetFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("devlog", "splash\t" + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * 授权成功后, 启动app.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        if (requestCode == permissionRequestCode) {
            // granted starts as true, so an empty grantResults array, as when the request is
            // interrupted, counts as granted, and the six direct checks below then decide.
            boolean granted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            // On success the services start, navigation is scheduled, and a permission dialog left
            // from an earlier denial is closed. On any denial the settings dialog appears, and the
            // splash waits there until the user returns through onRestart or cancels.
            if (granted && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)) {
                getNotificationContent();
                navigateToNext();
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }
            } else {
                showPermissionDialog();
            }
            return;
        }
    }

    /**
     * Scans at most 100 services reported by ActivityManager for an exact class-name match, and
     * returns false for an empty list. Since Android 8.0 getRunningServices reports only the
     * caller's own services.
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(100);
        if (serviceList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Starts MainService and then MyNotificationListenerService. From Android 8.0 each goes
     * through startForegroundService, so each service must call startForeground shortly after it
     * starts. If the first start throws, the exception is logged and the second start is skipped.
     */
    public void getNotificationContent() {
        System.out.println("devtrace MyNotificationListenerService is running: false\n");
        try {
            Intent mainIntent = new Intent(this, MainService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(mainIntent);
            } else {
                startService(mainIntent);
            }
            Intent intent = new Intent(this, MyNotificationListenerService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Runs when the user comes back, for example from the settings screen opened by the
        // permission dialog. It repeats onCreate's permission logic without the other start-up
        // work: with every permission granted it starts the services and navigates, and otherwise
        // it asks again.
        super.onRestart();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 申请权限, 已申请过的不在处理.
            String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.CAMERA, Manifest.permission.READ_CALL_LOG};
            if (checkPermissions(permissions)) {
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)) {
                    getNotificationContent();
                    navigateToNext();
                    return;
                }
            }
        } else {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)) {

                getNotificationContent();
                navigateToNext();
            }
        }

        // Below Android 6.0 this runs even after the branch above has navigated, and its at-once
        // answer is handled the same way as in onCreate.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.CAMERA, Manifest.permission.READ_CALL_LOG},
                permissionRequestCode); //后续处理都是在onRequestPermissionsResult回调中进行的，与fragment无关
    }

    @Override
    public void handNotification(INotification notification) {

        if ("RES_CHECK_UPDATE".equals(notification.getName())) {
            // 处理Update的结果
            handleUpdateResponse(notification);
        }
    }

    @Override
    public void handleException(SoftException exception) {
        // A framework error from either command still moves the app on to the next screen after
        // the delay.
        navigateToNext();
    }

    @Override
    public void initView(View view, Bundle bundle) {

    }

    @Override
    public void registNotifications() {
        // The names here must match those in removeNotifications and the ones sent in onCreate
        // and by checkDatabase.
        registNotification("CMD_CHECK_UPDATE", new CheckUpdateCommand());
        registNotification("CMD_CHECK_DATABASE", new CheckDatabaseCommand());
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_CHECK_UPDATE");
        removeNotification("CMD_CHECK_DATABASE");
    }

    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    public static int REPEAT_CHECK_UPDATE = 6 * 60 * 60 * 1000;

    /**
     * Launches the download service for the new version. From Android 8.0 it is started as a
     * foreground service.
     */
    @Deprecated
    private void startDownService() {

        Intent intent = new Intent(this, DownService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Broadcasts the launcher's install-shortcut intent for a home-screen icon that opens this
     * splash. It returns early when hasShortcut already finds a favorite titled with the app name,
     * and the duplicate extra asks the launcher not to add a second copy.
     */
    public static void createShortCut(Context context) {
        String appName = context.getString(R.string.app_name);
        if (hasShortcut(context, appName)) {
            return;
        }

        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context,
                R.drawable.ic_launcher);

        shortcutIntent.putExtra("duplicate", false);
        Intent intent = new Intent(context, SplshAct.class);

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        context.sendBroadcast(shortcutIntent);

    }

}
