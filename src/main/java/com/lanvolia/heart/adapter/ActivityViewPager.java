/*
 * A plain ViewPager subclass that only passes its two constructors on to ViewPager, so all paging
 * behaviour is ViewPager's own.
 */
package com.lanvolia.heart.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the activity pages in ActivityFragment.
 */
public class ActivityViewPager extends ViewPager {

    public ActivityViewPager(Context context) {
        super(context);
    }

    public ActivityViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
