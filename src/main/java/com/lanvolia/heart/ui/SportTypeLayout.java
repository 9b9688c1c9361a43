/*
 * Shows three sport images (ride, run, walk) as a horizontal strip that the user drags sideways,
 * with one image snapping to the center. Measurement splits the width into three equal slots. The
 * first layout pass with nonzero sizes records each child's slot in items. Every later move goes
 * through shiftItems: it moves the recorded slots, re-lays each child narrowed by its distance
 * from the center, and recomputes index from the slot at the center. A drag moves the strip at
 * most one slot each way, and release snaps to the selected slot and reports index to the
 * listener.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvolia.heart.activefit.R;

import java.util.ArrayList;

public class SportTypeLayout extends RelativeLayout {
    /**
     * One ItemBounds per child, in child order; shiftItems reads them by child index, so they line
     * up with the children only after layoutItems has filled the list.
     */
    private ArrayList<ItemBounds> items;
    OnIndexChangeListener listener;
    float viewWidth, viewHeight;
    /**
     * itemSpacing stays zero until layoutItems sets it to itemWidth; it is both the distance
     * between slot centers and the drag limit used in onTouchEvent.
     */
    int itemWidth, itemSpacing = 0,
            viewHeightPx, index, activeWidth, activeHeight;
    /**
     * offset is the total horizontal drag, kept within ±itemSpacing; downX holds the raw x of the
     * last touch event, so each move applies only the change since the previous event.
     */
    float offset = 0, downX, downY;

    boolean laidOut;

    public SportTypeLayout(Context context) {
        super(context);
        initViews();
    }

    public SportTypeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SportTypeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Returns the inset applied to each side of a child. It is zero when the slot is centered,
     * grows linearly with distance from the view center, and is capped at (itemWidth -
     * activeWidth) / 2 one slot away. With itemWidth 100 and activeWidth 60 the cap is 20, and a
     * slot 50px off center gets 0.5 * 40 / 2 = 10, so the child is drawn 80 wide.
     */
    private int computeItemShift(ItemBounds item) {
        int half = (item.getLeft() / 2 + item.getRight() / 2) - (int) viewWidth / 2;

        half = Math.abs(half);

        int offset = (int) (((float) half / (float) itemSpacing) * (itemWidth - activeWidth ) / 2f);

        if (offset > (itemWidth - activeWidth) / 2) {
            return (itemWidth - activeWidth) / 2;
        }

        return offset;
    }

    private void initViews() {
        ImageView ride = new ImageView(getContext());
        ImageView run = new ImageView(getContext());
        ImageView walk = new ImageView(getContext());

        ride.setImageResource(R.drawable.sport_img_ride);
        walk.setImageResource(R.drawable.sport_img_walk);
        run.setImageResource(R.drawable.sport_img_run);

        this.addView(ride);
        this.addView(run);
        this.addView(walk);

        // Child 1 (run) starts selected, matching the slot that layoutItems places at the center.
        run.setSelected(true);
        index = 1;

        items = new ArrayList<>();
    }

    /**
     * Moves every recorded slot by shift pixels and re-lays its child with the computeItemShift
     * inset on both sides; a shift of 0 just reapplies the current positions.
     */
    private void shiftItems(int shift) {
        for (int i = 0; i < this.getChildCount(); i++) {
            ImageView child = (ImageView) getChildAt(i);

            ItemBounds bounds = items.get(i);

            bounds.setLeft(bounds.getLeft() + shift);
            bounds.setRight(bounds.getRight() + shift);

            child.layout(bounds.getLeft() + computeItemShift(bounds), bounds.getTop(), bounds.getRight() - computeItemShift(bounds), bounds.getBottom());

            items.set(i, bounds);

            // Runs for each child in turn, so index ends on whichever slot passes the center test;
            // children that fail leave index as it was.
            updateSelection(i, bounds);
        }
    }

    /**
     * Sets index when the slot's center lies strictly less than itemWidth / 2 from the view
     * center. With itemWidth 100 in a 300-wide view, a slot centered at 110 is 40 away and wins,
     * while one centered at 200 is exactly 50 away and does not.
     */
    private void updateSelection(int index, ItemBounds bounds) {
        int mid = (bounds.getLeft() / 2 + bounds.getRight() / 2);

        mid = Math.abs(mid);

        int diff = (int) (mid - viewWidth / 2);

        diff = Math.abs(diff);

        if (diff < itemWidth / 2) {
            this.index = index;
        }
    }

    /**
     * Rebuilds the slots: child i spans i * itemWidth to i * itemWidth + 2 * (itemWidth / 2) and
     * is 2 * itemWidth tall, centered vertically. With three children in a 300-wide view the
     * centers are 50, 150 and 250, so the middle child starts at the center.
     */
    private void layoutItems() {
        items.clear();

        for (int i = 0; i < this.getChildCount(); i++) {
            ImageView child = (ImageView) getChildAt(i);

            child.layout(i * itemWidth + itemWidth / 2 - itemWidth / 2, viewHeightPx / 2 - itemWidth,
                    i * itemWidth + itemWidth / 2 + itemWidth / 2, viewHeightPx / 2 + itemWidth);

            child.setAlpha(1.0f);

            ItemBounds bounds = new ItemBounds(i * itemWidth + itemWidth / 2 - itemWidth / 2, viewHeightPx / 2 - itemWidth,
                    i * itemWidth + itemWidth / 2 + itemWidth / 2, viewHeightPx / 2 + itemWidth);

            items.add(bounds);
        }

        // Must be set before shiftItems runs, because computeItemShift divides by it.
        itemSpacing = itemWidth;

        shiftItems(0);
    }

    /**
     * Shifts the whole strip so the selected slot's center lands on the view center; a center of
     * 110 in a 300-wide view gives a shift of +40.
     */
    private void centerSelected() {
        ItemBounds bounds = items.get(index);

        int offL = bounds.getLeft();
        int offR = bounds.getRight();

        int avg = (offL + offR) / 2;

        avg = -(avg - (int) (viewWidth / 2));

        shiftItems(avg);
    }

    public int getIndex() {
        return index;
    }

    public OnIndexChangeListener getListener() {
        return listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The slots are built on the first layout pass with nonzero sizes; later passes put the
        // children back on their slots, so a drag position is kept.
        if (itemWidth != 0 && viewHeightPx != 0) {
            if (!laidOut) {
                layoutItems();

                laidOut = true;
            }
            shiftItems(0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = this.getMeasuredWidth();
        viewHeight = this.getMeasuredHeight();
        // Integer division into equal slots, so a width of 301 with three children gives itemWidth
        // 100.
        itemWidth = (int) this.viewWidth / this.getChildCount();
        viewHeightPx = (int) viewHeight;

        // The narrowest a child gets, reached when its slot is a full slot away from the center.
        activeWidth = (int) (itemWidth * 0.6);
        activeHeight = (int) (viewHeightPx * 0.6);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float diffX = event.getRawX() - downX;

                downX = event.getRawX();

                // offset tracks the total drag from the centered position. Past ±itemSpacing it is
                // pinned and the part of the move beyond it is ignored, so the strip travels at
                // most one slot each way.
                offset += diffX;

                if (offset > itemSpacing || offset < -itemSpacing) {
                    // The part of this move that reaches the limit. With itemSpacing 100, offset
                    // 90 and a move of 30, offset becomes 120 and allowed is 30 - 20 = 10.
                    float allowed = diffX - (offset - (offset > 0 ? itemSpacing : -itemSpacing));

                    if (offset > 0) {
                        offset = itemSpacing;
                    } else if (offset < 0) {
                        offset = -itemSpacing;
                    }

                    shiftItems((int) allowed);
                    break;
                }

                // The cast drops fractions of a pixel on each move, so slot positions can drift
                // from offset; centerSelected on release removes the remainder.
                shiftItems((int) diffX);
                break;
            case MotionEvent.ACTION_UP:
                // Snaps offset to the resting value for the selected slot and shifts by the
                // difference: +itemSpacing puts child 0 at the center, -itemSpacing child 2, and 0
                // child 1.
                float toShift = 0f;

                if (index == 0) {
                    toShift = itemSpacing - offset;
                    offset = itemSpacing;
                } else if (index == 2) {
                    toShift = -itemSpacing - offset;
                    offset = -itemSpacing;
                } else if (index == 1) {
                    toShift = -offset;
                    offset = 0;
                }

                shiftItems((int) toShift);

                centerSelected();

                // The listener is called on every release, including a tap that leaves index
                // unchanged.
                if (listener != null) {
                    listener.onIndexChanged(index);
                }

                break;
        }

        // Returning true for every event keeps the move and up events of the gesture coming to
        // this layout.
        return true;
    }

    /**
     * Stores index without moving any slot; the next shiftItems, including the one on each layout
     * pass, recomputes it from the slot positions.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public void setListener(OnIndexChangeListener listener) {
        this.listener = listener;
    }

    public void setOnSelectListenr() {

    }

    public interface OnIndexChangeListener {
        void onIndexChanged(int index);
    }

    /**
     * A child's slot rectangle before the inset; only left and right change, because the strip
     * moves only horizontally.
     */
    class ItemBounds {
        int top, left, right, bottom;

        public ItemBounds(int left, int top, int right, int bottom) {
            this.top = top;
            this.left = left;
            this.right = right;
            this.bottom = bottom;
        }

        public int getTop() {
            return top;
        }

        public void setLeft(int left) {
            this.left = left;
        }

        public int getLeft() {
            return left;
        }

        public void setRight(int right) {
            this.right = right;
        }

        public int getRight() {
            return right;
        }

        public int getBottom() {
            return bottom;
        }

        @Override
        public String toString() {
            return new StringBuilder().append("L: ").append(getLeft()).append(" T: ").append(getTop()).append("R: ").append(getRight()).append(" B: ").append(getBottom()).toString();
        }
    }
}
