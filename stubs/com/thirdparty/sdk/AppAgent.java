package com.thirdparty.sdk;

import android.content.Context;

/** Stand-in for an analytics SDK's entry point: init records nothing. */
public class AppAgent {

    public static void init(Context context) {
    }
}
