/*
 * Turns off the extra font padding so the text box sits close to the glyphs above and below.
 */
package com.lanvolia.heart.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView of the sport detail values (number and unit as one Spannable).
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIncludeFontPadding(false);
    }
}
