/*
 * Five heart-rate zone constants; ordinal() runs from 0 to 4 in declared order.
 */
package com.lanvolia.heart.util;

/**
 * 心率区间：有氧、无氧、燃脂、心肺锻炼、心率示警（对应 r1..r5）。
 */
public enum HeartType {
    HEART_HAVE_OXYGEN, HEART_NO_OXYGEN, HEART_FAT_BURNING, HEART_EXERCISE, HEART_WARNING
}
