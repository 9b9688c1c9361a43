/*
 * Adds list-style view recycling to a PagerAdapter. Pages leaving the pager are removed and handed
 * to a ViewRecycler by view type. instantiateItem asks the recycler for a scrap view, passes it to
 * getView as the convertView and adds the result to the container. Subclasses implement getView
 * and may override the view-type hooks.
 */
package com.lanvolia.heart.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclingPagerAdapter extends PagerAdapter {

    private final ViewRecycler recycler;

    public RecyclingPagerAdapter() {
        this(new ViewRecycler());
    }

    RecyclingPagerAdapter(ViewRecycler viewRecycler) {
        recycler = viewRecycler;
        // Called from the constructor, so a subclass override of getViewTypeCount runs before that
        // subclass's own fields are set and must not rely on them.
        viewRecycler.setViewTypeCount(getViewTypeCount());
    }

    public abstract View getView(int position, View convertView, ViewGroup container);

    public int getItemViewType(int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        int viewType = getItemViewType(position);
        View view = null;
        // -1 marks a view type that is never recycled
        if (viewType != -1) {
            view = recycler.getScrapView(position, viewType);
        }
        view = getView(position, view, container);
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        int viewType = getItemViewType(position);
        if (viewType != -1) {
            recycler.addScrapView(view, position, viewType);
        }
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so an identity check is enough to match a
        // view to its item.
        return view == object;
    }

    @Override
    public void notifyDataSetChanged() {
        // Active views are scrapped before the pager asks for items again, so they can come back
        // as convertViews when pages are rebound.
        recycler.scrapActiveViews();
        super.notifyDataSetChanged();
    }
}
