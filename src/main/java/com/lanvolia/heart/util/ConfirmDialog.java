/*
 * Passes the context and theme straight to LoadingDialog and adds nothing else.
 */
package com.lanvolia.heart.util;

import android.content.Context;

/**
 * LoadingDialog under the name the bind screen uses.
 */
public class ConfirmDialog extends LoadingDialog {

    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
    }
}
