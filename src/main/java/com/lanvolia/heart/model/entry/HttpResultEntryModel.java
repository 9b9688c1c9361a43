/*
 * Target for parsing the firmware check reply. Only code, version and path can be read back.
 */
package com.lanvolia.heart.model.entry;

/**
 * 固件检查的返回：code 为 0 时带 version、serial 和下载地址 path。
 */
public class HttpResultEntryModel {

    /**
     * code is an Integer, so a reply without it leaves null here. Comparing it to 0 needs a null
     * check first, or unboxing throws.
     */
    private Integer code;
    private String version;
    private String serial;
    private String path;

    public Integer getCode() { return code; }
    public void setCode(Integer code) { this.code = code; }

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    public void setSerial(String serial) { this.serial = serial; }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
}
