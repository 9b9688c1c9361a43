package com.lanvolia.heart.util;

import android.content.Context;

import com.lanvolia.heart.activefit.R;

/**
 * LoadingDialog under the name the fragments and the GPS screen use.
 */
public class TipDialog extends LoadingDialog {

    public TipDialog(Context context, int theme) {
        super(context, theme);
    }

    public TipDialog(Context context) {
        super(context, R.style.Dialog);
    }
}
