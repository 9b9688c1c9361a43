/*
 * Swaps the argument order and delegates, so both classes give identical pixel results.
 */
package com.lanvolia.heart.util;

import android.content.Context;

/**
 * dp to pixels, arguments in the other order than DensityUtil.dpToPx.
 */
public class DimensionUtil {

    public static int dpToPx(float dp, Context context) {
        return DensityUtil.dpToPx(context, dp);
    }
}
