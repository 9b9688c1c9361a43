/*
 * Draws the workout control buttons and turns taps into a select code. The only state is the
 * paused flag: select updates it, redraws and then notifies the listener, and onDraw and
 * onTouchEvent both read it to choose between the one-button and two-button layouts. Button size
 * comes from radius, which drawing and hit testing share.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Workout controls. Running: one pause button in the middle (reports 0). Paused: a continue
 * button on the left (reports 1, back to running) and a stop button on the right (reports -1).
 */
public class ButtonSelectView extends View {
    private boolean paused = false;
    private SelectListener listener;
    private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();

    public interface SelectListener {
        void onSelect(int selectType);
    }

    public ButtonSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconPaint.setColor(Color.WHITE);
    }

    public void setListener(SelectListener listener) {
        this.listener = listener;
    }

    // Switches to the paused state and reports the pause, unless already paused.
    public void setViewPause() {
        if (!paused) select(0);
    }

    private void select(int type) {
        // Any code other than 1 leaves the view paused, so stop (-1) keeps showing the continue
        // and stop pair.
        paused = type != 1;
        invalidate();
        if (listener != null) listener.onSelect(type);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!paused) {
                // Only the horizontal distance from the centre is checked, so a tap anywhere in
                // the pause button's vertical band counts.
                if (Math.abs(event.getX() - getWidth() / 2f) < radius()) select(0);
            } else if (event.getX() < getWidth() / 2f) {
                select(1);
            } else {
                select(-1);
            }
        }
        return true;
    }

    private float radius() {
        // The radius fits both the height and three button widths across; a 600x200 view gives
        // min(100, 100) = 100.
        return Math.min(getHeight() / 2f, getWidth() / 6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // s sizes the icons at a third of the radius.
        float r = radius(), cy = getHeight() / 2f, s = r / 3;
        if (!paused) {
            float cx = getWidth() / 2f;
            circlePaint.setColor(Color.rgb(0xff, 0x98, 0x00));
            canvas.drawCircle(cx, cy, r, circlePaint);
            // Pause icon: two bars 2s/3 wide with a 2s/3 gap around the centre.
            canvas.drawRect(cx - s, cy - s, cx - s / 3, cy + s, iconPaint);
            canvas.drawRect(cx + s / 3, cy - s, cx + s, cy + s, iconPaint);
        } else {
            float left = getWidth() / 4f, right = getWidth() * 3 / 4f;
            circlePaint.setColor(Color.rgb(0x4c, 0xaf, 0x50));
            canvas.drawCircle(left, cy, r, circlePaint);
            path.reset();
            // The play triangle points right, with its tip at left + s and its base at left -
            // 0.7s.
            path.moveTo(left - s * 0.7f, cy - s);
            path.lineTo(left + s, cy);
            path.lineTo(left - s * 0.7f, cy + s);
            path.close();
            canvas.drawPath(path, iconPaint);
            circlePaint.setColor(Color.rgb(0xf4, 0x43, 0x36));
            canvas.drawCircle(right, cy, r, circlePaint);
            canvas.drawRect(right - s, cy - s, right + s, cy + s, iconPaint);
        }
    }
}
