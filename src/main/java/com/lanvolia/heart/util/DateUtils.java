/*
 * Converts between epoch milliseconds, Date objects and day texts, using Calendar and a fresh
 * SimpleDateFormat per call in the default locale and time zone. Field getters share one static
 * Calendar guarded by the class lock. Week maths uses a separate Monday-first calendar whose first
 * week has at least four days. Day arithmetic goes through addDays, which parses, adds on a
 * Calendar so month and year boundaries roll over, then formats back. Most public methods are thin
 * aliases over these core steps, and unreadable input comes back as null, 0, an empty string or
 * the input itself.
 */
package com.lanvolia.heart.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. Days travel as yyyyMMdd texts or numbers, weeks start on Monday, and the field
 * getters give the month counted from 1. Several names below are the same operation.
 */
public class DateUtils {

    private static final String DAY = "yyyyMMdd";
    private static final String DISPLAY = "dd.MM.yyyy";

    /**
     * Shared and mutable, so it is only read through synchronized methods; refreshCalendar
     * replaces it under the same lock.
     */
    private static Calendar calendar = Calendar.getInstance();

    private static Calendar weekCalendar() {
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        // A Monday start with at least four days in the first week gives ISO-style week numbers.
        c.setMinimalDaysInFirstWeek(4);
        return c;
    }

    /** Picks up a changed time zone or locale for the field getters. */
    public static synchronized void refreshCalendar() {
        calendar = Calendar.getInstance();
    }

    /**
     * Uses the caller's Calendar without locking. MONTH is shifted by one, so March, stored as 2,
     * comes back as 3.
     */
    public static int getCalendarField(Calendar c, long millis, int field) {
        c.setTimeInMillis(millis);
        int value = c.get(field);
        return field == Calendar.MONTH ? value + 1 : value;
    }

    public static synchronized int getCalendarField(long millis, int field) {
        return getCalendarField(calendar, millis, field);
    }

    public static int getDateField(long millis, int field) {
        return getCalendarField(millis, field);
    }

    public static int getField(long millis, int field) {
        return getCalendarField(millis, field);
    }

    public static int getTimeField(long millis, int field) {
        return getCalendarField(millis, field);
    }

    public static int getDay() {
        return getCalendarField(System.currentTimeMillis(), Calendar.DAY_OF_MONTH);
    }

    public static int getMonth() {
        return getCalendarField(System.currentTimeMillis(), Calendar.MONTH);
    }

    public static int getYear() {
        return getCalendarField(System.currentTimeMillis(), Calendar.YEAR);
    }

    public static int getCurrentYear() {
        return getYear();
    }

    public static String formatDate(long millis, String pattern) {
        // A new SimpleDateFormat per call, since instances keep parse state and are not
        // thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String format(long millis, String pattern) {
        return formatDate(millis, pattern);
    }

    public static String formatMillis(long millis, String pattern) {
        return formatDate(millis, pattern);
    }

    public static String formatTime(long millis, String pattern) {
        return formatDate(millis, pattern);
    }

    /** Today, yyyyMMdd. */
    public static String getToday() {
        return formatDate(System.currentTimeMillis(), DAY);
    }

    public static int getCurrentDate() {
        // e.g. "20240301" becomes the number 20240301.
        return Integer.parseInt(getToday());
    }

    public static int getDateKey() {
        return getCurrentDate();
    }

    public static String getCurrentTime() {
        return formatDate(System.currentTimeMillis(), "HH:mm");
    }

