/*
 * Draws a bar chart and reports taps. setItems replaces the bars, target and goal flag and
 * requests a redraw; onDraw scales every bar against the largest value, or against the target when
 * showTarget is set and the target is larger, and colours bars at or above a positive target.
 * onTouchEvent maps the tap's x position to one of the equal-width slots. Subclasses fill items
 * and may limit selection through lastSelectable.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * One bar per item with its label below. Bars that reach the target are highlighted; with
 * showTarget the target is also drawn as a dashed goal line and taken into the scale. A tap
 * reports the bar's index, or -1 where there is no bar.
 */
public class BarChartView extends View {
    protected Bar[] items = new Bar[0];
    /**
     * A target of 0 or below turns highlighting off.
     */
    protected int target = 1;
    protected boolean showTarget;
    /** Bars after this index are not selectable (days still to come). */
    protected int lastSelectable = Integer.MAX_VALUE;
    private OnItemSelectListener listener;
    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint goalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float density;

    public static class Bar {
        String label;
        float value;

        public Bar(String label, float value) {
            this.label = label;
            this.value = value;
        }
    }

    public interface OnItemSelectListener {
        void onItemSelect(int index);
    }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * density);
        goalPaint.setColor(Color.rgb(0xff, 0x98, 0x00));
        goalPaint.setStyle(Paint.Style.STROKE);
        goalPaint.setPathEffect(new DashPathEffect(new float[]{6 * density, 4 * density}, 0));
    }

    public void setItems(Bar[] items, int target, boolean showTarget) {
        this.items = items;
        this.target = target;
        this.showTarget = showTarget;
        invalidate();
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = items.length;
        // An empty array draws nothing, which also keeps the slot width from dividing by zero.
        if (n == 0) return;
        float top = 12 * density, bottom = getHeight() - 20 * density;
        float slot = getWidth() / (float) n;
        // Example: values 3, 8 and 5 with target 10 and showTarget give max 10, so the 8 bar fills
        // 80% of the drawing height; without showTarget max is 8.
        float max = showTarget ? target : 0;
        for (Bar bar : items) max = Math.max(max, bar.value);
        // All-zero or negative values would leave max at 0; using 1 keeps the height division
        // finite.
        if (max <= 0) max = 1;
        for (int i = 0; i < n; i++) {
            float cx = slot * (i + 0.5f);
            float h = (bottom - top) * Math.min(items[i].value, max) / max;
            barPaint.setColor(target > 0 && items[i].value >= target ? Color.rgb(0xff, 0x98, 0x00) : Color.rgb(0x4f, 0xc3, 0xf7));
            // Each bar is 60% of its slot width, centred in the slot, and grows up from the bottom
            // margin.
            canvas.drawRect(cx - slot * 0.3f, bottom - h, cx + slot * 0.3f, bottom, barPaint);
            // With more than seven bars only the first label and every fifth one (indices 4, 9,
            // 14, ...) are drawn, so month labels do not overlap.
            if (n <= 7 || i == 0 || (i + 1) % 5 == 0) {
                canvas.drawText(items[i].label, cx, getHeight() - 5 * density, textPaint);
            }
        }
        if (showTarget) {
            // The goal line uses the same max as the bars, so it lines up with their heights.
            float y = bottom - (bottom - top) * target / max;
            canvas.drawLine(0, y, getWidth(), y, goalPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Example: four bars on a 400 px wide view and a tap at x 250 give index 2.
            int index = items.length == 0 ? -1 : (int) (event.getX() * items.length / getWidth());
            // Taps beyond the last bar, or on a bar after lastSelectable, report -1.
            if (index < 0 || index >= items.length || index > lastSelectable) index = -1;
            if (listener != null) listener.onItemSelect(index);
        }
        // Always consumes the event so that the later ACTION_UP of the gesture reaches this view.
        return true;
    }
}
