/*
 * Turns list rows into sliding items. One track method sees every touch, from both the intercept
 * callback and the touch callback. On the down event it notes which row was hit; once a move is
 * clearly horizontal, it scrolls that row's content left by up to rightViewWidth. Fields carry
 * state between events: start point, starting scroll, swiping flag and touched row. openedItem
 * remembers the one row left open, so a touch on another row or hideRightView can scroll it back
 * to 0.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView whose rows slide left on a horizontal swipe to show a right part getRightViewWidth()
 * px wide. One row is open at a time; touching another row closes it.
 */
public class SwipeListView extends ListView {
    private int rightViewWidth;
    private int touchSlop;
    private View openedItem, touchedItem;
    private float downX, downY;
    private int startScroll;
    private boolean swiping;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 80 dp converted to pixels and truncated; at density 2.0 this is 160 px.
        rightViewWidth = (int) (80 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getRightViewWidth() {
        return rightViewWidth;
    }

    public void hideRightView() {
        if (openedItem != null) openedItem.scrollTo(0, 0);
        openedItem = null;
    }

    public void closeOpenedItems() {
        hideRightView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return track(ev) || super.onTouchEvent(ev);
    }

    private boolean track(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                swiping = false;
                int position = pointToPosition((int) x, (int) y);
                // pointToPosition gives -1 when no row is under the point, and header rows sit
                // below getHeaderViewsCount, so both cases leave touchedItem null. getChildAt
                // wants an index among the attached children, hence subtracting the first visible
                // position.
                touchedItem = position >= getHeaderViewsCount() ? getChildAt(position - getFirstVisiblePosition()) : null;
                if (openedItem != null && openedItem != touchedItem) hideRightView();
                // Remembering the row's current scroll lets a drag continue from an already open
                // row instead of jumping back to 0.
                startScroll = touchedItem == null ? 0 : touchedItem.getScrollX();
                // Returning false lets the list handle the down normally, so taps and vertical
                // scrolling still work until a swipe is recognised.
                return false;
            case MotionEvent.ACTION_MOVE:
                // A swipe starts only once the finger has passed the system touch slop
                // horizontally and moved more across than down.
                if (!swiping && touchedItem != null && Math.abs(x - downX) > touchSlop
                        && Math.abs(x - downX) > Math.abs(y - downY)) {
                    swiping = true;
                    // Resetting downX here starts the row moving from where the swipe was
                    // recognised, rather than jumping by the slop distance.
                    downX = x;
                    // stops the list's own press and scroll handling of this gesture
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // Moving the finger left grows the scroll: with start 0, width 160 and the
                    // finger 100 px left, scroll is 100, and the clamp keeps it within 0 to 160.
                    int scroll = startScroll + (int) (downX - x);
                    touchedItem.scrollTo(Math.max(0, Math.min(rightViewWidth, scroll)), 0);
                }
                // While swiping, true is returned, so the intercept call takes the rest of the
                // gesture away from the row's children.
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) return false;
                swiping = false;
                // The row snaps to whichever end is nearer: scrolled 100 of 160 passes 80 and
                // opens fully, while 60 closes.
                boolean open = touchedItem.getScrollX() > rightViewWidth / 2;
                touchedItem.scrollTo(open ? rightViewWidth : 0, 0);
                openedItem = open ? touchedItem : null;
                return true;
        }
        return false;
    }
}
