/*
 * Draws ECG-style grid paper sized from the view height and a polyline of the samples given to
 * setList, which stores the list it is given and redraws.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * ECG trace on grid paper. The samples are spread over the whole width and scaled between their
 * own minimum and maximum.
 */
public class ECGChart extends View {
    private List<Float> list = new ArrayList<>();
    private Paint gridPaint = new Paint();
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();

    public ECGChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setColor(Color.rgb(0xf5, 0xc6, 0xc6));
        linePaint.setColor(Color.rgb(0x33, 0x33, 0x33));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
    }

    public void setList(List<Float> values) {
        list = values;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // The cell size fits thirty rows in the height; every fifth line is drawn twice as thick.
        float cell = h / 30f;
        for (float x = 0; x <= w; x += cell) {
            gridPaint.setStrokeWidth(Math.round(x / cell) % 5 == 0 ? 2 : 1);
            canvas.drawLine(x, 0, x, h, gridPaint);
        }
        for (float y = 0; y <= h; y += cell) {
            gridPaint.setStrokeWidth(Math.round(y / cell) % 5 == 0 ? 2 : 1);
            canvas.drawLine(0, y, w, y, gridPaint);
        }
        // A trace needs at least two points; the grid is drawn even with fewer.
        if (list == null || list.size() < 2) return;
        float min = list.get(0), max = list.get(0);
        for (float v : list) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // A flat signal gets a range of 1 so the division stays finite and the line lies on the
        // bottom margin.
        float range = max > min ? max - min : 1;
        // Example: 501 samples on a 1000 px wide view are 2 px apart, the first at x 0 and the
        // last at the right edge.
        float stepX = w / (float) (list.size() - 1);
        path.reset();
        for (int i = 0; i < list.size(); i++) {
            // The minimum maps to one cell above the bottom and the maximum to one cell below the
            // top, since screen y grows downward.
            float y = h - cell - (list.get(i) - min) / range * (h - 2 * cell);
            if (i == 0) path.moveTo(0, y);
            else path.lineTo(i * stepX, y);
        }
        canvas.drawPath(path, linePaint);
    }
}
