/*
 * Wraps its first child and lets a downward drag at the top of that child pull it down.
 * onInterceptTouchEvent decides when a drag starts, onTouchEvent turns finger movement into a pull
 * distance applied as the child's translation, and dispatchDraw paints a circle in the gap above
 * it. The refreshing flag, set on a release past the threshold and cleared by finishRefreshing,
 * holds the content at the threshold and blocks new drags meanwhile.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Pull-to-refresh around one content view. Pulling the content down past the threshold starts a
 * spinning circle and fires onRefresh; finishRefreshing puts the content back.
 */
public class CircleRefreshLayout extends FrameLayout {
    private OnRefreshListener listener;
    private boolean refreshing, dragging;
    private float startX, startY, pull;
    /**
     * Pull needed to trigger a refresh: 64 dp, 192 px at density 3.
     */
    private float threshold;
    private int touchSlop;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();

    public interface OnRefreshListener {
        void onRefresh();

        void onRefreshComplete();
    }

    public CircleRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = 64 * getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setColor(Color.rgb(0xff, 0x98, 0x00));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(threshold / 20);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    // Safe to call when no refresh runs.
    public void finishRefreshing() {
        // Captured before clearing so onRefreshComplete fires only when a refresh was running.
        boolean wasRefreshing = refreshing;
        refreshing = false;
        setPull(0);
        if (wasRefreshing && listener != null) listener.onRefreshComplete();
    }

    private void setPull(float pull) {
        this.pull = pull;
        // Only the first child moves; the circle is drawn by dispatchDraw in the space it
        // uncovers.
        if (getChildCount() > 0) getChildAt(0).setTranslationY(pull);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - startY;
                View content = getChildCount() > 0 ? getChildAt(0) : null;
                // A drag starts only for a mostly vertical downward move past the touch slop,
                // while the content cannot scroll further up and no refresh runs.
                if (!refreshing && dy > touchSlop && dy > Math.abs(ev.getX() - startX)
                        && (content == null || !content.canScrollVertically(-1))) {
                    dragging = true;
                    // Resetting the start point makes the pull begin at zero instead of jumping by
                    // the slop.
                    startY = ev.getY();
                }
                break;
        }
        // Returning true takes the rest of the gesture from the child and routes it to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Events that arrive here without an active drag still run the intercept check, so a drag
        // can also begin when no child handles the touch.
        if (!dragging) {
            onInterceptTouchEvent(ev);
            super.onTouchEvent(ev);
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The pull is half the finger distance: moving 200 px pulls 100 px, and upward
                // moves stop at 0.
                setPull(Math.max(0, (ev.getY() - startY) / 2));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Past the threshold the content snaps back to exactly the threshold and stays
                // there until finishRefreshing.
                if (pull >= threshold) {
                    refreshing = true;
                    setPull(threshold);
                    if (listener != null) listener.onRefresh();
                } else {
                    setPull(0);
                }
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pull <= 0) return;
        // The circle grows with the pull up to a quarter of the threshold and is centred in the
        // uncovered gap.
        float r = Math.min(pull, threshold) / 4;
        oval.set(getWidth() / 2f - r, pull / 2 - r, getWidth() / 2f + r, pull / 2 + r);
        // While refreshing, the start angle advances 0.36 degrees per millisecond, one turn per
        // second, with a 270-degree arc; before that the arc fills in proportion to pull /
        // threshold.
        float start = refreshing ? (SystemClock.uptimeMillis() % 1000) * 0.36f : 0;
        canvas.drawArc(oval, start - 90, refreshing ? 270 : 360 * Math.min(1, pull / threshold), false, paint);
        // Requests the next frame only while refreshing, which keeps the spin going.
        if (refreshing) postInvalidateOnAnimation();
    }
}
