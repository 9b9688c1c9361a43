/*
 * Records one pending range of band GNSS sequence numbers for a date and device, with a flag that
 * marks the range as uploaded.
 */
package com.lanvolia.heart.model.entry;

import java.io.Serializable;

/**
 * 待上传的手环 GNSS 序号范围 [start, end)，end 超过 2047 时回绕。
 */
public class GpsToolModel implements Serializable {

    /**
     * start is fixed at construction, while end and uploaded have setters. A range can therefore
     * grow and be marked as sent in place.
     */
    private int start;
    private int end;
    private long date;
    private String bluetoothId;
    private boolean uploaded;
    private long createTime;

    public GpsToolModel(int start, int end, long date, String bluetoothId, boolean uploaded, long createTime) {
        this.start = start;
        this.end = end;
        this.date = date;
        this.bluetoothId = bluetoothId;
        this.uploaded = uploaded;
        this.createTime = createTime;
    }

    public int getStart() { return start; }

    public int getEnd() { return end; }
    public void setEnd(int end) { this.end = end; }

    public long getDate() { return date; }
    public String getBluetoothId() { return bluetoothId; }

    public boolean isUploaded() { return uploaded; }
    public void setUploaded(boolean uploaded) { this.uploaded = uploaded; }

    public long getCreateTime() { return createTime; }
}
