package com.lanvolia.heart.util;

import java.util.Calendar;
import java.util.Locale;

/**
 * DateUtils under a second name, plus the clock and pace texts.
 */
public class TimeUtil extends DateUtils {

    /** Minutes of the day as a clock text: 450 gives "07:30", or "07:30 AM" on a 12-hour clock. */
    public static String formatClockTime(int minutesOfDay, boolean use24Hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, minutesOfDay / 60 % 24);
        c.set(Calendar.MINUTE, minutesOfDay % 60);
        return new java.text.SimpleDateFormat(use24Hour ? "HH:mm" : "hh:mm a", Locale.getDefault())
                .format(c.getTime());
    }

    public static String formatPace(double seconds) {
        return formatSeconds(seconds);
    }

    public static String getWeekLabel(String yyyyMMdd) {
        return formatWeekday(yyyyMMdd);
    }
}
