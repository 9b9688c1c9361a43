package com.lanvolia.heart.util;

import com.lanvolia.heart.activefit.R;

/**
 * Sport types a target can be set for. sportValue is the code stored and sent to the band (7 is
 * the band's running, which has no target type). energy is kcal per step for walking, per count
 * for the counted types, and per minute for the others. The model filters in SportTypeActivity
 * pick positions in values(), so the order is fixed.
 */
public enum SportNewType {
    SPORT_TYPE_WALKING(1, R.string.sport_walking, R.drawable.walk_icon, 0.04),
    SPORT_TYPE_SITUP(2, R.string.sport_situp, R.drawable.sit_up_icon, 0.3),
    SPORT_TYPE_PUSHUP(3, R.string.sport_pushup, R.drawable.push_up_icon, 0.4),
    SPORT_TYPE_JUMP(4, R.string.sport_jump, R.drawable.skipping_icon, 0.1),
    SPORT_TYPE_CLIMB(5, R.string.sport_climb, R.drawable.climb_icon, 8),
    SPORT_TYPE_PULLUP(6, R.string.sport_pullup, R.drawable.pull_up_icon, 0.5),
    SPORT_TYPE_BADMINTON(8, R.string.sport_badminton, R.drawable.badminton_icon, 6),
    SPORT_TYPE_BASKETBALL(9, R.string.sport_basketball, R.drawable.basketball_icon, 8),
    SPORT_TYPE_FOOTBALL(10, R.string.sport_football, R.drawable.football_icon, 9),
    SPORT_TYPE_SWIM(11, R.string.sport_swim, R.drawable.swin_icon, 9),
    SPORT_TYPE_VOLLEYBALL(12, R.string.sport_volleyball, R.drawable.vollegball_icon, 4),
    SPORT_TYPE_TABLE_TENNIS(13, R.string.sport_table_tennis, R.drawable.table_tennis_icon, 4),
    SPORT_TYPE_BOWLING(14, R.string.sport_bowling, R.drawable.bowling_icon, 3),
    SPORT_TYPE_TENNIS(15, R.string.sport_tennis, R.drawable.tennis_icon, 8),
    SPORT_TYPE_RIDING(16, R.string.sport_riding, R.drawable.riding_icon, 7),
    SPORT_TYPE_SKIING(17, R.string.sport_skiing, R.drawable.skiing_icon, 7),
    SPORT_TYPE_SKATING(18, R.string.sport_skating, R.drawable.stating_icon, 7),
    SPORT_TYPE_ROCK_CLIMBING(19, R.string.sport_rock_climbing, R.drawable.rock_climbing_icon, 9),
    SPORT_TYPE_BODY_BUILDING(20, R.string.sport_body_building, R.drawable.body_building_icon, 6),
    SPORT_TYPE_DANCE(21, R.string.sport_dance, R.drawable.dance_icon, 5),
    SPORT_TYPE_FLAT_BRACE(22, R.string.sport_flat_brace, R.drawable.flat_brace_icon, 4),
    SPORT_TYPE_BODY_EXERCISE(23, R.string.sport_body_exercise, R.drawable.bady_exercise_icon, 4),
    SPORT_TYPE_YOGA(24, R.string.sport_yoga, R.drawable.yoga_icon, 3),
    SPORT_TYPE_SHUTTLECOCK(25, R.string.sport_shuttlecock, R.drawable.shuttlecock_icon, 4),
    SPORT_TYPE_POWER_WALK(26, R.string.sport_power_walk, R.drawable.powerwalk_icon, 5);

    private final int sportValue;
    private final int sportName;
    private final int sportRes;
    private final double energy;

    SportNewType(int sportValue, int sportName, int sportRes, double energy) {
        this.sportValue = sportValue;
        this.sportName = sportName;
        this.sportRes = sportRes;
        this.energy = energy;
    }

    public int getSportValue() {
        return sportValue;
    }

    public int getSportName() {
        return sportName;
    }

    public int getSportRes() {
        return sportRes;
    }

    public double getEnergy() {
        return energy;
    }
}
