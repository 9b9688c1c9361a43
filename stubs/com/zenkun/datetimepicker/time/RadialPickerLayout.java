package com.zenkun.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TimePicker;

/**
 * Replacement for the zenkun date-time picker's RadialPickerLayout (not served by any registry):
 * the view of TimePickerDialog, here holding a plain android.widget.TimePicker.
 */
public class RadialPickerLayout extends FrameLayout {

    final TimePicker picker;

    public RadialPickerLayout(Context context) {
        super(context);
        // A platform TimePicker stands in for the library's drawn clock face.
        picker = new TimePicker(context);
        addView(picker);
    }
}
