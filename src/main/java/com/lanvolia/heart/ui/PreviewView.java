/*
 * Manages one camera for a SurfaceView: surface callbacks open it once the surface exists and
 * release it when the surface goes away, and the public methods act on the open camera or do
 * nothing when none is open. switchCamera cycles cameraId through the available cameras by closing
 * and reopening.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Camera preview for the mirror screen. It opens the camera when its surface is ready, shows the
 * preview in portrait and closes the camera in release.
 */
@SuppressWarnings("deprecation")
public class PreviewView extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private int cameraId = 0;

    public PreviewView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    private void openCamera() {
        try {
            camera = Camera.open(cameraId);
            // Shows the preview upright in portrait; setRotation sets the rotation of captured
            // pictures, 90 for camera 0 and 270 for any other.
            camera.setDisplayOrientation(90);
            Camera.Parameters params = camera.getParameters();
            params.setRotation(cameraId == 0 ? 90 : 270);
            camera.setParameters(params);
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (Exception e) {
            // Any failure while opening, such as a camera already in use, is only logged.
            e.printStackTrace();
        }
    }

    public void takePicture(Camera.PictureCallback callback) {
        if (camera != null) camera.takePicture(null, null, callback);
    }

    public void switchCamera() {
        if (Camera.getNumberOfCameras() < 2) return;
        release();
        // Wraps around: with two cameras the id alternates between 0 and 1.
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        openCamera();
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        try {
            if (camera != null) camera.autoFocus(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startPreview() {
        // Needed to resume the preview after takePicture, which stops it.
        if (camera != null) camera.startPreview();
    }

    public void release() {
        if (camera != null) {
            // Setting camera to null makes later calls no-ops and lets surfaceCreated open a
            // camera again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Skips opening when a camera is already held.
        if (camera == null) openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }
}
