/*
 * Opens the given layout as a full-width dialog anchored to the bottom of the screen, and wires up
 * a close row if the layout has one.
 */
package com.lanvolia.heart.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanvolia.heart.activefit.R;

/**
 * A choice sheet at the bottom of the screen, built from the given layout at once so callers can
 * look up its rows. Its "cancel" row closes it.
 */
public class ImageChooserDialog extends Dialog {

    public ImageChooserDialog(Context context, int layoutResId) {
        super(context, R.style.Dialog);
        // The content is set before the window is sized and searched, so findViewById can already
        // find the cancel row.
        setContentView(layoutResId);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View cancel = window.findViewById(R.id.cancel);
        // Layouts without a view of id cancel are accepted; they simply get no close row.
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
