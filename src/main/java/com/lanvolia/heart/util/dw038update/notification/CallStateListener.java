package com.lanvolia.heart.util.dw038update.notification;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.HashMap;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.model.controlMode.imp.Notification;

/**
 * Incoming calls to the band: when the phone rings, the caller's number is pushed as a call
 * message (1048623, key 1) while the band is connected.
 */
public class CallStateListener extends PhoneStateListener {
    private final Context context;

    public CallStateListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);
        if (state != TelephonyManager.CALL_STATE_RINGING
                || !MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
            return;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("key", 1);
        map.put("data_value", phoneNumber == null ? "" : phoneNumber);
        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048623, map));
    }
}
