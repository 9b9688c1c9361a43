/*
 * Draws a ring and an arc in one of two modes: setCurrentArc shows a span of minutes and hides the
 * percentage, while setProgress turns a percent into a span starting at the top and shows the
 * number. The enabled state picks the arc colour, which is why setEnabled redraws.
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
 * Round button with a ring. The coloured arc runs from start to end on a 12-hour dial in minutes
 * (0..720); setProgress fills it by percent and shows the percentage in the middle.
 */
public class SleepRoundView extends View {
    /**
     * progress -1 marks arc mode and hides the centre text.
     */
    private int start = 0, end = 0, progress = -1;
    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();

    public SleepRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCurrentArc(int start, int end) {
        this.start = start;
        this.end = end;
        progress = -1;
        invalidate();
    }

    public void setProgress(int percent) {
        progress = Math.max(0, Math.min(100, percent));
        start = 0;
        // 720 minutes is the full dial, so 50% gives end 360, a half ring.
        end = progress * 720 / 100;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 16;
        ringPaint.setStrokeWidth(stroke);
        // The oval's side is the shorter view side minus two strokes, centred in the view, so the
        // stroke stays inside.
        oval.set(0, 0, size - 2 * stroke, size - 2 * stroke);
        oval.offset((getWidth() - oval.width()) / 2, (getHeight() - oval.height()) / 2);
        ringPaint.setColor(Color.argb(0x50, 0xff, 0xff, 0xff));
        canvas.drawOval(oval, ringPaint);
        ringPaint.setColor(isEnabled() ? Color.WHITE : Color.LTGRAY);
        // Minutes become degrees by halving, since 720 minutes span 360 degrees; minute 0 is at 12
        // o'clock.
        canvas.drawArc(oval, start / 2f - 90, (end - start) / 2f, false, ringPaint);
        if (progress >= 0) {
            textPaint.setTextSize(size / 5);
            // The baseline is lowered by a third of the text size to centre the digits vertically.
            canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f + textPaint.getTextSize() / 3, textPaint);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Redraws because the arc colour depends on isEnabled.
        invalidate();
    }
}
