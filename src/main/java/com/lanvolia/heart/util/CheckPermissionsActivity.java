/*
 * Base screen that checks location, storage and phone-state permissions on every resume until one
 * round is settled. Once all are granted, or once the system reports back for request code 0,
 * needCheck turns false and later resumes skip the check. The flag lives in the instance, so a
 * recreated screen asks again for anything still missing.
 */
package com.lanvolia.heart.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lanvolia.heart.activity.common.IWOWNBaseAct;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen that, when shown, asks once for the runtime permissions the bracelet scan and the
 * profile need and are not yet granted.
 */
public abstract class CheckPermissionsActivity extends IWOWNBaseAct {

    private static final int REQUEST_PERMISSIONS = 0;
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    private boolean needCheck = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (!needCheck) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            needCheck = false;
        } else {
            // Only the missing permissions are requested; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // Set whatever the user chose, so a denial is not asked again on the resume that
            // follows the system dialog.
            needCheck = false;
        }
    }
}
