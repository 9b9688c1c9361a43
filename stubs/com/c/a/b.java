package com.c.a;

import android.content.Context;

/** Stand-in for an analytics SDK's page tracker (called by its short names): a = page paused, b = page resumed; records nothing. */
public class b {

    public static void a(Context context) {
    }

    public static void b(Context context) {
    }
}
