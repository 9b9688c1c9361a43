/*
 * Stores five int fields, each written only through its own setter; the class declares no getter
 * for them and inherits everything else from Result.
 */
package com.melsavia.android_melsavia_ble.model;

public class UserInfo extends Result {

    private int height, weight, gender, age, target;

    public void setHeight(int height) { this.height = height; }
    public void setWeight(int weight) { this.weight = weight; }
    public void setGender(int gender) { this.gender = gender; }
    public void setAge(int age) { this.age = age; }
    public void setTarget(int target) { this.target = target; }
}
