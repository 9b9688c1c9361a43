/*
 * Lets the user rename the currently bound bracelet and choose a picture for it. initView sets up
 * a rounded 200-pixel image loader, then showDeviceInfo fills the name field from the stored
 * device record and shows the image from the session's path. Tapping the image opens a chooser
 * dialog, and gallery or camera results are passed to PhotoClipAct. The clipped path returns as a
 * "RES_PROJECT_PUBLIC" notification, which sets imagePath. saveDevice then writes the name and
 * path to the device table and the session, saves the session to preferences, and closes the
 * screen.
 */
package com.lanvolia.heart.activity.common;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.dao.BraceletDeviceDao;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.photo.ImageUtil;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.ImageChooserDialog;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.io.File;

import org.aiven.framework.controller.net.bitmap.FinalBitmap;
import org.aiven.framework.controller.net.bitmap.tsz.bitmap.core.BitmapDisplayConfig;
import org.aiven.framework.controller.net.bitmap.tsz.utils.BitmapUtils;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_device_bind_name)
public class DeviceBindNameAct extends IWOWNBaseAct implements View.OnClickListener {
    /**
     * Request codes that onActivityResult uses to tell the gallery result from the camera result;
     * the two only need to differ.
     */
    private static final int TAKE_PICTURE = 0x1234;
    private static final int PICK_PICTURE = 0x1235;
    @EWidget(id = R.id.iv_device) 
    private ImageView deviceImageView;
    @EWidget(id = R.id.etDeviceName)
    private EditText deviceNameEdit;
    @EWidget(id = R.id.tvRight)
    private TextView saveView;
    @EWidget(id = R.id.goBack)
    private ImageView backView;
    @EWidget(id = R.id.title)
    private TextView titleView;
    private ImageChooserDialog photoDialog = null;
    private FinalBitmap bitmapLoader;
    private BitmapDisplayConfig displayConfig = null;

    /**
     * Path of a newly clipped image. It stays empty until a clip notification arrives, and
     * saveDevice treats empty as "keep the existing image".
     */
    String imagePath = "";
    
    private void showDeviceInfo() {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
		// The model is null when no row matches this uid and device id; the name field is then
		// left empty.
		TbV3BraceletDeviceModel model = BraceletDeviceDao.getInstance().findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
	    // A stored path is loaded through the shared rounded config; an empty path falls back to
	    // the default circle drawable.
	    if (!session.getDeviceImagePath().isEmpty()) {
			bitmapLoader.display(deviceImageView, CommonUtil.orDefault(session.getDeviceImagePath(), ""), displayConfig);
	    } else {
	    	deviceImageView.setImageResource(R.drawable.device_big_circle);
	    }
	    deviceNameEdit.setText(model!=null ? model.getBluetoothDeviceName() : "");
    }
    
    /**
     * 处理选择的图片
     *
     * @param data
     */
    private void handlePickedImage(Intent data) {
        ContentResolver cr = MelsaviaMyApplication.sharedInstance().getContentResolver();
        // A cancelled pick gives a null intent or no data URI, and then nothing happens.
        if (data == null || cr == null) {
            return;
        }
        if (data.getData() == null) {
            return;
        }

        // The media store's path, or a copy in the cache when the provider has no path column.
        String path = ImageUtil.getPathFromUri(this, data.getData());
        // Only a resolved path goes to the clip screen. It is started with startActivity, so its
        // result comes back through handNotification and not through onActivityResult.
        if (!CommonUtil.isNullOrEmpty(path)) {
            Intent intent = new Intent(DeviceBindNameAct.this, PhotoClipAct.class);
            intent.putExtra("key", path);
            intent.putExtra("cliptype", "DeviceBindName");
            startActivity(intent);
        }
    }

    /**
     * The dialog is built once and reused. Both option rows route to this activity's onClick, and
     * openGallery and openCamera call this method again just to dismiss it.
     */
    private ImageChooserDialog getPhotoDialog() {
        if (photoDialog == null) {
            photoDialog = new ImageChooserDialog(this, R.layout.ui_ios_dialog);
            Window dialogWindow = photoDialog.getWindow();
            TextView makePhoto = (TextView) dialogWindow.findViewById(R.id.make_photo);
            makePhoto.setOnClickListener(this);
            TextView chosenPhoto = (TextView) dialogWindow.findViewById(R.id.chosen_photo);
            chosenPhoto.setOnClickListener(this);
        }
        return photoDialog;
    }

