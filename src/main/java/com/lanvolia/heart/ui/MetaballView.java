/*
 * Draws a looping animation computed from the uptime clock alone and requests the next frame while
 * visible.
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
 * Loading animation: a ball slides back and forth over a row of dots, and each dot swells while
 * the ball passes it. Runs while shown.
 */
public class MetaballView extends View {
    private static final int DOTS = 4;
    private static final long PERIOD = 1600;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MetaballView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dots sit at gap, 2*gap, 3*gap and 4*gap, leaving one gap of margin on each side.
        float gap = getWidth() / (float) (DOTS + 1);
        float radius = Math.min(gap / 4, getHeight() / 4f);
        float cy = getHeight() / 2f;
        float t = (SystemClock.uptimeMillis() % PERIOD) / (float) PERIOD;
        // Triangle wave: t from 0 to 0.5 moves the ball from the first dot to the last, 0.5 to 1
        // back; at t 0.25 it is midway between them.
        float ballX = gap + (DOTS - 1) * gap * (t < 0.5f ? 2 * t : 2 - 2 * t);
        for (int i = 1; i <= DOTS; i++) {
            // near is 1 with the ball on the dot and 0 at one gap or more away, so each dot ranges
            // from 60% of the radius to the full radius.
            float near = Math.max(0, 1 - Math.abs(ballX - gap * i) / gap);
            canvas.drawCircle(gap * i, cy, radius * (0.6f + 0.4f * near), paint);
        }
        canvas.drawCircle(ballX, cy, radius, paint);
        if (getVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
}
