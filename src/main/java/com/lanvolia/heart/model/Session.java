/*
 * Holds the current user's profile, goals and bound-band details as a single Serializable bean
 * that is stored whole. The string fields start as "", so their getters return null only if a
 * setter was given null. targetSleep is in minutes: sleepTargetHours divides it by 60 for the
 * chart target line. runBind is transient, so Java serialization skips it and a restored session
 * reads false.
 */
package com.lanvolia.heart.model;

import java.io.Serializable;

/**
 * 当前用户与绑定手环的信息，整体存储（PARAM_SESSION）。
 */
public class Session implements Serializable {

    private int uid;
    /**
     * Starts empty, which is the value a session holds before any band has been bound.
     */
    private String bluetoothDeviceId = "";
    private String bluetoothDeviceName = "";
    private String deviceImagePath = "";
    private String nick_name = "";
    private String sex = "";
    private String birth = "";
    private String age = "";
    private String height = "";
    private String weight = "";
    private String englishHeight = "";
    private String englishWeight = "";
    private int targetSteps;
    /**
     * Sleep goal in minutes; 480 gives an 8-hour target line on the week and month charts.
     */
    private int targetSleep;
    private String url = "";
    private String firmware = "";
    private String firmwareFileName = "";
    private String city = "";
    private String cityId = "";
    // binding in progress, not meant to be kept
    private transient boolean runBind;

    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }

    public String getBluetoothDeviceId() { return bluetoothDeviceId; }
    public void setBluetoothDeviceId(String bluetoothDeviceId) { this.bluetoothDeviceId = bluetoothDeviceId; }

    public String getBluetoothDeviceName() { return bluetoothDeviceName; }
    public void setBluetoothDeviceName(String bluetoothDeviceName) { this.bluetoothDeviceName = bluetoothDeviceName; }

    public String getDeviceImagePath() { return deviceImagePath; }
    public void setDeviceImagePath(String deviceImagePath) { this.deviceImagePath = deviceImagePath; }

    public String getNick_name() { return nick_name; }
    public void setNick_name(String nick_name) { this.nick_name = nick_name; }

    public String getSex() { return sex; }
    public void setSex(String sex) { this.sex = sex; }

    public String getBirth() { return birth; }
    public void setBirth(String birth) { this.birth = birth; }

    public String getAge() { return age; }
    public void setAge(String age) { this.age = age; }

    public String getHeight() { return height; }
    public void setHeight(String height) { this.height = height; }

    public String getWeight() { return weight; }
    public void setWeight(String weight) { this.weight = weight; }

    public String getEnglishHeight() { return englishHeight; }
    public void setEnglishHeight(String englishHeight) { this.englishHeight = englishHeight; }

    public String getEnglishWeight() { return englishWeight; }

    public int getTargetSteps() { return targetSteps; }
    public void setTargetSteps(int targetSteps) { this.targetSteps = targetSteps; }

    public int getTargetSleep() { return targetSleep; }
    public void setTargetSleep(int targetSleep) { this.targetSleep = targetSleep; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getFirmware() { return firmware; }
    public void setFirmware(String firmware) { this.firmware = firmware; }

    public String getFirmwareFileName() { return firmwareFileName; }
    public void setFirmwareFileName(String firmwareFileName) { this.firmwareFileName = firmwareFileName; }

    public void setCity(String city) { this.city = city; }

    public String getCityId() { return cityId; }
    public void setCityId(String cityId) { this.cityId = cityId; }

    public boolean isRunBind() { return runBind; }
    public void setRunBind(boolean runBind) { this.runBind = runBind; }
}
