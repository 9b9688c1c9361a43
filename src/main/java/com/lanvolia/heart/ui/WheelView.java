/*
 * Draws a scrollable text wheel. data holds the entries, selected is the middle one, and offset is
 * the fractional drag in pixels that shifts the entries. Touch moves feed move, which turns offset
 * into whole-entry changes and reports each change through onSelecting. On lift, the remaining
 * offset plus a share of the fling velocity is rounded to whole entries, setDefault snaps there,
 * and onSelectEnd reports the final choice. onDraw renders from selected and offset alone, with
 * entry height always a fifth of the view height.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.ArrayList;

/**
 * Vertical picker wheel showing five entries with the selected one in the middle. Dragging and
 * flinging move the selection; it snaps to an entry when the finger lifts.
 */
public class WheelView extends View {
    private static final int SHOWN = 5;
    private ArrayList<String> data = new ArrayList<>();
    private int selected = 0;
    private float offset = 0, lastY;
    private OnSelectListener listener;
    private VelocityTracker tracker;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint linePaint = new Paint();

    public interface OnSelectListener {
        void onSelectEnd(int position, String text);

        void onSelecting(int position, String text);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.LTGRAY);
    }

    public void setData(ArrayList<String> data) {
        this.data = data;
        // Keeps the old selection when it still fits; an empty list gives index 0.
        selected = Math.min(selected, Math.max(0, data.size() - 1));
        invalidate();
    }

    public void setDefault(int index) {
        // Clamped to the list; with an empty list the min gives -1 and the max lifts it to 0.
        selected = Math.max(0, Math.min(index, data.size() - 1));
        offset = 0;
        invalidate();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    private float itemHeight() {
        return getHeight() / (float) SHOWN;
    }

    // Moves the selection by whole entries while the offset exceeds half an entry.
    private void move(float dy) {
        float h = itemHeight();
        int old = selected;
        offset += dy;
        // A downward drag makes offset positive and selects earlier entries; e.g. with h 40, an
        // offset of 50 steps up one entry and leaves 10. At either end of the list the loops stop,
        // and the clamp below caps the overshoot at half an entry.
        while (offset > h / 2 && selected > 0) {
            selected--;
            offset -= h;
        }
        while (offset < -h / 2 && selected < data.size() - 1) {
            selected++;
            offset += h;
        }
        offset = Math.max(-h / 2, Math.min(h / 2, offset));
        if (old != selected && listener != null) listener.onSelecting(selected, data.get(selected));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                tracker = VelocityTracker.obtain();
                tracker.addMovement(event);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                tracker.addMovement(event);
                move(event.getY() - lastY);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracker.addMovement(event);
                tracker.computeCurrentVelocity(1000);
                // Velocity is in pixels per second, and a fifth of it is added as extra travel,
                // e.g. 500 px/s adds 100 px.
                float fling = tracker.getYVelocity() * 0.2f;
                tracker.recycle();
                tracker = null;
                // With h 40, offset 15 and fling 100 the travel is 115, which rounds to 3, so the
                // selection moves three entries earlier. Offset 15 with no fling rounds to 0 and
                // only snaps back.
                int steps = Math.round((offset + fling) / itemHeight());
                // setDefault clamps the result to the list and zeroes offset, which finishes the
                // snap.
                setDefault(selected - steps);
                if (listener != null) listener.onSelectEnd(selected, data.get(selected));
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = itemHeight(), cx = getWidth() / 2f, cy = getHeight() / 2f;
        canvas.drawLine(0, cy - h / 2, getWidth(), cy - h / 2, linePaint);
        canvas.drawLine(0, cy + h / 2, getWidth(), cy + h / 2, linePaint);
        // Runs one entry past the five visible on each side, so entries sliding in under the
        // offset are drawn too.
        for (int i = -SHOWN / 2 - 1; i <= SHOWN / 2 + 1; i++) {
            int index = selected + i;
            if (index < 0 || index >= data.size()) continue;
            float y = cy + i * h + offset;
            // near is 1 at the centre and falls to 0 three entries away. It scales the text from
            // 55% down to 35% of entry height and fades it out.
            float near = Math.max(0, 1 - Math.abs(y - cy) / (h * 3));
            textPaint.setTextSize(h * (0.35f + 0.2f * near));
            textPaint.setColor(Color.argb((int) (255 * near), 0x33, 0x33, 0x33));
            // Placing the baseline a third of the text size below y roughly centres the glyphs in
            // their slot.
            canvas.drawText(data.get(index), cx, y + textPaint.getTextSize() / 3, textPaint);
        }
    }
}
