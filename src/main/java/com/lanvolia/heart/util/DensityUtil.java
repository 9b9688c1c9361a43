/*
 * Static helpers that scale between dp and pixels using the display density, rounding to the
 * nearest whole number. They also read a photo's EXIF orientation tag as a rotation in degrees.
 */
package com.lanvolia.heart.util;

import android.content.Context;
import android.media.ExifInterface;

/**
 * dp/px conversion (dip2px, dp2px and dpToPx are one conversion) and photo orientation.
 */
public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel; 3 dp at
        // density 1.5 is 4.5, which gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int pxToDp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Degrees the photo at path must be turned to stand upright, from its EXIF data; 0 if unknown. */
    public static int getPhotoRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Normal, undefined and mirrored orientations all count as 0.
                default:
                    return 0;
            }
        } catch (Exception e) {
            // An unreadable file or path also ends here with 0.
            return 0;
        }
    }
}
