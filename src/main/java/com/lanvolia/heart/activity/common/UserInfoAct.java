/*
 * Activity that shows the user's profile (nickname, sex, age, height, weight, sleep target,
 * portrait) from the shared session and lets each field be edited. Each row opens an editor
 * activity with its own request code. onActivityResult updates the label, keeps metric height and
 * weight in preferences, notifies a connected device and then writes everything back through
 * saveUserInfo. The portrait flow runs from the dialog to refreshUserPortrait and the permission
 * checks, then to the camera (161) or gallery (160), then to a crop (162) that sets the head image
 * and the session URL. The islb flag changes only how height and weight are displayed.
 */
package com.lanvolia.heart.activity.common;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.heart.command.UserInfoUpdateProxy;
import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.setting.FeedBackAct;
import com.lanvolia.heart.activity.setting.GuideAgeSettingAct;
import com.lanvolia.heart.activity.setting.GuideDoneSettingAct;
import com.lanvolia.heart.activity.setting.GuideHeightSettingAct;
import com.lanvolia.heart.activity.setting.GuideSexSettingAct;
import com.lanvolia.heart.activity.setting.GuideWeightSettingAct;
import com.lanvolia.heart.activity.setting.UserNameAct;
import com.lanvolia.heart.photo.ImageUtil;
import com.lanvolia.heart.photo.PortraitDialog;
import com.lanvolia.heart.photo.PortraitListener;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.ImageChooserDialog;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.melsavia.android_melsavia_ble.core.BleManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 用户基本信息
 */
@ELayout(Layout = R.layout.activity_user_info)
public class UserInfoAct extends IWOWNBaseAct implements View.OnClickListener, PortraitListener {

    @EWidget(id = R.id.title)
    private TextView tvTitle;

    @EWidget(id = R.id.tvRight)
    private TextView tvRight;

    @EWidget(id = R.id.goBack)
    private ImageView goBack;

    @EWidget(id = R.id.ivIcon)
    private RelativeLayout ivIcon;

    @EWidget(id = R.id.ivHead)
    private CircleImageView iv_head;

    @EWidget(id = R.id.ivName)
    private RelativeLayout ivName;

    @EWidget(id = R.id.ivGender)
    private RelativeLayout ivGender;

    @EWidget(id = R.id.ivAge)
    private RelativeLayout ivAge;

    @EWidget(id = R.id.ivHeight)
    private RelativeLayout ivHeight;

    @EWidget(id = R.id.ivWeight)
    private RelativeLayout ivWeight;

    @EWidget(id = R.id.ivSleepTerget)
    private RelativeLayout ivSleepTerget;

    @EWidget(id = R.id.tvNickName)
    private TextView tvNickName;

    @EWidget(id = R.id.tvSexName)
    private TextView tvSexName;

    @EWidget(id = R.id.tvBirthdayName)
    private TextView tvBirthdayName;


    @EWidget(id = R.id.tvHeightName)
    private TextView tvHeightName;

    @EWidget(id = R.id.tvWeightName)
    private TextView tvWeightName;

    @EWidget(id = R.id.tvSleepName)
    private TextView tvSleepName;

    @EWidget(id = R.id.feedback)
    private RelativeLayout feedback;

    @EWidget(id = R.id.authorization)
    private RelativeLayout authorization;

    @EWidget(id = R.id.agree)
    private TextView tvAgree;


    private ImageChooserDialog prefHelper = null;

    private Uri cameraUri;
    private Uri cropUri;
    /**
     * Both file names are fixed when the activity is created, so every camera shot and every crop
     * in one instance write to these same two paths on external storage.
     */
    private File cameraFile = new File(Environment.getExternalStorageDirectory().getPath() + "/IMG_" + System.currentTimeMillis() + ".jpg");
    private File cropFile = new File(Environment.getExternalStorageDirectory().getPath() + "/IMG_" + System.currentTimeMillis() + "_crop.jpg");
    /**
     * These codes match the literal 1024 and 1025 cases in onRequestPermissionsResult, so changing
     * one means changing the other.
     */
    private int storagePermissionRequest = 1024;
    private int cameraPermissionRequest = 1025;
    /**
     * Both permissions are checked before the camera opens, and only the ones not yet granted are
     * requested.
     */
    private String[] requiredPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private List<String> deniedPermissions = new ArrayList<>();
    private boolean permissionsGranted = false;

