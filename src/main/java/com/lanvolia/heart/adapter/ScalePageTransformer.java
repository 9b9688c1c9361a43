/*
 * Scales ViewPager pages by their distance from the center. The position is clamped to -1..1 and
 * turned into a factor running from 0 at the edges to 1 at the center. The centered page is drawn
 * at 1.1 wide by 1.0 tall, neighbours at 0.6 both ways, and a page halfway at 0.85 by 0.8.
 */
package com.lanvolia.heart.adapter;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScalePageTransformer implements ViewPager.PageTransformer
{
    @Override
    public void transformPage(View view, float position)
    {
        if (position < -1)
            position = -1;
        else if (position > 1)
            position = 1;
        float rotate = (position < 0 ? 1 + position : 1 - position);
        view.setScaleX((float) (0.6f + rotate * 0.5f));
        view.setScaleY(0.6f + rotate * 0.4f);
    }
}
