/*
 * Draws a horizontal strip of daily fatigue readings. onMeasure splits the view width into nine
 * equal cells. onDraw walks the list given to setData, writing each item's date under its cell
 * and, when the item's average is nonzero, placing a marker bitmap at a height proportional to
 * that average. Marker centres are collected into points during the same pass and joined
 * afterwards by drawConnectingLines, so the list is rebuilt on every draw. Index 4 is the
 * highlighted entry: it gets a brighter label, a different marker bitmap and its min–max range
 * written at the top.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.model.entry.FatigueValue;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.DensityUtil;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.List;

public class FatigueView extends View {

    /**
     * Items are drawn one per cell from the left. The field is null until setData is called, and
     * onDraw draws nothing while it is null.
     */
    List<FatigueValue> values;
    float viewWidth;
    float viewHeight;
    float cellWidth;
    Paint labelPaint;
    Paint valuePaint;
    /**
     * Divides viewWidth into cells. Items after the ninth get x positions at or beyond viewWidth,
     * off the right edge.
     */
    int columnCount = 9;
    float labelMargin;
    int minValue = 20;
    int maxValue = 150;
    /**
     * Pixel margins kept above and below the marker area; the vertical plot range is the view
     * height minus both margins and labelMargin.
     */
    int topPadding = DensityUtil.dpToPx(MelsaviaMyApplication.sharedInstance(), 100.0F);
    int bottomPadding = DensityUtil.dpToPx(MelsaviaMyApplication.sharedInstance(), 80.0F);

    /**
     * Centres of the markers drawn in the current pass, in item order. Only items with a nonzero
     * average add one.
     */
    List<Point> points = new ArrayList<>();

    public FatigueView(Context context) {
        super(context);
        initPaints(context);
    }

    public FatigueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public FatigueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    /**
     * Decodes a fresh bitmap on every call: position 4 gets the selected image, any other position
     * the normal one.
     */
    private Bitmap loadBitmap(int position) {
        Bitmap bitmap = null;
        if (4 == position) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fatigue_sel);
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fatigue_nor);
        }
        return bitmap;
    }

    /**
     * Returns the today string when the date equals today's yyyyMMdd. Otherwise remain % 10000
     * keeps the last four digits, dividing by 100 gives the month and the remainder the day,
     * printed as day/month with no zero padding. Null or empty input yields an empty label.
     */
    private String formatDate(String date) {
        if (!CommonUtil.isNullOrEmpty(date)) {
            String todayStr = DateUtils.format(System.currentTimeMillis(), "yyyyMMdd");
            if (date.equals(todayStr)) {
                return getResources().getString(R.string.today);
            } else {
                // Long.parseLong throws NumberFormatException for input that is not all digits.
                long time = Long.parseLong(date);
                long remain = time % 10000;
                long month = remain / 100;
                long day = remain % 100;
                return day + "/" + month;
            }
        }
        return "";
    }

    private void initPaints(Context context) {
        labelPaint = new Paint();
        valuePaint = new Paint();
        valuePaint.setTextSize(CommonUtil.dpToSp(MelsaviaMyApplication.sharedInstance(), 22.0F));
        valuePaint.setAntiAlias(true);
        labelPaint.setColor(getResources().getColor(R.color.white));
        valuePaint.setColor(getResources().getColor(R.color.white));
        labelPaint.setTextSize(CommonUtil.dpToSp(MelsaviaMyApplication.sharedInstance(), 13.0F));
        labelPaint.setAntiAlias(true);
        labelMargin = DensityUtil.dpToPx(MelsaviaMyApplication.sharedInstance(), 10.0F);
        labelPaint.setStrokeWidth(DensityUtil.dpToPx(MelsaviaMyApplication.sharedInstance(), 1.0F));
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HAL.ttf");
        labelPaint.setTypeface(typeface);
        valuePaint.setTypeface(typeface);
    }

    /**
     * Centres the formatted date in its cell, 15 dp above the bottom edge (the 10 dp labelMargin
     * plus 5 dp).
     */
    private void drawDateLabel(Canvas canvas, int index, FatigueValue item) {
        float textWidth = labelPaint.measureText(formatDate(item.getDate()));
        float startX = index * cellWidth + (cellWidth - textWidth) / 2;
        canvas.drawText(formatDate(item.getDate()), startX, viewHeight - labelMargin - DensityUtil.dpToPx(MelsaviaMyApplication.sharedInstance(), 5.0F), labelPaint);
    }

    /**
     * Skips items whose max is 0. Shows a single number when min equals max, otherwise "min -
     * max". The text is drawn 20 dp from the top in the larger value paint.
     */
    private void drawValueLabel(Canvas canvas, FatigueValue item) {
        if (item.getMax() == 0) {
            return;
        }
        String targetStr = null;
        if (item.getMin() != item.getMax()) {
            targetStr = item.getMin() + " - " + item.getMax();
        } else {
            targetStr = item.getMin() + "";
        }
        float textWidth = labelPaint.measureText(targetStr);
        float startX = viewWidth / 2 - (textWidth / 2);
        canvas.drawText(targetStr, startX, DensityUtil.dpToPx(MelsaviaMyApplication.sharedInstance(), 20.0F), valuePaint);
    }

    /**
     * Both size helpers measure the normal bitmap, so markers at index 4 are also offset by that
     * bitmap's size.
     */
    private int getBitmapH() {
        Bitmap bitmap = loadBitmap(0);
        return bitmap.getHeight();
    }

    private int getBitmapW() {
        Bitmap bitmap = loadBitmap(0);
        return bitmap.getWidth();
    }

    /**
     * Joins consecutive points using labelPaint, whose colour is whatever the last item in onDraw
     * set. Items without an average add no point, so the line runs straight across them.
     */
    public void drawConnectingLines(Canvas canvas) {
        for (int i = 0; i < points.size() - 1; i++) {
            canvas.drawLine(points.get(i).x, points.get(i).y, points.get(i + 1).x, points.get(i + 1).y, labelPaint);
        }
    }

    public void setData(List values, int minValue, int maxValue) {
        this.values = values;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (values != null) {
            points.clear();
            for (int i = 0; i < values.size(); i++) {
                FatigueValue item = values.get(i);
                // The colour must be set here, before drawDateLabel and drawBitmap, because both
                // draw with labelPaint.
                if (i == 4) {
                    labelPaint.setColor(getResources().getColor(R.color.white));
                    drawValueLabel(canvas, item);
                } else {
                    labelPaint.setColor(getResources().getColor(R.color.white_light));
                }
                drawDateLabel(canvas, i, item);
                if (item.getAvg() != 0) {
                    int targetValue = item.getAvg();
                    // Clamps the average to the 20–150 range before scaling.
                    if (targetValue > 150) {
                        targetValue = 150;
                    } else if (targetValue < 20) {
                        targetValue = 20;
                    }
                    float x = i * cellWidth + (cellWidth / 2);
                    // Example: avg 85 gives progress 65 / 131 ≈ 0.50, so the marker sits about
                    // halfway down the plot area. The +1 keeps progress below 1, so a value of 150
                    // lands just under topPadding.
                    float progress = (float) (targetValue - minValue) / (maxValue - minValue + 1);
                    float y = (1 - progress) * (viewHeight - topPadding - bottomPadding - labelMargin) + topPadding;
                    Bitmap bitmap = loadBitmap(i);
                    // Subtracts half the bitmap size so the bitmap is centred on (x, y).
                    canvas.drawBitmap(bitmap, x - getBitmapW() / 2, y - getBitmapH() / 2, labelPaint);
                    Point point = new Point((int) x, (int) y);
                    points.add(point);
                }
            }
            drawConnectingLines(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // cellWidth is only derived here, so onDraw depends on a measure pass having run first.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        cellWidth = viewWidth / columnCount;
    }
}
