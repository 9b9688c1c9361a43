/*
 * Plots one day of heart-rate readings. setData copies a list, which the touch code expects to
 * hold one entry per minute (1440), and starts a DataLoader thread. The loader copies every fifth
 * entry into filteredData, with its index in sampleIndexes, and posts a redraw after each one so
 * the trace grows across the screen. onDraw paints the fixed grid and labels, then joins the
 * filtered samples with a gradient whose colour changes as the value rises. onTouchEvent picks a
 * sample near the touch and shows a dot and box with its time and value. onMeasure calls
 * updateScale, which sets the geometry used for both drawing and hit-testing; all three paths lock
 * filteredData.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.util.DensityUtil;
import com.lanvolia.heart.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HeartChart extends View {

    Paint linePaint;
    Paint gridPaint;
    Paint dashPaint;
    Paint fillPaint;
    Paint yLabelPaint;
    Paint timeLabelPaint;
    Paint valueLabelPaint;
    private Paint dotPaint;
    private Paint boxPaint;
    private Bitmap dotBitmap;
    private Bitmap boxDownBitmap;
    private Bitmap boxUpBitmap;
    /**
     * Held for a whole DataLoader run, so loaders started by successive setData calls run one at a
     * time.
     */
    private Lock dataLock = new ReentrantLock();
    /**
     * Initial geometry used until the first measure. updateScale replaces chartLeft, chartBottom,
     * chartWidth, chartHeight, gridStep, xStep and yScale.
     */
    private int chartLeft = DensityUtil.dpToPx(getContext(), 33.0F);
    private int chartBottom = DensityUtil.dpToPx(getContext(), 183.0F);
    /**
     * Pixels per minute (later per sample) and pixels per bpm.
     */
    private float xStep = 0.5f;
    private float yScale = 1.82f;
    private int chartWidth = DensityUtil.dpToPx(getContext(), 293.0F);
    private int chartHeight = DensityUtil.dpToPx(getContext(), 133.0F);
    private int gridStep = DensityUtil.dpToPx(getContext(), 73.0F);
    private List<Integer> data = new ArrayList<Integer>();
    /**
     * Holds every fifth entry of data, filled by DataLoader. sampleIndexes holds, at the same
     * position, that sample's index in data, which formatTime turns into a clock time.
     */
    private List<Integer> filteredData = new ArrayList<Integer>();
    private int sampleOffset = 0;
    /**
     * Centre of the selected sample. The highlight is not drawn while selectedX equals chartLeft.
     */
    private int selectedX = DensityUtil.dpToPx(getContext(), 33.0F);
    private int selectedY = DensityUtil.dpToPx(getContext(), 233.0F);
    private String[] yLabels = {"40", "120", "200"};
    private String[] xLabels = {"00:00", "12:00", "23:59"};
    private List<Integer> sampleIndexes = new ArrayList<>();
    String selectedTime = "00:00";
    String selectedValue = "0";
    /**
     * Incremented mod 100 by setData. A running DataLoader compares it with the value it started
     * with and stops when they differ.
     */
    int dataVersion = 0;
    /**
     * Created without a looper argument, so it handles messages on the thread that constructs the
     * view. The loader thread posts here so that invalidate runs on that thread.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x1234) {
                invalidate();
            }
        }
    };

    public HeartChart(Context context) {
        this(context, null);
    }

    public HeartChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(Color.WHITE);

        dashPaint = new Paint();
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(Color.WHITE);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        yLabelPaint = new Paint();
        yLabelPaint.setStyle(Paint.Style.FILL);
        yLabelPaint.setAntiAlias(true);
        yLabelPaint.setColor(Color.WHITE);
        yLabelPaint.setTextAlign(Paint.Align.CENTER);
        yLabelPaint.setTextSize(CommonUtil.dpToSp(context, 10.0F));

        timeLabelPaint = new Paint();
        timeLabelPaint.setStyle(Paint.Style.FILL);
        timeLabelPaint.setAntiAlias(true);
        timeLabelPaint.setColor(Color.WHITE);
        // The tooltip paints start fully transparent and become opaque only when a touch selects a
        // sample. DataLoader makes them transparent again.
        timeLabelPaint.setAlpha(0);
        timeLabelPaint.setTextAlign(Paint.Align.CENTER);
        timeLabelPaint.setTextSize(CommonUtil.dpToSp(context, 8.0F));

        valueLabelPaint = new Paint();
        valueLabelPaint.setStyle(Paint.Style.FILL);
        valueLabelPaint.setAntiAlias(true);
        valueLabelPaint.setColor(Color.WHITE);
        valueLabelPaint.setAlpha(0);
        valueLabelPaint.setTextAlign(Paint.Align.CENTER);
        valueLabelPaint.setTextSize(CommonUtil.dpToSp(context, 8.0F));

        dotPaint = new Paint();
        dotPaint.setAlpha(0);
        boxPaint = new Paint();
        boxPaint.setAlpha(0);
        dotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.diandian);
        boxDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_box_down);
        boxUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.text_box_up);
        sampleIndexes.clear();
    }

    /**
     * Turns a minute-of-day index into a clock string with a two-digit hour and minute, where hour
     * = index / 60 and minute = index % 60. For example, 65 gives "01:05", 75 gives "01:15", 605
     * gives "10:05" and 1439 gives "23:59".
     */
    private String formatTime(int index) {
        int hour = index / 60;
        int minute = index % 60;
        String time = (minute < 10 && hour >= 10) ? hour + ":0" + minute : (minute >= 10 || hour >= 10) ? ((minute >= 10 && hour < 10) ? "0" + hour : "" + hour) + ":" + minute : "0" + hour + ":0" + minute;
        return time;
    }

    /**
     * Works in dp and keeps 10% of the width and height as padding on each side. Example: a 360 ×
     * 240 dp view gives chartLeft 36, chartBottom 216, chartWidth 288, chartHeight 192 and
     * gridStep 96 dp, so the three grid lines fall at the bottom, middle and top of the plot.
     */
    private void updateScale() {
        int dpWidth = DensityUtil.pxToDp(getContext(), getMeasuredWidth());
        int dpHeight = DensityUtil.pxToDp(getContext(), getMeasuredHeight());

        int paddingX = dpWidth / 10;
        int paddingY = dpHeight / 10;

        chartLeft = DensityUtil.dpToPx(getContext(), paddingX);
        chartBottom = DensityUtil.dpToPx(getContext(), dpHeight - paddingY);
        chartWidth = DensityUtil.dpToPx(getContext(), dpWidth - paddingX * 2);
        chartHeight = DensityUtil.dpToPx(getContext(), dpHeight - paddingY * 2);

        gridStep = DensityUtil.dpToPx(getContext(), dpHeight / 2 - paddingY);


        // 1440 minutes span the width and 160 bpm span the height, so with the 40 bpm baseline the
        // top edge is 200, matching yLabels.
        xStep = chartWidth / 1440.0f;
        yScale = chartHeight / 160.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws three solid lines gridStep apart, labelled 40, 120 and 200, with the labels 16 dp
        // left of the axis.
        for (int i = 0; i < 3; i += 1) {
            canvas.drawLine(chartLeft, chartBottom - (gridStep * i), chartLeft + chartWidth, chartBottom - (gridStep * i), gridPaint);
            canvas.drawText(yLabels[i], chartLeft - DensityUtil.dpToPx(getContext(), 16.0F), chartBottom - (gridStep * i), yLabelPaint);
        }

        // dash lines
        Path linePath = new Path();
        // Pixels per bpm taken from the solid grid, since 2 × gridStep covers the 160 bpm from 40
        // to 200.
        float labelVal = (chartBottom - (chartBottom - (gridStep * 2))) / 160.0f;
        DashPathEffect dashEffect = new DashPathEffect(new float[]{8, 8, 8, 8}, 1);
        dashPaint.setPathEffect(dashEffect);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(Color.argb(50, 255, 255, 255));
        // Offsets of 40 and 120 above the 40 bpm baseline mark 80 and 160 bpm.
        linePath.moveTo(chartLeft, chartBottom - 40 * labelVal);
        linePath.lineTo(chartLeft + chartWidth, chartBottom - 40 * labelVal);
        canvas.drawPath(linePath, dashPaint);
        linePath.moveTo(chartLeft, chartBottom - 120 * labelVal);
        linePath.lineTo(chartLeft + chartWidth, chartBottom - 120 * labelVal);
        // linePath still holds the first segment, so this second drawPath repaints both dashed
        // lines at alpha 160.
        dashPaint.setColor(Color.argb(160, 255, 255, 255));
        canvas.drawPath(linePath, dashPaint);
        canvas.drawText("80", chartLeft - DensityUtil.dpToPx(getContext(), 16.0F), chartBottom - 40 * labelVal, yLabelPaint);
        canvas.drawText("160", chartLeft - DensityUtil.dpToPx(getContext(), 16.0F), chartBottom - 120 * labelVal, yLabelPaint);

        for (int i = 0; i < 3; i += 1) {
            // Places the time labels at the left edge, middle and right edge of the plot.
            canvas.drawText(xLabels[i], chartLeft + (chartWidth / 2) * i, chartBottom + DensityUtil.dpToPx(getContext(), 12.0F), yLabelPaint);
        }

        // draw selected values
        if (selectedX != chartLeft) {
            // Larger y is lower on screen. A point in the lower half gets the box above it
            // (boxDownBitmap); otherwise the box goes below it (boxUpBitmap), with value and time
            // in swapped order.
            if (selectedY > chartBottom / 2) {
                canvas.drawBitmap(dotBitmap, selectedX - dotBitmap.getWidth() / 2, selectedY - dotBitmap.getHeight() / 2, dotPaint);
                canvas.drawBitmap(boxDownBitmap, selectedX - dotBitmap.getWidth() / 2 - DensityUtil.dpToPx(getContext(), 10.0F), selectedY - boxDownBitmap.getHeight() / 2 - DensityUtil.dpToPx(getContext(), 20.0F), boxPaint);
                canvas.drawText(selectedTime, selectedX - dotBitmap.getWidth() / 2 + DensityUtil.dpToPx(getContext(), 7.0F), selectedY - boxDownBitmap.getHeight() / 2 - DensityUtil.dpToPx(getContext(), 12.0F), timeLabelPaint);
                canvas.drawText(selectedValue, selectedX - dotBitmap.getWidth() / 2 + DensityUtil.dpToPx(getContext(), 7.0F), selectedY - boxDownBitmap.getHeight() / 2 - DensityUtil.dpToPx(getContext(), 3.0F), valueLabelPaint);
            } else {
                canvas.drawBitmap(dotBitmap, selectedX - dotBitmap.getWidth() / 2, selectedY - dotBitmap.getHeight() / 2, dotPaint);
                canvas.drawBitmap(boxUpBitmap, selectedX - dotBitmap.getWidth() / 2 - DensityUtil.dpToPx(getContext(), 10.0F), selectedY + boxUpBitmap.getHeight() / 2 - DensityUtil.dpToPx(getContext(), 10.0F), boxPaint);
                canvas.drawText(selectedValue, selectedX - dotBitmap.getWidth() / 2 + DensityUtil.dpToPx(getContext(), 7.0F), selectedY + boxUpBitmap.getHeight() / 2 + DensityUtil.dpToPx(getContext(), 12.0F), valueLabelPaint);
                canvas.drawText(selectedTime, selectedX - dotBitmap.getWidth() / 2 + DensityUtil.dpToPx(getContext(), 7.0F), selectedY + boxUpBitmap.getHeight() / 2 + DensityUtil.dpToPx(getContext(), 3.0F), timeLabelPaint);
            }
        }

        // draw x coordinate
        canvas.drawLine(chartLeft, chartBottom, chartLeft + chartWidth, chartBottom, gridPaint);


        // Vertical gradient from chartBottom up to the top of the chart: blue low, green and
        // yellow near the middle, orange and red near the top. CLAMP extends the end colours
        // beyond that range.
        LinearGradient fillGrad = new LinearGradient(0, chartBottom,  0, chartBottom - chartHeight, new int[]{Color.argb(255, 1, 195, 255), Color.argb(255, 193, 254, 0), Color.argb(255, 255, 224, 1), Color.argb(255, 255, 127, 0), Color.argb(255, 255, 17, 0)}, new float[]{0.23f, 0.49f, 0.50f, 0.70f, 0.85f}, Shader.TileMode.CLAMP);
        linePaint.setShader(fillGrad);

        //draw line
        if (data.size() > 1) {
            // Filtered samples are five minutes apart, so each step covers five minutes of width.
            xStep = (chartWidth / 1440.0f) * 5;
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setAntiAlias(true);
            linePaint.setStrokeWidth(2);

            // The loader thread appends to filteredData under its lock, so the line is read whole.
            synchronized (filteredData) {
                try {
                    int start = -1;
                    // start becomes the first sample of at least 40 bpm. Zeros and values below 40
                    // are skipped throughout.
                    for (int i = 0; i < filteredData.size(); i++) {
                        if (filteredData.get(i) != 0 && filteredData.get(i) >= 40) {
                            start = i;
                            break;
                        }
                    }
                    if (start != -1) {
                        for (int i = start + 1; i < filteredData.size(); i++) {
                            if (filteredData.get(i) != 0 && filteredData.get(i) >= 40) {
                                // Neighbouring valid samples more than 12 positions apart (over an
                                // hour) are not joined; only a 1-pixel circle marks the earlier
                                // point. For example, samples at positions 10 and 30 are left
                                // unjoined, while 10 and 12 are connected.
                                if (i - start > 12) {
                                    linePaint.setStrokeWidth(1);
                                    canvas.drawCircle(chartLeft + start * xStep, chartBottom - (filteredData.get(start) - 40) * yScale, 1, linePaint);
                                } else {
                                    linePaint.setStrokeWidth(2);
                                    // Maps bpm to height as (value − 40) × yScale above the axis.
                                    canvas.drawLine(chartLeft + start * xStep, chartBottom - (filteredData.get(start) - 40) * yScale, chartLeft + i * xStep, chartBottom - (filteredData.get(i) - 40) * yScale, linePaint);
                                }
                                start = i;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // PorterDuff DST keeps the destination, so this rectangle leaves the canvas unchanged. The
        // xfermode is cleared again straight after.
        linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
        canvas.drawRect(chartLeft, chartBottom - chartHeight * 2 / 3, chartLeft + (chartWidth * 2) / 3, chartBottom, linePaint);
        linePaint.setXfermode(null);
        canvas.save();
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateScale();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        synchronized (filteredData) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Hit-testing runs only when data holds exactly 1440 entries.
                if (data.size() > 1 && data.size() == 1440) {
                    for (int i = 0; i < filteredData.size(); i++) {
                        // Accepts any valid sample within 60 px of the touch. The loop does not
                        // stop on a match, so the last matching sample wins. Example: with a
                        // chartWidth of 1440 px, xStep is 5 px, so about 24 samples fall inside
                        // the 120 px window and the rightmost is chosen.
                        if (filteredData.get(i) != 0 && filteredData.get(i) >= 40 && touchX >= chartLeft + xStep * i - 60 && touchX < chartLeft + xStep * i + 60) {
                            dotPaint.setAlpha(255);
                            boxPaint.setAlpha(255);
                            valueLabelPaint.setAlpha(255);
                            timeLabelPaint.setAlpha(255);

                            selectedX = (int) (chartLeft + (i * xStep));
                            selectedY = (int) (chartBottom - (filteredData.get(i) - 40) * yScale);
                            selectedValue = filteredData.get(i) + "";
                            selectedTime = formatTime(sampleIndexes.get(i));
                            invalidate();
                        }
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (data.size() > 1 && data.size() == 1440) {
                    for (int i = 0; i < filteredData.size(); i++) {
                        if (filteredData.get(i) != 0 && filteredData.get(i) >= 40 && touchX >= chartLeft + xStep * i - 60 && touchX < chartLeft + xStep * i + 60) {
                            dotPaint.setAlpha(255);
                            boxPaint.setAlpha(255);
                            valueLabelPaint.setAlpha(255);
                            timeLabelPaint.setAlpha(255);

                            selectedX = (int) (chartLeft + (i * xStep));
                            selectedY = (int) (chartBottom - (filteredData.get(i) - 40) * yScale);
                            selectedValue = filteredData.get(i) + "";
                            selectedTime = formatTime(sampleIndexes.get(i));
                            invalidate();
                        }
                    }
                }
            }
        }
        // Redraws and consumes every touch event, including those that select nothing.
        invalidate();
        return true;
    }

    /**
     * Copies the list, so later changes to the caller's list leave the chart alone, and starts a
     * new loader thread on each call.
     */
    public void setData(List<Integer> dataList) {
        dataVersion = (dataVersion + 1) % 100;
        data.clear();
        data.addAll(dataList);
        DataLoader dataLoader = new DataLoader();
        Thread dataLoadThread = new Thread(dataLoader);
        dataLoadThread.start();
    }

    private class DataLoader implements Runnable {

        @Override
        public void run() {
            // Waits for any earlier loader to finish. That loader stops early because dataVersion
            // has changed.
            dataLock.lock();
            try {
                synchronized (filteredData) {
                    // Clearing under filteredData's lock keeps onDraw and onTouchEvent from seeing
                    // sampleIndexes and filteredData out of step.
                    filteredData.clear();
                    sampleIndexes.clear();
                }
                dotPaint.setAlpha(0);
                boxPaint.setAlpha(0);
                valueLabelPaint.setAlpha(0);
                timeLabelPaint.setAlpha(0);
                // Read after taking the lock, so this run belongs to the newest setData at that
                // moment.
                int currentVersion = dataVersion;
                if (data != null) {
                    for (int i = 0; i < data.size(); i += 5) {
                        // stop when newer data has been set meanwhile
                        if (currentVersion != dataVersion) {
                            Log.d("HeartChart", "run: data dirty.");
                            break;
                        }
                        synchronized (filteredData) {
                            sampleIndexes.add(i);
                            filteredData.add(data.get(i));
                        }
                        // i is always a multiple of 5, so every sample posts a redraw and sleeps 5
                        // ms. 1440 entries give 288 samples and take at least about 1.4 s.
                        if (i % 5 == 0) {
                            refreshHandler.sendEmptyMessage(0x1234);
                            Thread.sleep(5);
                        }
                    }
                }
                // Final redraw once the loop ends or breaks.
                refreshHandler.sendEmptyMessage(0x1234);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dataLock.unlock();
            }
        }
    }
}
