/*
 * The listener sees every action, ACTION_DOWN and ACTION_UP included, before any child; the result
 * comes unchanged from the normal dispatch, so this frame never consumes or alters an event.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame around the map that reports every touch action to its listener before the map gets it,
 * so the host can stop the enclosing ScrollView from taking the gesture.
 */
public class MyMapFrameLayout extends FrameLayout {
    private OnInterceptListener listener;

    public interface OnInterceptListener {
        void onIntercept(int action);
    }

    public MyMapFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnInterceptListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (listener != null) listener.onIntercept(ev.getActionMasked());
        return super.dispatchTouchEvent(ev);
    }
}
