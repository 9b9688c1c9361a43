/*
 * Loads a photo whose path comes from the intent extra "key" (or from saved state on re-creation)
 * into a crop view, lets the user rotate it, and on confirm crops it off the main thread, writes
 * it as a JPEG to external storage and broadcasts the saved path before closing. initView reads
 * the path, wires the click listeners and calls initCropImageView, which fixes a square frame and
 * loads the rotated image into saveBitmap through initDataView. confirmClip starts a worker that
 * returns its result through messageHandler as code 1111 for success or 1112/2222 for failure. On
 * 1111, createToBitmap sets saveRoutUrl, which the notification then carries. isNoPhoto, set when
 * the file is missing, blocks rotate and confirm.
 */
package com.lanvolia.heart.activity.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.ui.LoadingDialog;
import com.lanvolia.heart.util.DensityUtil;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.aiven.framework.controller.util.imp.BitmapUtils;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * @类名称：PhotoClipAct
 * @类的功能说明：图片裁剪
 */

@ELayout(Layout = R.layout.activity_photo_clip)
public class PhotoClipAct extends IWOWNBaseAct implements View.OnClickListener {

    @EWidget(id = R.id.view)
    private View view;
    @EWidget(id = R.id.leftImageView)
    private ImageView leftImageView;
    @EWidget(id = R.id.rightImageView)
    private ImageView rightImageView;
    @EWidget(id = R.id.cropImageView)
    private CropImageView cropImageView;
    @EWidget(id = R.id.roteImageView)
    private ImageView roteImageView;

    /**
     * bitmap holds the cropped result that the worker thread hands back, and saveBitmap holds the
     * rotated full image shown in the crop view; confirmClip checks saveBitmap's size before
     * cropping.
     */
    private Bitmap bitmap, saveBitmap;
    private LoadingDialog loadingDialog;
    /**
     * Written to the saved state under "key" so the same image reloads when the activity is
     * recreated.
     */
    private String photoPath = "";

    @EWidget(id = R.id.llBiLi)
    private LinearLayout llBiLi;
    @EWidget(id = R.id.tv_9_16)
    private TextView tv_9_16;
    @EWidget(id = R.id.tv_3_4)
    private TextView tv_3_4;
    @EWidget(id = R.id.tv_4_3)
    private TextView tv_4_3;
    @EWidget(id = R.id.tv_1_1)
    private TextView tv_1_1;
    @EWidget(id = R.id.tv_16_9)
    private TextView tv_16_9;

    /**
     * These three lists are parallel by index: entry i of normalIds and pressIds are the icons for
     * entry i of tvList, and highlightRatio depends on that, so all three must be filled in the
     * same order.
     */
    private ArrayList<TextView> tvList = new ArrayList<TextView>();
    private ArrayList<Integer> normalIds = new ArrayList<Integer>();
    private ArrayList<Integer> pressIds = new ArrayList<Integer>();

    /**
     * Set by createToBitmap to the written file's path and sent as the payload of the success
     * notification.
     */
    private String saveRoutUrl = "";

    // DeviceBindName为绑定设备的设备名替换，其他为修改更新项目公示图标
    private String clipType = "";

    /**
     * Set by initDataView when the file at the path does not exist; onClick then answers rotate
     * and confirm with a toast instead.
     */
    boolean isNoPhoto = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-empty path is stored; without it, the restore in initView reads back null.
        if (!CommonUtil.isNullOrEmpty(photoPath)) {
            outState.putString("key", photoPath);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void handleException(SoftException exception) {
    }

    @Override
    public void handNotification(INotification myNotification) {
    }

    @Override
    public void initView(View v, Bundle savedInstanceState) {

        // Saved state takes priority over the intent so a recreated activity keeps its path.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("key");
        } else {
            Intent intent = getIntent();
            // The starting intent must carry extras, since getExtras returns null when there are
            // none and this line would then throw.
            photoPath = intent.getExtras().getString("key");
        }

        // The view is shown only on API level 19 and above and hidden below it.
        if (Build.VERSION.SDK_INT >= 19) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }

        initCropImageView();

        // 回调（取消裁剪，获取裁剪结果，旋转图片）
        leftImageView.setOnClickListener(this);
        rightImageView.setOnClickListener(this);
        roteImageView.setOnClickListener(this);
        // 设置比例点击事件的监听
        tv_9_16.setOnClickListener(this);
        tv_3_4.setOnClickListener(this);
        tv_1_1.setOnClickListener(this);
        tv_4_3.setOnClickListener(this);
        tv_16_9.setOnClickListener(this);

        tvList.add(tv_9_16);
        tvList.add(tv_3_4);
        tvList.add(tv_1_1);
        tvList.add(tv_4_3);
        tvList.add(tv_16_9);

        // 比例按钮的普通和按下状态图标
        normalIds.add(R.drawable.icon_photo_clip_9_16);
        normalIds.add(R.drawable.icon_photo_clip_3_4);
        normalIds.add(R.drawable.icon_photo_clip_1_1);
        normalIds.add(R.drawable.icon_photo_clip_4_3);
        normalIds.add(R.drawable.icon_photo_clip_16_9);

