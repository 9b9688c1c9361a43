/*
 * Draws expanding, fading rings driven only by the uptime clock and requests another frame after
 * each draw while visible.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Scanning animation: rings spread out from the centre and fade, for as long as it is shown.
 */
public class CircleWaveView extends View {
    private static final int WAVES = 3;
    private static final long PERIOD = 2400;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < WAVES; i++) {
            // The waves are a third of the period apart; phase 0..1 sets both radius and fade, so
            // at phase 0.25 a ring is at a quarter of maxRadius with alpha 120.
            float phase = ((now + i * PERIOD / WAVES) % PERIOD) / (float) PERIOD;
            paint.setAlpha((int) (160 * (1 - phase)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * phase, paint);
        }
        // Once hidden, no further frame is requested and the rings stop moving until the view is
        // drawn again.
        if (getVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
}
