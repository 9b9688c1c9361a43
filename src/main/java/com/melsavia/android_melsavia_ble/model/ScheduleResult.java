/*
 * Carries either a result value set afterwards or calories, distance and steps fixed by the
 * three-argument constructor; fields not set stay 0.
 */
package com.melsavia.android_melsavia_ble.model;

/** Goal achievement (0x1d) or the achieved calories, distance and steps (0x1e). */
public class ScheduleResult extends Result {

    private int result, cals, distance, steps;

    public ScheduleResult() {
    }

    public ScheduleResult(int cals, int distance, int steps) {
        this.cals = cals;
        this.distance = distance;
        this.steps = steps;
    }

    public void setResult(int result) { this.result = result; }
}
