/*
 * Builds the "me" screen: a profile header with nickname, avatar and a time-of-day background,
 * plus daily figures (goal percentage, distance, sleep and two counts) taken from a map in a
 * "RES_MY_DATA" notification. On resume, or when the fragment is shown again, refreshUserData
 * sends "CMD_MY_DATA", which registNotifications binds to MyDataCommand, and handNotification
 * routes the reply to handleMyData. For the avatar, the fragment registers itself as the
 * PortraitListener of a PortraitDialog. refreshUserPortrait then starts the album (160) or camera
 * (161) path after permission checks, and onActivityResult chains both into a crop returning 162,
 * whose output file becomes the session's avatar path. The share button writes a PNG of the window
 * and opens the system share chooser.
 */
package com.lanvolia.heart.fragment.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.IWOWNBaseFragment;
import com.lanvolia.heart.activity.common.UserInfoAct;
import com.lanvolia.heart.command.MyDataCommand;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.photo.PhotoUtils;
import com.lanvolia.heart.photo.PortraitDialog;
import com.lanvolia.heart.photo.PortraitListener;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.fragment_me)
public class MeFragment extends IWOWNBaseFragment implements View.OnClickListener, PortraitListener {
    @EWidget(id = R.id.ivHead)
    private CircleImageView avatarView;
    @EWidget(id = R.id.me_btn_share)
    private Button shareButton;
    @EWidget(id = R.id.tvRealName)
    private TextView realNameText;
    @EWidget(id = R.id.tvRight)
    private ImageView rightArrowView;
    @EWidget(id = R.id.tvTargetValue)
    private TextView targetValueText;
    @EWidget(id = R.id.tvDistanceValue)
    private TextView distanceText;
    @EWidget(id = R.id.tvSleepValue)
    private TextView sleepText;
    @EWidget(id = R.id.tvAleadyTargetValue)
    private TextView achievedTargetText;
    @EWidget(id = R.id.tvLianXuValue)
    private TextView continuousText;
    @EWidget(id = R.id.layoutHead)
    private RelativeLayout headLayout;
    /**获取到的图片路径*/
    private Uri cameraImageUri;
    /**
     * Set from cropImageFile each time a crop starts, and reused as the data URI of the media-scan
     * broadcast after the crop finishes.
     */
    private Uri cropImageUri;
    /**
     * Both paths are fixed once per fragment instance, so every photo and crop in that instance's
     * life overwrites the same two files; each path reads the clock separately, so the two
     * timestamps can differ.
     */
    private File cameraImageFile = new File(Environment.getExternalStorageDirectory().getPath()+"/IMG_"+System.currentTimeMillis()+".jpg");
    private File cropImageFile = new File(Environment.getExternalStorageDirectory().getPath()+"/IMG_"+System.currentTimeMillis()+"_crop.jpg");

    /**
     * These two values must match the literal 1024 and 1025 cases in onRequestPermissionsResult.
     */
    private int storageRequestCode = 1024;
    private int cameraRequestCode = 1025;

