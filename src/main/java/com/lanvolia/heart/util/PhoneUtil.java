/*
 * Singleton wrapping two phone operations: ending a call through TelecomManager, and reading the
 * phone id from DevicesUtils.
 */
package com.lanvolia.heart.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;

import org.aiven.framework.controller.util.imp.DevicesUtils;

/**
 * Phone-side actions the bracelet asks for, and the phone's id for uploads.
 */
public class PhoneUtil {

    private static PhoneUtil instance;

    public static synchronized PhoneUtil getInstance() {
        if (instance == null) {
            instance = new PhoneUtil();
        }
        return instance;
    }

    /** Hangs up the ringing or current call (needs ANSWER_PHONE_CALLS). */
    @SuppressLint("MissingPermission")
    public void endCall(Context context) {
        // TelecomManager.endCall exists only from Android 9 (API 28); on older systems this method
        // does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecom != null) {
                telecom.endCall();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public String getDeviceId(Context context) {
        return DevicesUtils.getIMEI(context);
    }
}
