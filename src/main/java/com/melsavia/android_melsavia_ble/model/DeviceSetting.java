/*
 * Holds the band's user and device settings as plain ints, built through a chain of telescoping
 * constructors. Each shorter constructor calls the next longer one with 0 for its missing trailing
 * arguments, so every path ends in the fifteen-argument constructor, which alone assigns the
 * fields. Nothing here reads the fields back; they leave only through Result's JSON output.
 */
package com.melsavia.android_melsavia_ble.model;

/** Settings stored on the band (0x19); shorter answers leave the later fields 0. */
public class DeviceSetting extends Result {

    private int sex, height, weight, age, dis, sportGoal, sleepGoal, language, type, screen,
            drinkStatus, warningType, goalRuntime, antiLost, heartmode;

    /**
     * Seven-argument form: sets language, type and screen to 0, then the longer constructors it
     * passes through add 0 for drinkStatus, warningType, goalRuntime, antiLost and heartmode.
     */
    public DeviceSetting(int sex, int height, int weight, int age, int dis, int sportGoal, int sleepGoal) {
        this(sex, height, weight, age, dis, sportGoal, sleepGoal, 0, 0, 0);
    }

    public DeviceSetting(int sex, int height, int weight, int age, int dis, int sportGoal, int sleepGoal,
                         int language, int type, int screen) {
        this(sex, height, weight, age, dis, sportGoal, sleepGoal, language, type, screen, 0);
    }

    public DeviceSetting(int sex, int height, int weight, int age, int dis, int sportGoal, int sleepGoal,
                         int language, int type, int screen, int drinkStatus) {
        this(sex, height, weight, age, dis, sportGoal, sleepGoal, language, type, screen, drinkStatus, 0, 0);
    }

    public DeviceSetting(int sex, int height, int weight, int age, int dis, int sportGoal, int sleepGoal,
                         int language, int type, int screen, int drinkStatus, int warningType, int goalRuntime) {
        this(sex, height, weight, age, dis, sportGoal, sleepGoal, language, type, screen, drinkStatus, warningType, goalRuntime, 0);
    }

    public DeviceSetting(int sex, int height, int weight, int age, int dis, int sportGoal, int sleepGoal,
                         int language, int type, int screen, int drinkStatus, int warningType, int goalRuntime,
                         int antiLost) {
        this(sex, height, weight, age, dis, sportGoal, sleepGoal, language, type, screen, drinkStatus, warningType, goalRuntime, antiLost, 0);
    }

    /**
     * The only constructor that writes fields; every caller in the chain must pass arguments in
     * this exact order, because all of them are ints and a swapped pair would still compile.
     */
    public DeviceSetting(int sex, int height, int weight, int age, int dis, int sportGoal, int sleepGoal,
                         int language, int type, int screen, int drinkStatus, int warningType, int goalRuntime,
                         int antiLost, int heartmode) {
        this.sex = sex;
        this.height = height;
        this.weight = weight;
        this.age = age;
        this.dis = dis;
        this.sportGoal = sportGoal;
        this.sleepGoal = sleepGoal;
        this.language = language;
        this.type = type;
        this.screen = screen;
        this.drinkStatus = drinkStatus;
        this.warningType = warningType;
        this.goalRuntime = goalRuntime;
        this.antiLost = antiLost;
        this.heartmode = heartmode;
    }
}
