package com.lanvolia.heart.util;

/**
 * 图表与统计的数据项：步数、距离、卡路里、运动时长、睡眠时长。
 */
public enum SportType {
    SPORT_STEPS, SPORT_DISTANCE, SPORT_CALORIE, SPORT_TIME, SPORT_SLEEP_TIME
}
