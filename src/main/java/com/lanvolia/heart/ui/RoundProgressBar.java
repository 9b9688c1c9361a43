/*
 * Draws a faint full ring as a track and a red arc running clockwise from 12 o'clock whose sweep
 * is progress percent of a circle; setProgress clamps to 0..100 and redraws.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing a completion percentage; values above 100 show a full ring.
 */
public class RoundProgressBar extends View {
    private int progress = 0;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, and the oval is inset by that much so the
        // thick stroke stays inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        float side = Math.min(oval.width(), oval.height());
        // Shrinks the longer side so the ring is a circle centred in a non-square view: 300x200
        // gives stroke 20 and an oval of 260x160, inset to 160x160.
        oval.inset((oval.width() - side) / 2, (oval.height() - side) / 2);
        paint.setColor(Color.argb(0x40, 0x80, 0x80, 0x80));
        canvas.drawOval(oval, paint);
        paint.setColor(Color.rgb(0xff, 0x4c, 0x39));
        // Example: progress 25 sweeps 90 degrees, from 12 to 3 o'clock.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
    }
}