    private void openGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, PICK_PICTURE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The dialog is dismissed even when launching the picker threw.
        dismissDialog(getPhotoDialog());
    }

    private void openCamera() {
        try {
            Intent intent;

            // 保存路径
            File cameraToLocal = new File(BitmapUtils.getDiskCacheDir(this, "camera").getAbsolutePath() + File.separator);
            if (!cameraToLocal.exists()) {
                cameraToLocal.mkdirs();
            }
            cameraToLocal = new File(cameraToLocal, "DeviceLogo.jpg");
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, android.os.Build.VERSION.SDK_INT >= 24 ? android.support.v4.content.FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraToLocal) : Uri.fromFile(cameraToLocal));
            startActivityForResult(intent, TAKE_PICTURE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        dismissDialog(getPhotoDialog());
    }

    private void saveDevice() {
        // A blank or whitespace-only name blocks the save with a toast.
        if (CommonUtil.isNullOrEmpty(deviceNameEdit.getText().toString().trim())) {
            showToast(R.string.add_device_name);
            return;
        }
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        // The record is rebuilt from the session's device name and id, today's date as yyyy-MM-dd,
        // the uid and "1". Its name is then replaced with the edited text.
        TbV3BraceletDeviceModel model = new TbV3BraceletDeviceModel(
        		session.getBluetoothDeviceName(), session.getBluetoothDeviceId(), "", "", DateUtils.format(System.currentTimeMillis(),"yyyy-MM-dd"),
        		String.valueOf(session.getUid()), String.valueOf(1));
		// Path precedence: the newly clipped imagePath first, else the session's existing path,
		// else no path is set on the model.
		if (!CommonUtil.isNullOrEmpty(imagePath)) {
			model.setPath(imagePath);
		} else if (!CommonUtil.isNullOrEmpty(session.getDeviceImagePath())) {
			model.setPath(session.getDeviceImagePath());
		}
		model.setBluetoothDeviceName(deviceNameEdit.getText().toString().trim());
		// Overwrites the row that matches this uid and device id with the rebuilt model.
		BraceletDeviceDao.getInstance().updateByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId(), model);
		session.setBluetoothDeviceName(deviceNameEdit.getText().toString().trim());
		// 未选择新图片时保留原来的图片路径
		if (!CommonUtil.isNullOrEmpty(imagePath)) {
			session.setDeviceImagePath(imagePath);
		}
		// The updated session is stored in preferences under "PARAM_SESSION" before the screen
		// closes.
		PrefsUtil.putObject(this, "PARAM_SESSION", session);
        finish();
    }

    private void handleImageNotification(INotification notification) {
        // A missing or empty payload is ignored, so the previously chosen imagePath and the
        // displayed image stay as they were.
        if (notification.getObj() == null || CommonUtil.isNullOrEmpty(notification.getObj().toString())) {
            return;
        }
        imagePath = notification.getObj().toString();
        bitmapLoader.display(deviceImageView, CommonUtil.orDefault(imagePath, ""), displayConfig);
    }

    @Override
    public void handNotification(INotification notification) {
        // Only type 1048639 on this channel, the clip-finished event, is acted on; other types
        // fall through.
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            switch (notification.getType()) {
                case 1048639:// 剪切图片完成
                    handleImageNotification(notification);
                    break;
            }
        }
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        titleView.setText(R.string.replace_device_title);
        backView.setOnClickListener(this);
        saveView.setText(R.string.save);
        saveView.setOnClickListener(this);
        saveView.setVisibility(View.VISIBLE);
        deviceImageView.setOnClickListener(this);
        bitmapLoader = FinalBitmap.create(this);
        displayConfig = bitmapLoader.loadDefautConfig();
        // The loaded bitmap is 200x200, and the corner radius is set to the same 200.
        displayConfig.setBitmapHeight(200);
        displayConfig.setBitmapWidth(200);
        displayConfig.setCornerPx(200);
        showDeviceInfo();
        // The Romanian locale gets smaller title and save text sizes.
        if (getResources().getConfiguration().locale.getLanguage().equals("ro")) {
            titleView.setTextSize(12);
            saveView.setTextSize(10);
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not read. The gallery branch depends on data being null when cancelled,
        // and the camera branch on whether the output file exists.
        switch (requestCode) {
            case PICK_PICTURE: // 打开的是系统图库
                handlePickedImage(data);
                break;
            case TAKE_PICTURE:
                showCapturedPhoto();
                break;
            default:
                break;
        }
        // The super call comes after this activity's own handling of the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                finish();
                break;
            case R.id.tvRight:
                saveDevice();
                break;
            case R.id.chosen_photo:
                openGallery();
                break;
            case R.id.make_photo:
                openCamera();
                break;
            case R.id.iv_device:
                // The dialog is not shown while the activity is finishing, so no window is
                // attached to a closing activity.
                if (!isFinishing())
                    getPhotoDialog().show();
                break;
        }
    }

    /**
     * 打开拍下的照片进行裁剪
     */
    private void showCapturedPhoto() {
        String dir = BitmapUtils.getDiskCacheDir(this, "camera").getAbsolutePath() + File.separator + "DeviceLogo.jpg";
        File cameraToLocal = new File(dir);
        // If no file was written at the expected path, the clip step is skipped.
        if (!cameraToLocal.exists()) {
            return;
        }
        Intent intent = new Intent(DeviceBindNameAct.this, PhotoClipAct.class);
        intent.putExtra("key", cameraToLocal.getAbsolutePath());
        intent.putExtra("cliptype", "DeviceBindName");
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the default state is saved, so imagePath is not kept if the activity is recreated.
        super.onSaveInstanceState(outState);
    }
}