        pressIds.add(R.drawable.icon_photo_clip_9_16_press);
        pressIds.add(R.drawable.icon_photo_clip_3_4_press);
        pressIds.add(R.drawable.icon_photo_clip_1_1_press);
        pressIds.add(R.drawable.icon_photo_clip_4_3_press);
        pressIds.add(R.drawable.icon_photo_clip_16_9_press);

        // May be null when the extra is absent; the handler compares with
        // "DeviceBindName".equals(clipType), which tolerates null.
        clipType = getIntent().getStringExtra("cliptype");

    }

    /**
     * 高亮比例
     * @param v 选中的比例按钮
     */
    private void highlightRatio(TextView v) {
        // Example: tapping tv_4_3, which is index 3, gives it red text and pressIds.get(3), while
        // the other four get white text and their normal icons.
        for (int i = 0; i < tvList.size(); i++) {
            TextView tv = tvList.get(i);
            if (tv == v) { // 选中
                tv.setTextColor(getResources().getColor(R.color.red_light));
                tv.setCompoundDrawablesWithIntrinsicBounds(0, pressIds.get(i), 0, 0);
            } else {
                tv.setTextColor(getResources().getColor(R.color.white));
                tv.setCompoundDrawablesWithIntrinsicBounds(0, normalIds.get(i), 0, 0);
            }
        }
    }

    /**
     * 初始化裁剪区
     */
    public void initCropImageView() {
        // The frame starts locked at 1:1 and the ratio row is hidden.
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setAspectRatio(1, 1);// 初始化裁剪区比例
        llBiLi.setVisibility(View.GONE);// 设置比例选择不可见
        cropImageView.setGuidelines(2);// 设置裁剪区网格样式

        initDataView(photoPath);
    }

    /**
     * 初始化视图
     */
    public void initDataView(String outUrl) {
        // The screen size serves only as the bounds passed to readBitmap for decoding.
        Display display = ((WindowManager) MelsaviaMyApplication.sharedInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        int cameraRotation = DensityUtil.getPhotoRotation(outUrl);

        Matrix matrix = new Matrix();

        // The angle from getPhotoRotation is applied while copying the decoded image; for example,
        // 90 yields a copy whose width and height are swapped relative to the decoded bitmap.
        matrix.postRotate(cameraRotation); /*按照片方向旋转*/
        // 裁剪区显示图片
        if (!CommonUtil.isNullOrEmpty(outUrl)) {
            try {
                // When the file is missing, the method returns after the toast without touching
                // saveBitmap, so a previously loaded image stays in place.
                if (!new File(outUrl).exists()) {
                    showToast(R.string.no_photo);
                    isNoPhoto = true;
                    return;
                }
                System.gc();
                Bitmap readBitmap = BitmapUtils.readBitmap(outUrl, screenWidth, screenHeight);
                saveBitmap = Bitmap.createBitmap(readBitmap, 0, 0, readBitmap.getWidth(), readBitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError error) {
                if (saveBitmap != null && !saveBitmap.isRecycled()) {
                    saveBitmap.recycle();
                    saveBitmap = null;
                }
                Bitmap readBitmap = BitmapUtils.readBitmap(outUrl, screenWidth, screenHeight);
                saveBitmap = Bitmap.createBitmap(readBitmap, 0, 0, readBitmap.getWidth(), readBitmap.getHeight(), matrix, true);
            }

            // Only a non-null result replaces the image in the crop view.
            if (saveBitmap != null) {
                cropImageView.setImageBitmap(saveBitmap);
            }

        }
    }

    @Override
    public void registNotifications() {
    }

    @Override
    public void removeNotifications() {
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{};
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftImageView:// 退出
                finish();
                break;
            case R.id.rightImageView:// 确定

                // Confirm and rotate share the same guard, so with no photo both only show the
                // toast.
                if (!isNoPhoto) {
                    confirmClip();
                } else {
                    showToast(R.string.no_photo);
                }

                break;
            case R.id.roteImageView:// 旋转

                if (!isNoPhoto) {
                    rotePhoto();
                } else {
                    showToast(R.string.no_photo);
                }

                break;
            case R.id.tv_9_16:// 9:16
                highlightRatio((TextView) v);
                scaleImageView(9, 16);
                break;
            case R.id.tv_3_4:// 3:4
                highlightRatio((TextView) v);
                scaleImageView(3, 4);
                break;

            case R.id.tv_1_1:// 1:1
                highlightRatio((TextView) v);
                scaleImageView(1, 1);
                break;

            case R.id.tv_4_3:// 4:3
                highlightRatio((TextView) v);
                scaleImageView(4, 3);
                break;

            case R.id.tv_16_9:// 16:9
                highlightRatio((TextView) v);
                scaleImageView(16, 9);
                break;
        }
    }

    /**
     * 旋转图片
     */
    public void rotePhoto() {
        roteImageView.setImageResource(R.drawable.icon_photo_clip_rotation_press);
        // The pressed icon shows for 200 ms as tap feedback and is then swapped back on the same
        // looper.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            public void run() {
                roteImageView.setImageResource(R.drawable.icon_photo_clip_rotation);

            }
        }, 200);
        cropImageView.a(90);
    }

    /**
     * 改变裁剪的宽高比
     *
     * @param x 宽的比例
     * @param y 高的比例
     */
    public void scaleImageView(float x, float y) {
        // The float arguments are truncated to int, so 16f and 9f become 16 and 9; the image is
        // then decoded and rotated again from photoPath, which replaces saveBitmap.
        cropImageView.setAspectRatio((int) x, (int) y);
        initDataView(photoPath);
    }

    /**
     * 确定剪切
     */
    public void confirmClip() {
        // Images smaller than 44 px in either dimension are rejected; for example, 40×300 fails
        // while 44×44 passes.
        if (saveBitmap == null) {
            showToast(R.string.no_photo);
            return;
        }
        if (saveBitmap.getWidth() < 44 || saveBitmap.getHeight() < 44) {
            Toast.makeText(this, R.string.not_small_picture, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The dialog is created once and reused, and it is shown only while the activity is
            // not finishing.
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.setMessage(R.string.photo_clip_cliping);
            if (!this.isFinishing()) {
                loadingDialog.show();
            }
            // After a 500 ms delay on the main looper, a new thread performs the crop and posts
            // the bitmap as message 1111, or posts 1112 if getCroppedImage throws.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                bitmap = cropImageView.getCroppedImage();
                            } catch (Exception e) {
                                e.printStackTrace();
                                messageHandler.obtainMessage(1112).sendToTarget();
                            }
                            if (bitmap != null) {
                                Message message = messageHandler.obtainMessage(1111, bitmap);
                                message.sendToTarget();
                                return;
                            }
                        }
                    }).start();
                }

            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
            loadingDialog.dismiss();
            Message message = messageHandler.obtainMessage(2222);
            message.sendToTarget();
        }
    }

    /**
     * Writes to the root of external storage under a random name from 0 to 999999 plus ".jpg" at
     * quality 100; for example, nextInt returning 42 gives "<external root>/42.jpg". Returns true
     * only when saveBitmapToImg reports success, and shows a toast when storage is unmounted or
     * the write throws.
     */
    public boolean createToBitmap(Bitmap b) {
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            int myFileIndex = new Random().nextInt(1000000);
            String imageName = myFileIndex + ".jpg";
            saveRoutUrl = Environment.getExternalStorageDirectory().getPath() + File.separator + imageName;
            boolean isCreated;
            try {
                isCreated = BitmapUtils.saveBitmapToImg(b, saveRoutUrl, 100);
            } catch (Exception e) {
                e.printStackTrace();
                showToast(R.string.photo_clip_clip_failure);
                return false;
            }
            if (isCreated) {
                return true;
            } else {
                return false;
            }
        } else {
            showToast(R.string.photo_clip_not_sd_card_text);
            return false;
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the activity, and all UI updates from the worker's messages run there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1111:// 裁剪完成
                    bitmap = (Bitmap) msg.obj;
                    // When saving fails, createToBitmap has already shown a toast, so this branch
                    // only dismisses the dialog and recycles the cropped bitmap.
                    if (bitmap == null || !createToBitmap(bitmap)) {
                        loadingDialog.dismiss();
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                        return;
                    }
                    loadingDialog.dismiss();
                    showToast(R.string.photo_clip_clip_success);
                    // 通知更新界面
                    if ("DeviceBindName".equals(clipType)) {
                        sendNotification(new Notification(
                                "CMD_PROJECT_PUBLIC",
                                mediatorName,
                                1048639,
                                saveRoutUrl
                        ));
                    } else {
                        sendNotification(new Notification(
                                "CMD_PROJECT_PUBLIC",
                                mediatorName,
                                1048627,
                                saveRoutUrl
                        ));
                    }


                    // The activity closes only after the notification has been sent.
                    finish();
                    break;
                case 1112:// 裁剪失败
                case 2222:
                    // The null check is needed because the dialog may not have been created yet
                    // when this message arrives.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    showToast(R.string.photo_clip_clip_failure);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Bitmaps are recycled here so their pixel memory is freed when the screen closes instead
        // of waiting for collection.
        if (saveBitmap != null && !saveBitmap.isRecycled()) {
            saveBitmap.recycle();
            saveBitmap = null;
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        // Also recycles whatever bitmap the crop view still holds, which may be saveBitmap itself,
        // hence the isRecycled check.
        if (cropImageView.getImageBitmap() != null && !cropImageView.getImageBitmap().isRecycled()) {
            cropImageView.getImageBitmap().recycle();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // The lists are emptied and nulled, so highlightRatio must not run after onDestroy.
        tvList.clear();
        normalIds.clear();
        pressIds.clear();
        tvList = null;
        normalIds = null;
        pressIds = null;

        super.onDestroy();
    }
}
