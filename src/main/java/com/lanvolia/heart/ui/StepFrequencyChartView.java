/*
 * Draws a line chart with a vertical and a horizontal axis, x labels from dateX, y labels from
 * dateY with dashed grid lines, and one smoothed curve per series in data with a gradient fill
 * beneath it. The setters only store the lists. On every draw, onDraw recomputes margins and
 * per-label steps from the view size, maps each value to a pixel y using the first two y labels,
 * and smooths each series. To smooth, it fits computeSplines separately to the pixel x and y lists
 * and samples the resulting segments. colors supplies one color per series, used for both the line
 * and its fill.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.lanvolia.heart.util.DensityUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StepFrequencyChartView extends View {
    List<String> dateX = null;
    List<Float> dateY = null;
    List<List<Float>> data = null;
    List<Integer> colors = null;
    Paint axisPaint, labelPaint, valuePaint, linePaint, fillPaint;
    /**
     * Recomputed on each draw: leftMargin is 40dp, bottomY sits 10dp above the bottom edge, stepX
     * and stepY are the pixel gaps between adjacent x and y labels, and minValue and valueRange
     * are the lowest y label and the value step between labels.
     */
    float leftMargin, bottomY,
            stepX = 0,
            stepY = 0, valueRange = 0,
            minValue = 0;
    Path gridPath;
    Context context;
    PathEffect dashEffect;

    public StepFrequencyChartView(Context context) {
        this(context, null);

        initPaints();
    }

    public StepFrequencyChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        initPaints();
    }

    public StepFrequencyChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    // Natural cubic spline segments through the given points
    private List<CubicSegment> computeSplines(List<Float> data) {
        // Solves for the slope at each point using the tridiagonal system of a natural spline
        // (interior rows 1, 4, 1; end rows 2, 1 and 1, 2), by forward elimination and then back
        // substitution. It needs at least two points; with fewer, the indexing goes out of range.
        int len = data.size();

        float[] xs = new float[len],
                ys = new float[len],
                us = new float[len];

        // xs holds the reciprocal pivots of the elimination: 1/2 for the first row, 1/(4 -
        // previous) for interior rows, and 1/(2 - previous) for the last row.
        xs[0] = .5f;
        for (int i = 1; i < len - 1; i++) {
            xs[i] = 1f / (4f - xs[i - 1]);
        }
        xs[len - 1] = 1f / (2f - xs[len - 2]);

        // forward pass
        ys[0] = 3 * (data.get(1) - data.get(0)) * xs[0];

        for (int i = 1; i < len - 1; i++) {
            ys[i] = (3 * (data.get(i + 1) - data.get(i - 1)) - ys[i - 1]) * xs[i];
        }

        ys[len - 1] = (3 * (data.get(len - 1) - data.get(len - 2)) - ys[len - 2]) * xs[len - 1];

        // reverse pass
        us[len - 1] = ys[len - 1];

        // After back substitution, us holds the slope at each point.
        for (int i = len - 2; i >= 0; i--) {
            us[i] = ys[i] - xs[i] * us[i + 1];
        }

        List<CubicSegment> result = new LinkedList<>();

        // Each segment is a cubic in t from 0 to 1, with value data[i] and slope us[i] at t = 0,
        // and value data[i + 1] and slope us[i + 1] at t = 1. For the two points 0 and 3, both
        // slopes come out as 3 and the segment is 3t, a straight line.
        for (int i = 0; i < len - 1; i++) {
            result.add(new CubicSegment(data.get(i), us[i],

                    3 * (data.get(i + 1) - data.get(i)) - 2 * us[i] - us[i + 1],

                    2 * (data.get(i) - data.get(i + 1)) + us[i] + us[i + 1]));
        }

        return result;
    }

    private void initPaints() {
        axisPaint = new Paint();
        labelPaint = new Paint();
        valuePaint = new Paint();
        linePaint = new Paint();
        fillPaint = new Paint();

        context = MelsaviaMyApplication.sharedInstance();

        dashEffect = new DashPathEffect(new float[]{6, 6, 6, 6, 6}, 2);
        gridPath = new Path();

        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(1);
        axisPaint.setColor(Color.BLACK);
        axisPaint.setAntiAlias(true);

        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeWidth(1);
        labelPaint.setColor(Color.argb(0xff, 0x74, 0x74, 0x74));
        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(25);

        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setStrokeWidth(1);
        valuePaint.setColor(Color.BLUE);
        valuePaint.setAntiAlias(true);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(18);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(5);
        linePaint.setColor(Color.BLUE);
        linePaint.setAntiAlias(true);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(5);
        fillPaint.setAntiAlias(true);
    }

    public List<List<Float>> getData() {
        return data;
    }

    public List<String> getDateX() {
        return dateX;
    }

    public List<Float> getDateY() {
        return dateY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        leftMargin = DensityUtil.dip2px(MelsaviaMyApplication.sharedInstance(), 40);
        bottomY = getHeight() - DensityUtil.dip2px(MelsaviaMyApplication.sharedInstance(), 10);
        if (dateX != null && dateX.size() > 0) {
            // Divides the usable width (less 40dp on the left and 20dp on the right) by the label
            // count, so the last label sits one step short of the right edge.
            stepX = (getWidth() - leftMargin - DensityUtil.dip2px(MelsaviaMyApplication.sharedInstance(), 20)) / dateX.size();
        }

        // minValue is the first label and valueRange the gap between the first two. valueRange is
        // updated only when dateY has at least two entries.
        if (dateY != null && dateY.size() > 0) {
            stepY = (bottomY - DensityUtil.dip2px(context, 23)) / dateY.size();
            minValue = dateY.get(0);
            if (dateY.size() > 1) valueRange = Math.abs(dateY.get(1) - dateY.get(0));
        }

        axisPaint.setPathEffect(null);
        axisPaint.setColor(Color.BLACK);

        // The y axis runs from the fill baseline, 10dp above bottomY, up to 13dp from the top; the
        // x axis is drawn 9dp above bottomY.
        canvas.drawLine(leftMargin,
                bottomY - DensityUtil.dip2px(context, 10),

                leftMargin,
                DensityUtil.dip2px(context, 13),

                axisPaint);

        float secondLineY = bottomY - DensityUtil.dip2px(context, 6);
        canvas.drawLine(leftMargin, secondLineY - DensityUtil.dip2px(context, 3), getWidth() - DensityUtil.dip2px(MelsaviaMyApplication.sharedInstance(), 20), secondLineY - DensityUtil.dip2px(context, 3), axisPaint);

        if (dateX != null) {
            for (int i = 0; i < dateX.size(); i++) {
                float x = leftMargin + stepX * i;
                if (dateX.get(i) != null)
                    canvas.drawText(dateX.get(i), x, bottomY + 5, labelPaint);
            }
        }

        if (dateY != null) {
            for (int i = 0; i < dateY.size(); i++) {
                // Label i sits stepY * i above a base 12dp over bottomY; the bottom label gets no
                // grid line because its y equals that base.
                float y = bottomY - DensityUtil.dip2px(context, 12) - stepY * i;

                canvas.drawText(String.valueOf(dateY.get(i)), leftMargin - DensityUtil.dip2px(context, 15), y, labelPaint);

                if (y != bottomY - DensityUtil.dip2px(context, 12)) {
                    axisPaint.setPathEffect(dashEffect);

                    gridPath.moveTo(leftMargin, y);
                    gridPath.lineTo(getWidth() - DensityUtil.dip2px(context, 20), y);

                    axisPaint.setColor(Color.argb(0xff, 0xe0, 0xe0, 0xe0));
                    canvas.drawPath(gridPath, axisPaint);
                }
            }
        }

        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                List<Float> part = data.get(i);

                List<Float> xs = new ArrayList<Float>(), ys = new ArrayList<Float>();

                Path returnPath = new Path();
                Path fillPath = new Path();

                for (int j = 0; j < part.size(); j++) {
                    float x = j * stepX + leftMargin;
                    // Maps a value so that a change of valueRange moves stepY pixels. With dateY
                    // 0, 50, 100, 150, bottomY 500 and a density of 1, stepY is (500 - 23) / 4 =
                    // 119.25, and a value of 100 lands at 490 - 238.5 = 251.5, 2px below the label
                    // for 100.
                    float y = bottomY - DensityUtil.dip2px(context, 10) - (part.get(j) - minValue) * (stepY / valueRange);
                    xs.add(x);
                    ys.add(y);
                }

                List<CubicSegment> xSplines = null, ySplines = null;

                // The x values are evenly spaced, so their spline is linear and the samples below
                // stay evenly spaced in x; the y spline gives the curve its shape. Each series
                // needs at least two values.
                ySplines = computeSplines(ys);
                xSplines = computeSplines(xs);

                returnPath.moveTo(xSplines.get(0).evaluate(0f), ySplines.get(0).evaluate(0f));
                // The fill starts on the baseline at the left margin, rises to the first point,
                // follows the curve and drops back to the baseline under the last point, enclosing
                // the area that gets filled.
                fillPath.moveTo(leftMargin, bottomY - DensityUtil.dip2px(context, 10));
                fillPath.lineTo(xSplines.get(0).evaluate(0f), ySplines.get(0).evaluate(0f));
                // colors must hold an entry for each series index.
                linePaint.setColor(colors.get(i));

                float x = 0;

                for (int j = 0; j < xSplines.size(); j++) {
                    // Takes twelve samples per segment, from t = 1/12 to 1; t = 0 is skipped
                    // because it equals the previous segment's end or the starting moveTo.
                    for (int k = 1; k <= 12; k++) {
                        float t = (float) k / 12;

                        returnPath.lineTo(xSplines.get(j).evaluate(t), ySplines.get(j).evaluate(t));
                        fillPath.lineTo(xSplines.get(j).evaluate(t), ySplines.get(j).evaluate(t));
                        x = xSplines.get(j).evaluate(t);
                    }
                }

                fillPath.lineTo(x, bottomY - DensityUtil.dip2px(context, 10));

                canvas.drawPath(returnPath, linePaint);
                // The gradient runs from the series color at the top of the y axis to fully
                // transparent at the baseline.
                Shader shader = new LinearGradient(0, DensityUtil.dip2px(context, 13), 0, bottomY - DensityUtil.dip2px(context, 10), new int[]{colors.get(i), 0}, null, Shader.TileMode.CLAMP);
                fillPaint.setShader(shader);
                canvas.drawPath(fillPath, fillPaint);
            }
        }
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setData(List<List<Float>> data) {
        this.data = data;
    }

    public void setDateX(List<String> dateX) {
        this.dateX = dateX;
    }

    public void setDateY(List<Float> dateY) {
        this.dateY = dateY;
    }

    class CubicSegment {
        float offset, slope, curvature, cubic;

        public CubicSegment(float offset, float slope, float curvature, float cubic) {
            this.offset = offset;
            this.slope = slope;
            this.curvature = curvature;
            this.cubic = cubic;
        }

        /**
         * Horner form of offset + slope * t + curvature * t^2 + cubic * t^3.
         */
        public float evaluate(float t) {
            return ((cubic * t + curvature) * t + slope) * t + offset;
        }
    }
}
