/*
 * Declares only the callback that a row adapter calls with the clicked view and the row position.
 */
package com.lanvolia.heart.adapter;

import android.view.View;

/**
 * Holder of the listener for the swipe-revealed right part of a list row.
 */
public abstract class RightClickAdapter {

    public interface OnRightClickListener {
        void onRightClick(View v, int position);
    }
}
