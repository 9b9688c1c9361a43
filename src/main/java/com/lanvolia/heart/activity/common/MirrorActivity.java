/*
 * Shows a camera preview that can be triggered from the connected Bluetooth device and saves each
 * shot as a JPEG under Pictures/<app name>. On resume, when connected, it sends CMD_PROJECT_PUBLIC
 * type 1048592 with true, and on destroy the same type with false. A RES_PROJECT_PUBLIC of type
 * 1048613 takes a picture exactly like the capture button. The canCapture flag blocks further
 * shots until onPictureTaken restarts the preview and sets it again. A touch-down starts
 * autofocus, and the back key queues a BLE write of a mode command built with false.
 */
package com.lanvolia.heart.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.ui.PreviewView;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.melsavia.android_melsavia_ble.core.BleManager;
import com.melsavia.android_melsavia_ble.ble.task.TaskQueue;
import com.melsavia.android_melsavia_ble.ble.task.WriteDataTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.aiven.framework.view.BaseActivity;

@ELayout(Layout = R.layout.fragment_camera)
public class MirrorActivity extends BaseActivity implements Camera.PictureCallback, View.OnClickListener {

    @ViewInject(R.id.switch_camera)
    private ImageView switchCameraButton;
    @ViewInject(R.id.btn_capture)
    private ImageView captureButton;
    @ViewInject(R.id.layout)
    private RelativeLayout previewContainer;


    private TextView focusIndicator;

    Context appContext;
    Activity hostActivity;

    /**
     * True while no picture is in progress; cleared when a shot is requested and set again in
     * resetCapture, so taps or device triggers during a capture are ignored.
     */
    private boolean canCapture = true;

    PreviewView previewView;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            // A device trigger goes through the same canCapture guard as the on-screen button.
            if (notification.getType() == 1048613) {
                if (canCapture) {
                    if (previewView != null)
                        previewView.takePicture(this);
                    canCapture = false;
                }
            }
        }
    }

    @Override
    public void handleException(SoftException softException) {

    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_capture:
                if (canCapture) {
                    if (previewView != null)
                        previewView.takePicture(this);
                    canCapture = false;
                }
                break;
            case R.id.switch_camera:
                // Switching cameras does not touch canCapture.
                if (previewView != null)
                    previewView.switchCamera();
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both fields point at this activity; appContext is what onKeyDown passes to the BLE
        // manager and write task.
        appContext = this;
        hostActivity = this;

        setContentView(R.layout.activity_mirror_setting);
        // Injection fills the @ViewInject fields from the layout set just above, so it must follow
        // setContentView; the buttons and previewContainer are null before it.
        ViewUtils.inject(this);
        previewView = new PreviewView(this);
        // -1 is MATCH_PARENT, so the preview fills the container in both directions.
        previewView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        ((RelativeLayout)findViewById(R.id.layout)).addView(previewView);
        // Keeps the screen awake while the preview is showing.
        previewView.setKeepScreenOn(true);

        // 屏幕中央的对焦标记
        focusIndicator = new TextView(this);
        RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        flp.addRule(RelativeLayout.CENTER_IN_PARENT);

        focusIndicator.setLayoutParams(flp);
        focusIndicator.setTextSize(20);
        focusIndicator.setText("+");
        focusIndicator.setGravity(Gravity.CENTER);
        // The marker sits above the preview because it is added to the container after it.
        previewContainer.addView(focusIndicator);

        captureButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);

    }

    /**
     * The marker is shown first and hidden only when autofocus reports success, so after a failed
     * focus it stays visible.
     */
    private void focusCamera() {
        if (focusIndicator != null)
            focusIndicator.setVisibility(View.VISIBLE);
        if (previewView != null) {
            previewView.autoFocus(new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (success && focusIndicator != null) {
                        focusIndicator.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try{
            // Only ACTION_DOWN starts a focus; any exception from it is printed so it does not
            // escape the touch handler.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                focusCamera();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onTouchEvent(event);
    }


    @Override
    protected void onDestroy() {
        // The marker is dropped and the preview released before cameraStop tells the device the
        // camera has closed.
        focusIndicator = null;
        if (previewView != null) {
            previewView.release();
            previewView = null;
        }
        cameraStop();
        super.onDestroy();
    }


    public void cameraStop() {
        try {
            boolean isConntect = MelsaviaMyApplication.sharedInstance().getStateModel()
                    .isConnect();
            // The close notification and toast go out only while the device is connected.
            if (isConntect) {
                sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                        mediatorName, 1048592, false));
                showToast(R.string.camera_close);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean isConntect = MelsaviaMyApplication.sharedInstance().getStateModel()
                .isConnect();
        // Runs on every resume: when connected the device is told the camera is open, and the
        // toast says whether remote control is available.
        int msg = 0;
        if (isConntect) {
            sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                    mediatorName, 1048592, true));
            msg = R.string.bluetooth_control_camera;
        } else {
            msg = R.string.device_not_connect_camera;
        }
        showToast(msg);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // The mode command is queued on the BLE task queue, and the event still goes to super,
            // so back closes the screen as usual.
            byte[] data = BleManager.getInstance(appContext).buildModeCommand(false);
            WriteDataTask correctLocationEvent = new WriteDataTask(appContext, data);
            TaskQueue.getInstance().addTask(correctLocationEvent);
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        String appName = getResources().getString(R.string.app_name);
        // Target folder: a directory named after the app inside the public external Pictures
        // folder.
        File albumDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);
        // If the folder under Pictures named after the app cannot be found or created, nothing is
        // saved; the preview restarts, canCapture resets and the method returns.
        if (!albumDirectory.exists() && !albumDirectory.mkdirs()) {
            resetCapture();
            return;
        }
        // The name is the current time in milliseconds, e.g. a clock value of 123456 gives
        // "123456.jpg".
        String fileName = String.format("%d.jpg", System.currentTimeMillis());
        String path = albumDirectory.getPath() + File.separator + fileName;

        File imageFile = new File(path);
        // Open and write errors are only printed; the flow below still resets the preview and
        // sends the scan broadcast whether or not the file was written.
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
            try {
                fileOutputStream.write(data);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The preview restarts and capture is allowed again before the gallery is told about the
        // file.
        resetCapture();
        broadcastMediaScan(imageFile);
    }

    private void broadcastMediaScan(File file) {
        // ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to index the file so gallery apps
        // can list it.
        Intent mediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScan.setData(Uri.fromFile(file));
        sendBroadcast(mediaScan);
    }

    /**
     * android.hardware.Camera stops the preview after takePicture, so it is restarted here along
     * with the flag that allows the next shot.
     */
    private void resetCapture() {
        if (previewView != null)
            previewView.startPreview();
        canCapture = true;
    }


}
