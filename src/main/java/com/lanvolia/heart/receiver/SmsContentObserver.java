/*
 * Reports new inbox SMS to the band. The constructor records the newest message id as a baseline,
 * so messages already present are never sent. Each change to the provider then reads the newest
 * message again and forwards it only if its id is higher. Reading the inbox needs SMS read
 * permission; without it the query throws, newest returns 0, and nothing is sent.
 */
package com.lanvolia.heart.receiver;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.HashMap;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.model.controlMode.imp.Notification;

/**
 * New SMS to the band: on each change of the SMS provider the newest inbox message, if it is newer
 * than the last one seen, is pushed as "sender:text" (1048593, key 3) while the band is connected.
 */
public class SmsContentObserver extends ContentObserver {
    private static final Uri INBOX = Uri.parse("content://sms/inbox");
    private final Context context;
    private long lastId;

    public SmsContentObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        lastId = newest(null);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Slots 0 and 1 receive the address and body. They stay null when no message is found.
        String[] message = new String[2];
        long id = newest(message);
        // One message can raise several changes, and deletions raise them too. This test drops
        // every change that brings no newer message.
        if (id <= lastId) {
            return;
        }
        // lastId advances even while the band is disconnected, so a message that arrives offline
        // is not sent later on reconnect.
        lastId = id;
        if (!MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
            return;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("key", 3);
        // A null address or body prints as null, e.g. null:Hello.
        map.put("data_value", message[0] + ":" + message[1]);
        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048593, map));
    }

    /** Id of the newest inbox message (0 when none or unreadable); its address and body go to out. */
    private long newest(String[] out) {
        // try-with-resources closes the cursor. Sorting by _id desc puts the newest message in the
        // first row.
        try (Cursor cursor = context.getContentResolver().query(INBOX,
                new String[]{"_id", "address", "body"}, null, null, "_id desc")) {
            if (cursor != null && cursor.moveToFirst()) {
                if (out != null) {
                    out[0] = cursor.getString(1);
                    out[1] = cursor.getString(2);
                }
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