    private Context context = UserInfoAct.this;


    /**
     * Holds the sleep target in minutes and is shown as hours and minutes: 480 gives 480/60 = 8
     * and 480%60 = 0, so "8H0M".
     */
    int targetSteps = 480;
    boolean islb = false; //是否是英制

    /**
     * "0" stands for man and "1" for woman, as set from the sex editor result; it is written to
     * the session as a string.
     */
    private String sex;

    /**
     * For an existing file, returns the byte count reported by available(). A missing file is
     * created empty and 0 is returned, which the crop handler treats as no image.
     */
    private static long fileSize(File f) throws IOException {
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(f);
            size = fis.available();
        } else {
            f.createNewFile();
        }
        return size;
    }


    /**
     * Fills the labels from the session, and only a positive session sleep target replaces the 480
     * default. Height and weight are copied into preferences in metric, so later saves read
     * current values even when the labels show imperial units.
     */
    private void showGuideOverlay() {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        sex = session.getSex();
        tvNickName.setText(session.getNick_name());
        tvBirthdayName.setText(session.getAge());
        tvSleepName.setText(session.getTargetSleep() / 60 + "H" + session.getTargetSleep() % 60 + "M");
        if (session.getTargetSleep() > 0) {
            targetSteps = session.getTargetSleep();
        }

        // islb must already be loaded by initView. Only the label text is converted; the stored
        // values stay in cm and kg.
        if (islb) {
            tvWeightName.setText(toPounds(session.getWeight()) + "lb");
            tvHeightName.setText(toInches(session.getHeight()) + "in");
        } else {
            tvWeightName.setText(session.getWeight() + "kg");
            tvHeightName.setText(session.getHeight() + "cm");
        }
        PrefsUtil.putString2(this, "tvWeightName", session.getWeight());
        PrefsUtil.putString2(this, "tvHeightName", session.getHeight());

        setSexDisplay(sex);
    }

    private void setHeadBitmap(Bitmap bm) {
        iv_head.setImageBitmap(bm);
    }

    /**
     * Picks the label and default head by sex, "0" for man and any other value for woman. The
     * saved portrait from the session URL replaces the default head when it loads. sex must not be
     * null, because equals is called on it.
     */
    private void setSexDisplay(String sex) {
        int sexRes = sex.equals("0") ? R.string.man : R.string.woman;
        if (sex.equals("0")) {
            tvSexName.setText(getResources().getString(sexRes));
            iv_head.setImageDrawable(getResources().getDrawable(R.drawable.me_head));
        } else {
            tvSexName.setText(getResources().getString(sexRes));
            iv_head.setImageDrawable(getResources().getDrawable(R.drawable.me_head_gril));
        }

        String headPath = MelsaviaMyApplication.sharedInstance().getSession().getUrl();
        if (!CommonUtil.isNullOrEmpty(headPath)) {
            Bitmap bm = ImageUtil.loadBitmap(headPath, this);
            if (null != bm) {
                setHeadBitmap(bm);
            }
        }
    }


    /**
     * Handles RES_UPDATE_USER_INFO, and the map's SUCCESS entry must be a Boolean. On success the
     * session is rebuilt from the labels and the metric preference values, with 170 and 70 passed
     * to orDefault as fallbacks, stored under PARAM_SESSION, and the screen closes. Otherwise the
     * STATUS entry is shown as a toast.
     */
    private void handleUpdateUserInfo(INotification notification) {
        HashMap hashMap = (HashMap) notification.getObj();
        if ((boolean) hashMap.get("SUCCESS")) {

            final Session session = MelsaviaMyApplication.sharedInstance().getSession();
            session.setBirth(tvBirthdayName.getText().toString());
            session.setHeight(CommonUtil.orDefault(PrefsUtil.getString2(this, "tvHeightName", "165"), "170"));
            session.setNick_name(tvNickName.getText().toString().trim());
            session.setSex(sex + "");
            session.setWeight(CommonUtil.orDefault(PrefsUtil.getString2(this, "tvWeightName", "70"), "70"));
            PrefsUtil.putObject(this, "PARAM_SESSION", session);
            MelsaviaMyApplication.sharedInstance().setSession(session);
            UserInfoAct.this.finish();
        } else {
            showToast(hashMap.get("STATUS").toString());
        }
    }


    /**
     * Converts centimetres to inches by way of metres and feet: 170 gives 1.7 * 3.281 * 12 ≈ 66.93
     * before roundToScale is applied with scale 2. A non-numeric string makes parseFloat throw
     * NumberFormatException.
     */
    private String toInches(String haight) {

        return "" + CommonUtil.roundToScale((float) (Float.parseFloat(haight) / 100.0f * 3.281 * 12), 2, 0.0);
    }

    /**
     * Converts kilograms to pounds: 70 * 2.2046226 ≈ 154.32 before roundToScale is applied with
     * scale 2.
     */
    private String toPounds(String weight) {
        return "" + CommonUtil.roundToScale((float) (Float.parseFloat(weight) * 2.2046226), 2, 0.0);
    }

    /**
     * Every profile row is routed to onClick; tvRight is wired separately in initView.
     */
    private void bindClickListeners() {
        goBack.setOnClickListener(this);
        ivIcon.setOnClickListener(this);
        ivName.setOnClickListener(this);
        ivGender.setOnClickListener(this);
        ivAge.setOnClickListener(this);
        ivHeight.setOnClickListener(this);
        ivWeight.setOnClickListener(this);
        feedback.setOnClickListener(this);
        authorization.setOnClickListener(this);
        ivSleepTerget.setOnClickListener(this);

    }

    /**
     * Copies the name, sex, age label, metric height and weight, and sleep target into the shared
     * session. It stores the session as PARAM_SESSION and the target alone as target_stepses.
     */
    private void saveUserInfo() {
        final Session session = MelsaviaMyApplication.sharedInstance().getSession();
        session.setNick_name(tvNickName.getText().toString());
        Log.d("8888", "updateUserInfo: " + sex);
        session.setSex(sex + "");
        session.setAge(tvBirthdayName.getText().toString());

        // These are read from preferences rather than from the labels, so imperial display text
        // never reaches the session.
        session.setHeight(PrefsUtil.getString2(this, "tvHeightName", "165"));
        session.setWeight(PrefsUtil.getString2(this, "tvWeightName", "70"));
        session.setTargetSleep(targetSteps);
        PrefsUtil.putString2(this, "target_stepses", "" + targetSteps);
        PrefsUtil.putObject(this, "PARAM_SESSION", session);
        MelsaviaMyApplication.sharedInstance().setSession(session);
    }


    /**
     * Each editor starts with its own request code, 0 for name through 5 for sleep, and
     * onActivityResult switches on that code. All editors except the name editor receive
     * from=userInfo.
     */
    private void openNameEditor() {
        Intent intent = new Intent(this, UserNameAct.class);
        intent.putExtra("from", tvNickName.getText().toString());
        startActivityForResult(intent, 0);
    }


    private void openSexSetting() {
        Intent intent = new Intent(this, GuideSexSettingAct.class);
        intent.putExtra("from", "userInfo");
        startActivityForResult(intent, 1);
    }

    private void openAgeSetting() {
        Intent intent = new Intent(this, GuideAgeSettingAct.class);
        intent.putExtra("from", "userInfo");
        startActivityForResult(intent, 2);
    }

    private void openHeightSetting() {
        Intent intent = new Intent(this, GuideHeightSettingAct.class);
        intent.putExtra("from", "userInfo");
        startActivityForResult(intent, 3);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; the camera and crop steps are
     * skipped otherwise.
     */
    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    private void openWeightSetting() {
        Intent intent = new Intent(UserInfoAct.this, GuideWeightSettingAct.class);
        intent.putExtra("from", "userInfo");
        startActivityForResult(intent, 4);

    }

    private void openSleepSetting() {
        Intent intent = new Intent(UserInfoAct.this, GuideDoneSettingAct.class);
        intent.putExtra("from", "userInfo");
        startActivityForResult(intent, 5);
    }

    /**
     * Sent after each profile change, but only while the BLE manager reports a connection;
     * otherwise nothing is sent.
     */
    private void sendProjectPublic() {
        if (BleManager.getInstance().isConnected()) {
            Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 256, ""));
        }
    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_UPDATE_USER_INFO".equals(notification.getName())) {
            handleUpdateUserInfo(notification);
        } else if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            notification.getType();
        }
    }

    /**
     * islb is read for the current device ID under target_yingzhi before showGuideOverlay runs,
     * because that call picks the units from it. The save button is hidden, so saving goes through
     * onActivityResult.
     */
    @Override
    public void initView(View view, Bundle savedInstanceState) {
        islb = PreferenceUtil.getBoolean(this, MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), "target_yingzhi");
        tvTitle.setText(com.lanvolia.heart.activefit.R.string.device_set);
        tvRight.setText(R.string.save);
        tvRight.setOnClickListener(this);
        tvRight.setVisibility(View.GONE);
        bindClickListeners();

        showGuideOverlay();
    }


    /**
     * Both names are dispatched in handNotification.
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_UPDATE_USER_INFO", "RES_PROJECT_PUBLIC"};
    }

    /**
     * Applies the result of an editor or of a photo step, then calls saveUserInfo in every case,
     * including cancelled results. The editor cases read extras from data, so on RESULT_OK they
     * expect a non-null Intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    String name = data.getStringExtra("name");
                    tvNickName.setText(name);
                    break;
                case 1:
                    // A gender other than 0 or 1 leaves sex unchanged, but setSexDisplay still
                    // receives that value and shows the woman variant.
                    int gender = data.getIntExtra("gender", 0);
                    if (gender == 1) {
                        sex = "1";
                        tvSexName.setText(getResources().getString(R.string.woman));

                    } else if (gender == 0) {
                        sex = "0";
                        tvSexName.setText(getResources().getString(R.string.man));

                    }
                    setSexDisplay(gender + "");
                    sendProjectPublic();
                    break;
                case 2:
                    String age = data.getStringExtra("age");
                    // Only the firstDigits part of the editor's text is shown.
                    tvBirthdayName.setText(CommonUtil.firstDigits(age));
                    sendProjectPublic();
                    break;
                case 3:
                    String hight = data.getStringExtra("hight");
                    if (islb) {
                        tvHeightName.setText(toInches(CommonUtil.firstDigits(hight)) + "in");
                    } else {
                        tvHeightName.setText(CommonUtil.firstDigits(hight) + "cm");
                    }

                    // The metric value is stored whatever the display units are, and saveUserInfo
                    // reads it from here.
                    PrefsUtil.putString2(this, "tvHeightName", CommonUtil.firstDigits(hight));
                    sendProjectPublic();
                    break;
                case 4:
                    String weight = data.getStringExtra("weight");
                    if (islb) {
                        tvWeightName.setText(toPounds(CommonUtil.firstDigits(weight)) + "lb");
                    } else {
                        tvWeightName.setText(CommonUtil.firstDigits(weight) + "kg");
                    }

                    PrefsUtil.putString2(UserInfoAct.this, "tvWeightName", CommonUtil.firstDigits(weight));
                    sendProjectPublic();
                    break;
                case 5:
                    targetSteps = data.getIntExtra("sleep", 0);
                    tvSleepName.setText(targetSteps / 60 + "H" + targetSteps % 60 + "M");
                    sendProjectPublic();
                    break;
                // Gallery pick: the content URI is resolved to a file path, wrapped in a
                // FileProvider URI on Android N and newer, and sent to a square 480x480 crop that
                // returns with code 162. Any exception is printed and the crop does not start.
                case 160:   //选择图片解码
                    try {
                        if (hasSdcard()) {
                            cropUri = Uri.fromFile(cropFile);
                            String decodeFilePath = ImageUtil.getPathFromUri(this, data.getData());
                            Uri uri = Uri.parse(decodeFilePath);
                            Uri inputUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, "com.lanvolia.heart.activefit" + ".fileprovider", new File(uri.getPath())) : uri;
                            ImageUtil.cropImage(this, inputUri, cropUri,
                                    1, 1, 480, 480, 162);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Camera shot: the image written to cameraUri is cropped into cropFile with the
                // same square settings.
                case 161:
                    cropUri = Uri.fromFile(cropFile);
                    ImageUtil.cropImage(this, cameraUri, cropUri,
                            1, 1, 480, 480, 162);
                    break;
                // Crop finished: the bitmap is shown if it loads. The path is stored in the
                // session only when fileSize reports a non-empty file, and fileSize creates the
                // file if it is missing.
                case 162:
                    Bitmap bm = ImageUtil.loadBitmap(cropFile.getAbsolutePath(), UserInfoAct.this);
                    if (null != bm) {
                        setHeadBitmap(bm);
                    }
                    Session session = MelsaviaMyApplication.sharedInstance().getSession();
                    try {
                        Log.e("图片大小 UserInfo", "" + fileSize(cropFile));
                        if (fileSize(cropFile) != 0) {
                            session.setUrl(cropFile.getAbsolutePath());
                            MelsaviaMyApplication.sharedInstance().setSession(session);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Asks the media scanner to index the cropped image through cropUri, which
                    // case 160 or 161 set.
                    Intent intent2 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent2.setData(cropUri);
                    sendBroadcast(intent2);
                    break;

                default:
                    break;
            }
        }
        saveUserInfo();
    }
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.feedback:
                intent = new Intent(this, FeedBackAct.class);
                startActivity(intent);
                break;
            case R.id.authorization:
                intent = new Intent(this, AuthorizationActivity.class);
                startActivity(intent);
                break;
            case R.id.ivGender:
                openSexSetting();
                break;
            case R.id.ivHeight:
                openHeightSetting();
                break;
            case R.id.ivAge:
                openAgeSetting();
                break;
            case R.id.ivName:
                openNameEditor();

                break;
            case R.id.ivIcon:
                // This activity is passed as the dialog's listener, so the chosen source comes
                // back through refreshUserPortrait.
                Dialog dialog = new PortraitDialog(this, R.style.Dialog, this);
                dialog.show();
                break;
            case R.id.ivWeight:
                openWeightSetting();
                break;
            case R.id.ivSleepTerget:
                openSleepSetting();
                break;
            // There is no break here, so saving falls through to the goBack case and the screen
            // closes afterwards.
            case R.id.tvRight:
                saveUserInfo();
            case R.id.goBack:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Continues the photo flow after the prompts raised by refreshUserPortrait. 1024 opens the
     * gallery when the first result is granted, and 1025 opens the camera only when every result
     * is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1024:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImageUtil.openGallery(this, 160);
                }
                break;
            case 1025:
                // every requested permission has to be granted
                permissionsGranted = grantResults.length > 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                    }
                }
                if (permissionsGranted && hasSdcard()) {
                    cameraUri = Uri.fromFile(cameraFile);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
                    }
                    ImageUtil.openCamera(this, cameraUri, 161);
                }
            default:
                break;
        }
    }

    /**
     * Re-reads the AUTHORIZATION preference, default false, each time the screen resumes, so the
     * label matches it after returning from other screens.
     */
    @Override
    protected void onResume() {
        if (tvAgree != null) {
            boolean isOK = PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(), "AUTHORIZATION", false);
            tvAgree.setText(getString(isOK ? R.string.agreeAuthorization : R.string.disagreeAuthorization));
        }
        super.onResume();
    }

    /**
     * Called with 161 for the camera or 160 for the gallery. If permissions are missing they are
     * requested and the method returns, leaving onRequestPermissionsResult to open the source;
     * otherwise the source opens at once.
     */
    @Override
    public void refreshUserPortrait(int takePath) {
        switch (takePath) {
            case 161:
                // 如果没打开摄像头权限，请求权限
                deniedPermissions.clear();
                for (int i = 0; i < requiredPermissions.length; i++) {
                    if (ContextCompat.checkSelfPermission(this, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(requiredPermissions[i]);
                    }
                }
                if (!deniedPermissions.isEmpty()) {
                    ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), cameraPermissionRequest);
                    return;
                }
                if (hasSdcard()) {
                    cameraUri = Uri.fromFile(cameraFile);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
                    }
                    ImageUtil.openCamera(this, cameraUri, 161);
                }
                break;
            case 160:
                // 如果没打开存储权限，请求权限
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storagePermissionRequest);
                    return;
                }
                ImageUtil.openGallery(this, 160);
                break;
            default:
                break;
        }
    }


    /**
     * Binds CMD_UPDATE_USER_INFO to UserInfoUpdateProxy for this screen, and removeNotifications
     * removes that binding.
     */
    @Override
    public void registNotifications() {
        registNotification("CMD_UPDATE_USER_INFO", new UserInfoUpdateProxy());
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_UPDATE_USER_INFO");
    }

}
