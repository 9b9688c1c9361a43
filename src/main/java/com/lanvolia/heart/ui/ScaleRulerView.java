/*
 * Draws a horizontal ruler whose fixed centre indicator marks a value that moves in whole steps
 * between minValue and maxValue. Drags add pixels to scrollOffset, and applyScrollDelta turns each
 * full tick spacing (scaleStep times density) into one step of value while keeping the remainder.
 * On release, snapToValue rounds the leftover into value, then Scroller drives a fling that
 * computeScroll feeds through the same delta path, with lastTouchX reused as the previous
 * position. onDraw draws ticks outward from the centre shifted by scrollOffset, then the
 * indicator, and value changes reach the registered listener.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

public class ScaleRulerView extends View {
    private int viewHeight,viewWidth;
    private float value = 50; //当前值
    private float maxValue = 100; //最大值
    private float minValue = 0; //最小值
    private int majorInterval = 5;
    /**
     * Tick spacing in dp; at density 2 one value step is 24 px.
     */
    private int scaleStep = 12; //刻度间距
    private Scroller scroller;
    private Paint scalePaint = new Paint(); //刻度画笔
    private Paint indicatorPaint = new Paint(); //指示器（中间指示线和上面的指针）画笔
    /**
     * lastTouchX is the previous pointer x, or the Scroller x during a fling; scrollOffset holds
     * dragged pixels not yet turned into whole steps, positive when the finger moves left.
     */
    private int lastTouchX,scrollOffset;
    private int indicatorStrokeWidth = 3; //中间指示线的宽度
    private int scaleStrokeWidth = 4; //刻度的宽度
    private String indicatorColor = "#00C3FF"; //指示器颜色
    private String scaleColor = "#E8E8E8"; //刻度颜色
    private VelocityTracker velocityTracker;
    private int minFlingVelocity;
    private float density;
    private ValueChangeListener valueChangeListener;

    public ScaleRulerView(Context context) {
        this(context, null);
    }

    public ScaleRulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleRulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Parameter order is value, max, min; value is stored as given and any drag remainder is
     * dropped.
     */
    public void setRange(float value,float maxValue,float minValue) {
        this.value = value;
        this.maxValue = maxValue;
        this.minValue = minValue;
        invalidate();
        lastTouchX = 0;
        scrollOffset = 0;
        notifyListener();
    }

    protected void init(Context context) {
        scroller = new Scroller(context);
        density = context.getResources().getDisplayMetrics().density;
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()){
            // Once the fling reaches its final x, the remaining offset is rounded into value
            // instead of being moved further.
            if (scroller.getCurrX() == scroller.getFinalX()){
                snapToValue();
            } else {
                int currX = scroller.getCurrX();
                // The fling starts at x 0 and snapToValue set lastTouchX to 0 on release, so the
                // first delta is measured from the fling origin; a rightward fling raises currX
                // and lowers value, as a rightward drag does.
                scrollOffset += (lastTouchX - currX);
                applyScrollDelta();
                lastTouchX = currX;
            }
        }
    }

    public float getValue(){
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawScale(canvas);
        drawIndicator(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        viewWidth = getWidth();
        viewHeight = getHeight();
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int xPosition = (int)event.getX();
        if (velocityTracker == null){
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running fling so the new drag starts from rest.
                scroller.forceFinished(true);
                lastTouchX = xPosition;
                scrollOffset = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                scrollOffset += (lastTouchX - xPosition);
                applyScrollDelta();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                snapToValue();
                startFling(event);
                return false;
        }
        lastTouchX = xPosition;
        return true;
    }

    private void startFling(MotionEvent event){
        velocityTracker.computeCurrentVelocity(1000);
        float xVelocity = velocityTracker.getXVelocity();
        // Velocity is in px per second; the fling bounds are unlimited, so only the value clamp in
        // applyScrollDelta halts it early.
        if(Math.abs(xVelocity) > minFlingVelocity){
            scroller.fling(0,0, (int)xVelocity,0, Integer.MIN_VALUE, Integer.MAX_VALUE,0,0);
        }
    }

    private void snapToValue(){
        // At 24 px per step, an offset of 13 rounds to 1 step and -11 rounds to 0.
        int distance = Math.round(scrollOffset / (scaleStep * density));
        value += distance;
        value = value <= minValue ? minValue : value;
        value = value > maxValue ? maxValue : value;
        lastTouchX = 0;
        scrollOffset = 0;
        notifyListener();
        postInvalidate();
    }

    private void applyScrollDelta(){
        // The cast truncates toward zero: an offset of 50 px at 24 px per step gives 2 steps and
        // leaves 50 - 48 = 2 px.
        int distance = (int)(scrollOffset / (scaleStep * density)) ;
        if(Math.abs(distance) > 0){
            value += distance;
            scrollOffset -= distance * scaleStep * density;
            // Hitting either bound clamps value, drops the remainder and stops any fling so the
            // ruler does not scroll past the end.
            if (value <= minValue || value > maxValue) {
                value = value <= minValue ? minValue : maxValue;
                scrollOffset = 0;
                scroller.forceFinished(true);
            }
            notifyListener();
        }
        // Redraws even without a whole step so the ticks slide by the remaining pixels.
        postInvalidate();
    }

    private void drawIndicator(Canvas canvas) {
        canvas.save();
        indicatorPaint.setStrokeWidth(indicatorStrokeWidth);
        indicatorPaint.setColor(Color.parseColor(indicatorColor));
        // Line from y 20 to the bottom at the horizontal centre; the path below is a 20 px wide
        // triangle with its tip at the top edge and its base on the line's start.
        canvas.drawLine(viewWidth / 2, 20, viewWidth / 2, viewHeight, indicatorPaint);
        Path path = new Path();
        path.moveTo(viewWidth / 2 + 0, 0);
        path.lineTo(viewWidth / 2 -10, 20);
        path.lineTo(viewWidth / 2 + 10, 20);
        path.close();
        canvas.drawPath(path, indicatorPaint);
        canvas.save();
        canvas.restore();
    }

    private void drawScale(Canvas canvas) {
        canvas.save();
        scalePaint.setStrokeWidth(scaleStrokeWidth);
        scalePaint.setColor(Color.parseColor(scaleColor));
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(18 * density);
        Layout.getDesiredWidth("0",paint);
        int step = 0;
        int iter = 0;
        // Step grows by two spacings per pass, so at width 480 and 24 px spacing the loop runs 41
        // times and covers 960 px, two view widths, on each side.
        while (step <= viewWidth * 4){
            int middle = viewWidth/2;
            // The tick for value + iter sits iter spacings right of centre, shifted left by the
            // pending scrollOffset.
            float rightStart = middle - scrollOffset + (scaleStep* iter * density); //右边以坐标中线开始
            if(rightStart + getPaddingRight() < viewWidth && this.value + iter <= maxValue){
                // Multiples of majorInterval get 36 dp ticks, others 25 dp; a non-integer value
                // would make none of them major.
                if((this.value + iter) % majorInterval == 0){ //从中线开始，向右画刻度
                    canvas.drawLine(rightStart, getHeight(), rightStart, getHeight() - (36 * density), scalePaint);
                }else{
                    canvas.drawLine(rightStart, getHeight(), rightStart, getHeight() - (25 * density), scalePaint);
                }
            }
            float leftStart = middle - scrollOffset - (scaleStep* iter * density); //左边以坐标中线开始
            if( leftStart > getPaddingLeft() && this.value - iter >= minValue){
                if((this.value - iter) % majorInterval == 0){ //从中线开始，向左画刻度
                    canvas.drawLine(leftStart, getHeight(), leftStart, getHeight() - (36 * density), scalePaint);
                }else{
                    canvas.drawLine(leftStart, getHeight(), leftStart, getHeight() - (25 * density), scalePaint);
                }
            }
            step += (scaleStep*2) * density;
            iter++;
        }
        canvas.save();
        canvas.restore();
    }

    private void notifyListener(){
        // majorInterval starts at 5 and is not reassigned in this class, so this reduces to a null
        // check on the listener.
        if(valueChangeListener != null && majorInterval == 5){
            valueChangeListener.onValueChanged(value);
        }
    }

    public void setValueChangeListener(ValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    public interface ValueChangeListener{
        void onValueChanged(float value);
    }
}
