/*
 * Builds its layout in code: a white rounded panel holding a progress spinner and a message, shown
 * with the app's Dialog style.
 */
package com.lanvolia.heart.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;

/**
 * A spinner with a message, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    private final TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.Dialog);
        float dp = context.getResources().getDisplayMetrics().density;
        // 16 dp in pixels, used for the panel padding and as the gap between spinner and message.
        int pad = (int) (16 * dp);
        LinearLayout root = new LinearLayout(context);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(8 * dp);
        root.setBackground(background);
        root.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setPadding(pad, 0, 0, 0);
        root.addView(messageView);
        setContentView(root);
        // Touches outside the panel do not dismiss the dialog.
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(int resId) {
        // Takes a string resource id, not literal text.
        messageView.setText(resId);
    }
}
