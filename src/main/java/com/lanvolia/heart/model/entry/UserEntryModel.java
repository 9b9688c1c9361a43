/*
 * Holds the user's profile for upload. It is filled through setters, uid and email can be read
 * back, and toString() is both the request body and the value compared against the last upload.
 */
package com.lanvolia.heart.model.entry;

import com.google.gson.Gson;

/**
 * 上传 linksmart_userinfo 的用户资料；toString() 为上传的 JSON（也用来与上次上传的比较）。
 */
public class UserEntryModel {

    private int uid;
    private String imei;
    private String phoneOs;
    private String email;
    /**
     * height, weight, sex and birth are Strings, so their format is whatever the caller sets, and
     * each goes out quoted.
     */
    private String height;
    private String weight;
    private String name;
    private String sex;
    private String birth;
    private String app;

    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }

    public void setImei(String imei) { this.imei = imei; }
    public void setPhoneOs(String phoneOs) { this.phoneOs = phoneOs; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public void setHeight(String height) { this.height = height; }
    public void setWeight(String weight) { this.weight = weight; }
    public void setName(String name) { this.name = name; }
    public void setSex(String sex) { this.sex = sex; }
    public void setBirth(String birth) { this.birth = birth; }
    public void setApp(String app) { this.app = app; }

    @Override
    public String toString() {
        // Null fields are omitted, so a null value and an absent value give the same text. The
        // comparison with the last upload only sees the non-null fields.
        return new Gson().toJson(this);
    }
}