    /**
     * Permissions the camera path needs; refreshUserPortrait copies any not yet granted into
     * missingPermissions before requesting them.
     */
    private String[]permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA};

    private List<String> missingPermissions = new ArrayList<String>();

    /**
     * Holds the outcome of the last camera permission result and is read right after the loop that
     * sets it.
     */
    private boolean permissionsGranted = false;
    //检查文件是否已经存在，不存在，自动创建。。
    private static long getFileSize(File f) throws IOException {
        // The size is read through available() on a new stream; a missing file is created empty
        // and reported as 0, so the caller's non-zero check also fails when a crop wrote nothing.
        long size = 0;
        if (f.exists()){
            FileInputStream fis = new FileInputStream(f);
            size = fis.available();
        }else{
            f.createNewFile();
        }
        return size;
    }

    /**
     * 设置头像
     *
     * @param bitmap
     */
    private void setAvatarBitmap(Bitmap bitmap) {
        avatarView.setImageBitmap(bitmap);
    }

    /**
     * Each of the five keys read below must be present in the map, because toString() is called on
     * each value before parsing; unparsable values fall back to 0.
     */
    private void handleMyData(INotification iNotification) {
        if (iNotification.getObj() == null)
            return;
        HashMap hashMap = (HashMap) iNotification.getObj();
        if (hashMap == null)
            return;
        // The boolean stored under "target_yingzhi" for the current Bluetooth device id selects
        // the miles branch for distance below.
        boolean yingzhi = PreferenceUtil.getBoolean(getActivity(), MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(),
                "target_yingzhi");
        double totalSteps = CommonUtil.parseDoubleOr(hashMap.get("totalSteps").toString(), 0D);
        int targetSteps = MelsaviaMyApplication.sharedInstance().getSession().getTargetSteps();
        double targetRate;
        // The goal percentage is capped at 100: 6500 of 10000 steps gives 65.0, while 12000 gives
        // 100. A target of 0 takes this branch for any non-negative step count, so the division
        // below never divides by zero.
        if (totalSteps >= targetSteps) {
            targetRate = 100D;
        } else {
            targetRate = ((double) totalSteps / (double) targetSteps) * 100;
        }
        // The cast truncates rather than rounds, so 99.9 is shown as "99%".
        int achieveTargetRate = (int) (targetRate);
        targetValueText.setText(achieveTargetRate + "%");
        double totalDistance = CommonUtil.parseDoubleOr(hashMap.get("totalDistance").toString(), 0D);
        double totalKcal = CommonUtil.parseDoubleOr(hashMap.get("todayKcal").toString(), 0D);
        double sleepTime = CommonUtil.parseDoubleOr(hashMap.get("sleepTime").toString(), 0D);
        int aleadyTarget = CommonUtil.parseIntOr(hashMap.get("doneCount").toString(), 0);
        int lianXu = CommonUtil.parseIntOr(hashMap.get("lianXuCount").toString(), 0);
        if (yingzhi) {
            // The total is divided by 1000 before display in both branches, e.g. 5230 becomes
            // 5.23, which is then converted to miles here or shown as km below.
            double distance = CommonUtil.parseDoubleOr(CommonUtil.kmToMiles(String.valueOf(totalDistance / 1000)), 0D);
            distanceText.setText(CommonUtil.roundToOneDecimal((float) distance, 0.0) + getString(R.string.unit_distance_km));
        } else
            //除英制之外的一律按照km显示；
            distanceText.setText(CommonUtil.roundToOneDecimal(totalDistance / 1000, 0.0) + " " + getString(R.string.distance_km).toLowerCase());
        // Sleep is in minutes, and the int cast binds before / and %: 450.7 becomes 450, shown as
        // 7 hours 30 minutes, while 45 takes the else branch and shows 0 hours 45 minutes.
        if (sleepTime > 60) {
            sleepText.setText((int) sleepTime / 60 + " " + getString(R.string.time_hour_name).toLowerCase() + " " + (int) sleepTime % 60 + " " + getString(R.string.time_minute_name).toLowerCase());
        } else {
            sleepText.setText("0 " + getString(R.string.time_hour_name).toLowerCase() + " " + (int) sleepTime % 60 + " " + getString(R.string.time_minute_name).toLowerCase());
        }
        achievedTargetText.setText(aleadyTarget + "");
        continuousText.setText(lianXu + "");
        // Runs after every data reply, so the default avatar follows any change of sex in the
        // session.
        updateAvatarImage();
    }

    /**
     * Returns true only when external storage is mounted; both photo paths and the album crop
     * check it before touching files.
     */
    public static boolean getTipDialog() {
        boolean isExternalMemEnable = Environment
                .getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED);
        return isExternalMemEnable;
    }
    /**
     * 更新用户头像，没有头像地址时显示默认头像
     */
    private void updateAvatarImage() {
        // Sets a default drawable only when the session has no avatar path: sex "0" gets me_head,
        // any other non-null value gets me_head_girl. A null sex or a stored path leaves the image
        // as set by initView, onStart or the crop result.
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        String sex = session.getSex();
        if (sex == null) {
            return;
        } else if (sex.equals("0")) {
            // 显示男头像
            if (!CommonUtil.isEmpty(session.getUrl())) {
                return;
            }
            avatarView.setImageResource(R.drawable.me_head);
        } else {
            // 显示女头像
            if (!CommonUtil.isEmpty(session.getUrl())) {
                return;
            }
            avatarView.setImageResource(R.drawable.me_head_girl);
        }
    }

    /**
     * 根据时间段切换头部背景
     */
    private void updateBackgroundByTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // The three ranges cover all 24 hours: 7–13 bike, 14–18 basket, 19–23 and 0–6 night, e.g.
        // hour 6 gives the night image. It runs only from initView, so the image does not change
        // while the view stays alive.
        if(hour >= 7 && hour < 14){
            //清晨
            headLayout.setBackgroundResource(R.drawable.img_bike);
        }else if(hour >= 14 && hour <19) {
            //下午
            headLayout.setBackgroundResource(R.drawable.img_basket);
        }else if(hour >= 19 || hour < 7){
            //晚上
            headLayout.setBackgroundResource(R.drawable.img_night);
        }
    }
    /**
     * 刷新昵称并请求运动数据
     */
    private void refreshUserData() {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        if (CommonUtil.isEmpty(session.getNick_name())) {
            realNameText.setText(R.string.please_input_nick_name);
        } else {
            realNameText.setText(session.getNick_name());
        }
        // The reply is expected as "RES_MY_DATA", one of the names listed in
        // listNotificationInterests.
        sendNotification(new Notification("CMD_MY_DATA", mediatorName, getActivity(), null));
    }

    private void shareScreenshot() {
        //截屏
        Bitmap bitmap = null;
        String name = null;
        View view = getActivity().getWindow().getDecorView();
        // The decor view's drawing cache captures the whole window, and each share overwrites the
        // same screenshot.png.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        bitmap = view.getDrawingCache();
        // The finally block sends the share whether or not the write succeeded. When the bitmap is
        // null, name stays null and only text is shared.
        if (bitmap != null) try {
            name = Environment.getExternalStorageDirectory().getPath() + File.separator + "screenshot.png";
            File file = new File(name);
            System.out.println(name);
            FileOutputStream fo = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
            fo.flush();
            fo.close();
        } catch (Exception e) {
        } finally {
            //调用系统分享接口
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if (name == null || name.equals("")) {
                //文字分享
                shareIntent.setType("text/plain");
            } else {
                //图片分享
                File file1 = new File(name);
                if (file1.exists() && file1.isFile()) {
                    shareIntent.setType("image/png");
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                                 "com.lanvolia.heart.activefit.fileprovider", file1));
                    } else {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file1));
                    }
                }
            }
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.my_share));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getResources().getString(R.string.my_sport));
            // The chooser is started with this flag so it opens as a new task.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(shareIntent, getActivity().getResources().getString(R.string.share)));
        }
    }

    @Override
    public void handNotification(INotification iNotification) {
        // Only "RES_MY_DATA" updates the screen; the "RES_PROJECT_PUBLIC" branch reads the type
        // and nothing more.
        if ("RES_MY_DATA".equals(iNotification.getName())) {
            handleMyData(iNotification);
        } else if ("RES_PROJECT_PUBLIC".equals(iNotification.getName())) {
            iNotification.getType();
        }
    }

    @Override
    public void handleException(SoftException e) {

    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // Avatar opens the portrait dialog, the arrow opens UserInfoAct and the share button
        // shares a screenshot, all dispatched by id in onClick.
        avatarView.setOnClickListener(this);
        rightArrowView.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // An avatar saved earlier is loaded once here; onStart repeats this load each time the
        // fragment starts.
        String pic_url = MelsaviaMyApplication.sharedInstance().getSession().getUrl();
        if (!CommonUtil.isEmpty(pic_url)) {
            Bitmap bitmap = PhotoUtils.loadBitmap(pic_url, getActivity());
            if (bitmap != null) {
                setAvatarBitmap(bitmap);
            }
        }
        //根据时间段设置背景
        updateBackgroundByTime();
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_MY_DATA","RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so a cancelled pick, photo or crop leaves the
        // avatar unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 160:
                    try {
                        if (getTipDialog()) {
                            cropImageUri = Uri.fromFile(cropImageFile);
                            // The album result is turned into a file path; on API 24 and up it is
                            // rewrapped as a FileProvider content URI so the crop activity can
                            // read it.
                            String realPathFromUri = PhotoUtils.getRealPathFromUri(getActivity(), data.getData());
                            if (Build.VERSION.SDK_INT>=24){//7.0处理
                                Uri parse = Uri.parse(realPathFromUri);
                                realPathFromUri =  FileProvider.getUriForFile(getActivity(),
                                        "com.lanvolia.heart.activefit.fileprovider", new File(parse.getPath()))+"";
                                Log.e("相册取完照地址",new File(Uri.parse(realPathFromUri).getPath())+"");
                            }

                            // The crop writes to cropImageUri and returns as request 162.
                            PhotoUtils.cropImage(this, Uri.parse(realPathFromUri),
                                    cropImageUri, 1, 1, 480, 480,
                                    162);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 161:
                    // Crops the photo written to cameraImageUri, which refreshUserPortrait or the
                    // 1025 permission result set before the camera started.
                    cropImageUri = Uri.fromFile(cropImageFile);
                    PhotoUtils.cropImage(this, cameraImageUri,
                            cropImageUri, 1, 1, 480, 480,
                            162);
                    Log.e("拍照图片地址",cropImageUri+"");
                    break;
                case 162:
                    Bitmap bitmap = null;
                    // The cropped file is shown at once, but it is stored as the session's avatar
                    // path only when non-empty; the broadcast then asks the media scanner to index
                    // the file.
                    bitmap = PhotoUtils.loadBitmap(cropImageFile.getAbsolutePath(), getActivity());
                    if (bitmap != null)
                        setAvatarBitmap(bitmap);
                    Session session = MelsaviaMyApplication.sharedInstance().getSession();
                    try {
                        if (getFileSize(cropImageFile) != 0) {
                            session.setUrl(cropImageFile.getAbsolutePath());
                            MelsaviaMyApplication.sharedInstance().setSession(session);
                            Log.e("图片大小",getFileSize(cropImageFile)+"");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(cropImageUri);
                    getActivity().sendBroadcast(intent);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivHead:
                // The dialog receives this fragment as its PortraitListener, so the user's choice
                // reaches refreshUserPortrait.
                PortraitDialog ad = new PortraitDialog(getActivity(),R.style.Dialog,this);
                ad.show();
                break;
            case R.id.tvRight:
                changeView(UserInfoAct.class);
                break;
            case R.id.me_btn_share:
                shareScreenshot();
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // onResume does not fire when a fragment is shown again through hide/show, so the data is
        // refreshed here as well.
        if (!hidden) {
            // 刷新数据，获取运动信息。
            refreshUserData();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 1024:
                // Only one permission is requested for code 1024, so checking the first result is
                // enough before opening the album.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    PhotoUtils.openAlbum(this,160);
                }
                break;
            case 1025:
                //只要一个权限没有获取到，就是失败状态；
                for (int i =0;i<grantResults.length;i++){
                    if(grantResults[i] == 0){
                        permissionsGranted = true;
                    }else{
                        permissionsGranted = false;
                        break;
                    }
                }
                if (permissionsGranted){
                    if (getTipDialog()){
                        cameraImageUri = Uri.fromFile(cameraImageFile);
                        if (Build.VERSION.SDK_INT>=24){//适配7.0
                            // This authority is built from the package name, while the share and
                            // album paths use a literal authority; both must resolve to the
                            // declared provider.
                            cameraImageUri = FileProvider.getUriForFile(getActivity(),getActivity().getPackageName()+".fileprovider", cameraImageFile);
                            Log.e("图片地址",cameraImageUri+"");
                        }
                        PhotoUtils.takePicture(this,cameraImageUri,161);
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the nickname and requests new data each time the fragment resumes.
        refreshUserData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the avatar from the stored path, which the crop result updates, whenever the
        // fragment starts.
        String pic_url = MelsaviaMyApplication.sharedInstance().getSession().getUrl();
        if (!CommonUtil.isEmpty(pic_url)) {
            Bitmap bitmap = PhotoUtils.loadBitmap(pic_url, getActivity());
            if (bitmap != null)
                setAvatarBitmap(bitmap);
        }
    }

    /**
     * 刷新用户图像
     * @param requestCode 传递一个requestCode，在onActivityResult中进行判断
     */
    @Override
    public void refreshUserPortrait(int requestCode) {
        // Album (160) needs READ_EXTERNAL_STORAGE and requests it with storageRequestCode; camera
        // (161) requests all missing entries of permissions with cameraRequestCode. In both cases
        // onRequestPermissionsResult resumes the launch once the grant arrives.
        switch (requestCode){
            case 160:
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    // Permission is not granted

                    requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            storageRequestCode);
                }else {
                    PhotoUtils.openAlbum(this,160);
                }
                break;
            case 161:
                // Cleared first so permissions granted since an earlier attempt are not requested
                // again.
                missingPermissions.clear();
                for (int i =0;i<permissions.length;i++){
                    if(ContextCompat.checkSelfPermission(getActivity(), permissions[i]) != PackageManager.PERMISSION_GRANTED){
                        missingPermissions.add(permissions[i]);
                    }
                }
                if (!missingPermissions.isEmpty()){
                    String[] requestPermissions = missingPermissions.toArray(new String[missingPermissions.size()]);
                    requestPermissions(
                             requestPermissions, cameraRequestCode);
                    return;
                }else{
                    if (getTipDialog()){
                        cameraImageUri = Uri.fromFile(cameraImageFile);
                        if (Build.VERSION.SDK_INT>=24){//适配7.0
                            cameraImageUri = FileProvider.getUriForFile(getActivity(),getActivity().getPackageName()+".fileprovider", cameraImageFile);
                        }

                        PhotoUtils.takePicture(this, cameraImageUri,
                                161);
                    }
                }

        }
    }

    @Override
    public void registNotifications() {
        // Binds "CMD_MY_DATA" to MyDataCommand so the request sent by refreshUserData has a
        // handler; removeNotifications undoes this.
        registNotification("CMD_MY_DATA", new MyDataCommand());
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_MY_DATA");
    }
}