    /** Null when the text is not a date in that pattern. */
    public static Date parseDate(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    public static Date parseDate(String yyyyMMdd) {
        return parseDate(yyyyMMdd, DAY);
    }

    public static Date parseDate(String yyyyMMdd, Context context) {
        return parseDate(yyyyMMdd);
    }

    public static Date getDisplayDate(String yyyyMMdd, Context context) {
        return parseDate(yyyyMMdd);
    }

    /** 0 when the text is not a date in that pattern. */
    public static long parseToMillis(String date, String pattern) {
        Date d = parseDate(date, pattern);
        return d == null ? 0 : d.getTime();
    }

    public static long toTimestamp(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field including milliseconds. month is taken from 1, so (2024, 3, 1,
        // 0, 0, 0) is midnight on 1 March in local time.
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTimeInMillis();
    }

    public static String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat(DISPLAY, Locale.getDefault()).format(date);
    }

    public static String formatDisplay(Date date) {
        return formatDate(date);
    }

    /** yyyyMMdd shown as dd.MM.yyyy. */
    public static String convertDate(String yyyyMMdd) {
        return formatDate(parseDate(yyyyMMdd));
    }

    public static String formatDay(String yyyyMMdd) {
        return convertDate(yyyyMMdd);
    }

    /** A dd.MM.yyyy text in another pattern. */
    public static String formatWithPattern(String displayDate, String pattern) {
        // The input must be dd.MM.yyyy; e.g. "01.03.2024" with "yyyy-MM-dd" gives "2024-03-01",
        // and unreadable input gives an empty string.
        Date d = parseDate(displayDate, DISPLAY);
        return d == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(d);
    }

    public static String formatShortDate(String yyyyMMdd) {
        Date d = parseDate(yyyyMMdd);
        return d == null ? "" : new SimpleDateFormat("dd.MM", Locale.getDefault()).format(d);
    }

    public static String toTitleDate(String displayDate) {
        return displayDate;
    }

    public static Date fromTitleDate(String title) {
        return parseDate(title, DISPLAY);
    }

    public static String toDayValue(Date date) {
        return date == null ? "" : new SimpleDateFormat(DAY, Locale.getDefault()).format(date);
    }

    /** Short weekday name of a yyyyMMdd day, for chart labels. */
    public static String formatWeekday(String yyyyMMdd) {
        Date d = parseDate(yyyyMMdd);
        // Weekday names follow the default locale.
        return d == null ? "" : new SimpleDateFormat("EEE", Locale.getDefault()).format(d);
    }

    public static String getDayLabel(String yyyyMMdd) {
        return formatWeekday(yyyyMMdd);
    }

    /** The day that many days later (negative: earlier); the input back if unreadable. */
    private static String addDays(String date, String pattern, int days) {
        Date d = parseDate(date, pattern);
        if (d == null) {
            return date;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Calendar.add rolls over month and year, e.g. nextDay("20231231") gives "20240101".
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(c.getTime());
    }

    private static String addDays(String yyyyMMdd, int days) {
        return addDays(yyyyMMdd, DAY, days);
    }

    public static String nextDay(String yyyyMMdd) {
        return addDays(yyyyMMdd, 1);
    }

    public static String previousDay(String yyyyMMdd) {
        return addDays(yyyyMMdd, -1);
    }

    public static String getNextDay(String yyyyMMdd) {
        return nextDay(yyyyMMdd);
    }

    public static String getPreviousDay(String yyyyMMdd) {
        return previousDay(yyyyMMdd);
    }

    public static String getPreviousDate(String yyyyMMdd) {
        return previousDay(yyyyMMdd);
    }

    public static String getNextDay(String date, String pattern) {
        return addDays(date, pattern, 1);
    }

    public static String getPreviousDay(String date, String pattern) {
        return addDays(date, pattern, -1);
    }

    /** The day that many days before, e.g. (20240301, 1) gives 20240229. */
    public static String offsetDate(String yyyyMMdd, int days) {
        return addDays(yyyyMMdd, -days);
    }

    public static String buildKey(String dateKey, int days) {
        return offsetDate(dateKey, days);
    }

    /** Monday of the week holding the day. */
    public static String getWeekFirstDay(String yyyyMMdd) {
        Date d = parseDate(yyyyMMdd);
        if (d == null) {
            return yyyyMMdd;
        }
        Calendar c = weekCalendar();
        c.setTime(d);
        // In the Monday-first calendar, setting DAY_OF_WEEK to Monday moves back within the same
        // week, so Sunday 20240303 gives 20240226.
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return toDayValue(c.getTime());
    }

    /** Sunday of the week holding the day. */
    public static String getWeekLastDay(String yyyyMMdd) {
        // Six days after that Monday; e.g. any day from 20240226 to 20240303 gives 20240303.
        return addDays(getWeekFirstDay(yyyyMMdd), 6);
    }

    public static String getWeekStart(String yyyyMMdd) {
        return getWeekFirstDay(yyyyMMdd);
    }

    public static String getWeekEnd(String yyyyMMdd) {
        return getWeekLastDay(yyyyMMdd);
    }

    public static String weekEndDate(String yyyyMMdd) {
        return getWeekLastDay(yyyyMMdd);
    }

    public static String getCurrentWeek() {
        return getWeekFirstDay(getToday());
    }

    public static String getCurrentWeekStart() {
        return getCurrentWeek();
    }

    public static String getDateInWeek(String weekStart, int index) {
        // Index 0 is the week start itself and 6 the last day.
        return addDays(weekStart, index);
    }

    /** Week of the year, weeks starting on Monday. */
    public static int weekOfDate(Date date) {
        Calendar c = weekCalendar();
        // A null date, such as from an unreadable text, falls back to now.
        c.setTime(date == null ? new Date() : date);
        return c.get(Calendar.WEEK_OF_YEAR);
    }

    public static int getWeekOfDate(String yyyyMMdd) {
        return weekOfDate(parseDate(yyyyMMdd));
    }

    public static int getWeekOfDateString(String yyyyMMdd) {
        return getWeekOfDate(yyyyMMdd);
    }

    public static int weekOf(String yyyyMMdd) {
        return getWeekOfDate(yyyyMMdd);
    }

    public static int getWeek(long millis) {
        return weekOfDate(new Date(millis));
    }

    /** 0 Sunday, 1 Monday ... 6 Saturday (modulo daysInWeek). */
    public static int getDayOfWeekIndex(long millis, int daysInWeek) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7; subtracting 1 gives 0 to 6, which a modulo of 7
        // leaves unchanged.
        return (c.get(Calendar.DAY_OF_WEEK) - 1) % daysInWeek;
    }

    public static int dayOfWeekIndex(long millis, int daysInWeek) {
        return getDayOfWeekIndex(millis, daysInWeek);
    }

    /** Days in the month; the month counted from 0. */
    public static int getDaysInMonth(int year, int month0) {
        Calendar c = Calendar.getInstance();
        // clear resets the time fields before set; e.g. (2024, 1) is February 2024 and gives 29.
        c.clear();
        c.set(year, month0, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** The month (1 to 12) after this one, December wrapping to January. */
    public static int getNextMonth(int month, int year) {
        // The year argument is not used; 12 gives 1.
        return month >= 12 ? 1 : month + 1;
    }

    public static int getPreviousMonth(int month, int year) {
        return month <= 1 ? 12 : month - 1;
    }

    /** Whole years from the birth date to today; 0 if the date can't be read. */
    public static int getAge(String birth, String pattern) {
        Date d = parseDate(birth, pattern);
        if (d == null) {
            return 0;
        }
        Calendar born = Calendar.getInstance();
        born.setTime(d);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        // Comparing month*100+day tells whether this year's birthday has passed. Born on 15 June
        // with today 14 June gives 514 < 515, so one year is taken off.
        if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH)
                < born.get(Calendar.MONTH) * 100 + born.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        // A birth date later than today gives a negative count, which is returned as 0.
        return Math.max(age, 0);
    }

    public static String formatTwoDigits(int value) {
        // Delegates to CommonUtil.padTwoDigits; all the two-digit aliases below end here.
        return CommonUtil.padTwoDigits(value);
    }

    public static String padTwoDigits(int value) {
        return formatTwoDigits(value);
    }

    public static String padTwo(int value) {
        return formatTwoDigits(value);
    }

    public static String twoDigits(int value) {
        return formatTwoDigits(value);
    }

    public static String formatTimeUnit(int value) {
        return formatTwoDigits(value);
    }

    /** Seconds as h:mm:ss, or mm:ss under an hour. */
    public static String formatSeconds(double seconds) {
        // Rounded to whole seconds first; 3725.4 gives 1:02:05, and 125 gives 02:05.
        int total = (int) Math.round(seconds);
        int h = total / 3600;
        int m = total % 3600 / 60;
        int s = total % 60;
        return (h > 0 ? h + ":" + formatTwoDigits(m) : formatTwoDigits(m)) + ":" + formatTwoDigits(s);
    }

    public static String formatDuration(double seconds) {
        return formatSeconds(seconds);
    }
}
