/*
 * Builds a white, rounded card in code. It holds a title and a message, both hidden until set, and
 * below them a right-aligned button row with cancel before confirm. Each click handler reads its
 * listener field at click time, so a listener may be set at any point before the tap. The many
 * setter names all write the same two fields. Cancel stays hidden until a cancel text or a cancel
 * listener is given.
 */
package com.lanvolia.heart.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's message dialog: an optional title, a message and a confirm button, with a cancel
 * button once a cancel text or action is set. Button actions only run the listener (listeners
 * dismiss the dialog themselves); the cancel button dismisses when it has no listener.
 * TipDialog and ConfirmDialog are this dialog under other names.
 */
public class LoadingDialog extends Dialog {

    private final TextView titleView;
    private final TextView messageView;
    private final TextView sureView;
    private final TextView cancelView;
    private View.OnClickListener sureListener;
    private View.OnClickListener cancelListener;

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        // Sizes are written in dp and converted to pixels. At a density of 2, the 16 dp padding
        // becomes 32 px and the 280 dp minimum width becomes 560 px.
        float dp = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * dp);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        root.setMinimumWidth((int) (280 * dp));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(8 * dp);
        root.setBackground(background);

        // Title and message start as GONE, so one that is never set takes no space in the card.
        titleView = text(context, 18);
        titleView.setVisibility(View.GONE);
        messageView = text(context, 15);
        messageView.setPadding(0, pad / 2, 0, pad);
        messageView.setVisibility(View.GONE);
        root.addView(titleView);
        root.addView(messageView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        cancelView = text(context, 16);
        cancelView.setText(android.R.string.cancel);
        cancelView.setPadding(pad, pad / 2, pad, pad / 2);
        cancelView.setVisibility(View.GONE);
        sureView = text(context, 16);
        sureView.setText(android.R.string.ok);
        sureView.setPadding(pad, pad / 2, pad, pad / 2);
        buttons.addView(cancelView);
        buttons.addView(sureView);
        root.addView(buttons);
        setContentView(root);

        // With no confirm listener, the confirm button dismisses the dialog. With one, only the
        // listener runs, and it must call dismiss itself if the dialog should close.
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sureListener != null) {
                    sureListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * setTextSize(float) takes scaled pixels, so these sizes follow the user's font scale.
     */
    private static TextView text(Context context, int sp) {
        TextView view = new TextView(context);
        view.setTextSize(sp);
        view.setTextColor(Color.DKGRAY);
        return view;
    }

    public void setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setMessageText(String message) {
        setMessage(message);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Only the label changes; the confirm button is always visible.
     */
    public void setSureText(String text) {
        sureView.setText(text);
    }

    public void setCancelText(String text) {
        cancelView.setText(text);
        cancelView.setVisibility(View.VISIBLE);
    }

    public void setSureClickListener(View.OnClickListener listener) {
        sureListener = listener;
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        setSureClickListener(listener);
    }

    public void setOnConfirmClickListener(View.OnClickListener listener) {
        setSureClickListener(listener);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        setSureClickListener(listener);
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        // Setting a cancel action also shows the cancel button. If no cancel text was set, the
        // button reads the platform's cancel label.
        cancelListener = listener;
        cancelView.setVisibility(View.VISIBLE);
    }
}
