/*
 * A bare Dialog whose only setting is the R.style.Dialog theme passed to the platform constructor.
 */
package com.lanvolia.heart.util;

import android.content.Context;

import com.lanvolia.heart.activefit.R;

/**
 * The GPS screen's dialog; it is created there but has no content or caller that shows it yet.
 */
public class ChangeDialog extends android.app.Dialog {

    public ChangeDialog(Context context) {
        super(context, R.style.Dialog);
    }
}
