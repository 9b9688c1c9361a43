package com.lanvolia.heart.util;

import android.content.Context;

import com.lanvolia.heart.model.Session;

/**
 * The session kept under "PARAM_SESSION".
 */
public class SessionHelper {

    public static final String KEY = "PARAM_SESSION";

    /** The stored session, or null when none has been saved yet. */
    public static Session getSession(Context context) {
        Object stored = PrefsUtil.getObject(context, KEY);
        return stored instanceof Session ? (Session) stored : null;
    }

    /** The stored session once the server has given it a user id (above 1000), else null. */
    public static Session getLoginSession(Context context) {
        Session session = getSession(context);
        return session != null && session.getUid() > 1000 ? session : null;
    }
}
