/*
 * Shows a dialog anchored to the bottom of the screen with photo, album and cancel rows for
 * changing the user portrait. The chosen source reaches a PortraitListener as a request code:
 * photo sends 161 and album sends 160, while cancel only closes the dialog.
 */
package com.lanvolia.heart.photo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.util.DimensionUtil;

public class PortraitDialog extends Dialog implements View.OnClickListener {


    private Context context;
    /**
     * Set only by the three-argument constructor and called when the photo or album row is
     * clicked.
     */
    private PortraitListener listener;
    private int startPosition = 1;
    private int paddingDp = 16;

    public PortraitDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;

    }

    public PortraitDialog(Context context, int themeResId, PortraitListener portraitListener) {
        this(context, themeResId);
        listener = portraitListener;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(context, R.layout.dialog_portrait, null);
        setContentView(view);
        setCanceledOnTouchOutside(true);
        DisplayMetrics dm = new DisplayMetrics();
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Anchored to the bottom with a height of 160 dp, converted to pixels by
        // DimensionUtil.dpToPx. The 10000 px minimum width asks for more width than the window
        // gives, so the content stretches across it.
        wl.gravity = Gravity.BOTTOM;
        wl.height = DimensionUtil.dpToPx(160, context);
        view.setMinimumWidth(10000);
        window.setAttributes(wl);
        RelativeLayout rlay_photo = (RelativeLayout) view
                .findViewById(R.id.rlay_photo);
        RelativeLayout rlay_album = (RelativeLayout) view.findViewById(R.id.rlay_album);
        RelativeLayout rlay_cancel = (RelativeLayout) view
                .findViewById(R.id.rlay_cancel);
        rlay_album.setOnClickListener(this);
        rlay_photo.setOnClickListener(this);
        rlay_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any view other than the three rows returns early and leaves the dialog open; all three
        // handled rows end in dismiss.
        switch (view.getId()) {
            case R.id.rlay_photo:
                listener.refreshUserPortrait(161);
                break;
            case R.id.rlay_album:
                listener.refreshUserPortrait(160);
                break;
            case R.id.rlay_cancel:
                break;
            default:
                return;
        }
        dismiss();
    }
}
