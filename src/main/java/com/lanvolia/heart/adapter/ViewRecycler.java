/*
 * Stores detached pager pages in one SparseArray per view type, keyed by the position each page
 * last showed. setViewTypeCount must run first: until then every type is out of range, so pages
 * are dropped and lookups return null.
 */
package com.lanvolia.heart.adapter;

import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the pages a RecyclingPagerAdapter destroyed, one heap per view type, and hands them back
 * as convertView. A page's own position is preferred.
 */
public class ViewRecycler {
    private static final int MAX_SCRAP = 3;
    private List<SparseArray<View>> scrapViews = new ArrayList<>();

    public void setViewTypeCount(int viewTypeCount) {
        scrapViews.clear();
        for (int i = 0; i < viewTypeCount; i++) {
            scrapViews.add(new SparseArray<View>());
        }
    }

    public View getScrapView(int position, int viewType) {
        if (viewType < 0 || viewType >= scrapViews.size()) return null;
        SparseArray<View> heap = scrapViews.get(viewType);
        if (heap.size() == 0) return null;
        int index = heap.indexOfKey(position);
        // When no page is kept for this position, the one with the highest position is taken,
        // because SparseArray keeps its keys in ascending order.
        if (index < 0) index = heap.size() - 1;
        View view = heap.valueAt(index);
        // The page is removed so the same page is never handed out twice.
        heap.removeAt(index);
        return view;
    }

    public void addScrapView(View view, int position, int viewType) {
        if (viewType >= 0 && viewType < scrapViews.size()) {
            // A second page at the same position replaces the first.
            scrapViews.get(viewType).put(position, view);
        }
    }

    // Before a data change the positions of kept pages no longer mean anything; only a few are kept.
    public void scrapActiveViews() {
        for (SparseArray<View> heap : scrapViews) {
            while (heap.size() > MAX_SCRAP) {
                // Index 0 holds the lowest position, so the three highest positions are the ones
                // kept.
                heap.removeAt(0);
            }
        }
    }
}
