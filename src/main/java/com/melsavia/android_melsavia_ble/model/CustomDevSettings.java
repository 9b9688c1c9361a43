/*
 * Parses a device's custom-settings reply into two setting values and a count of supported
 * functions. Byte 4 gives the number of entries, and parseData walks 3-byte entries from byte 5,
 * keeping the value of type 1 and type 2 entries. Fields start at -1 so a setting absent from the
 * reply stays -1. The setters let callers fill the object directly instead.
 */
package com.melsavia.android_melsavia_ble.model;

import com.melsavia.android_melsavia_ble.SyncManager.ByteConverter;

import java.util.Arrays;

public class CustomDevSettings extends Result {
    private static final long serialVersionUID = 1L;
    /**
     * Stays -1 unless a type 1 entry is parsed.
     */
    private int canFindPhone=-1;
    private int sensitivity_of_gesture=-1;
    private int support_func_num=0;

    public int getCanFindPhone() {
        return canFindPhone;
    }

    public int getSensitivity_of_gesture() {
        return sensitivity_of_gesture;
    }

    public int getSupport_func_num() {
        return support_func_num;
    }

    public CustomDevSettings parseData(byte[] data) {
        // Entry count comes from byte 4; with a count of 0 the loop is skipped and both settings
        // keep their defaults.
        support_func_num = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
        int offset = 0;
        // each entry takes 3 bytes: type byte first, value byte at offset + 2
        for (int i = 0; i < support_func_num; i++) {
            // Entries begin right after the count byte; e.g. a count of 2 puts types at bytes 5
            // and 8 and values at 7 and 10.
            if (i == 0) {
                offset = 5;
            }
            int type = ByteConverter.bytesToInt(Arrays.copyOfRange(data, offset, offset + 1));
            switch (type) {
                case 1:
                    canFindPhone = ByteConverter.bytesToInt(Arrays.copyOfRange(data, offset + 2, offset + 3));
                    offset += 3;
                    break;
                case 2:
                    sensitivity_of_gesture = ByteConverter.bytesToInt(Arrays.copyOfRange(data, offset + 2, offset + 3));
                    offset += 3;
                    break;
                // Unknown types still advance by 3 so later entries stay aligned.
                default:
                    offset += 3;
                    break;
            }
        }
        // Returns the same object so a call can be chained after construction.
        return this;
    }

    /**
     * 设置是否可以寻找手机
     * @param canFindPhone
     */
    public void setCanFindPhone(int canFindPhone) {
        this.canFindPhone = canFindPhone;
    }

    /**
     * 设置手势的灵敏度
     * @param sensitivity_of_gesture
     */
    public void setSensitivity_of_gesture(int sensitivity_of_gesture) {
        this.sensitivity_of_gesture = sensitivity_of_gesture;
    }

    /**
     * 设置支持功能的数量
     * @param support_func_num
     */
    public void setSupport_func_num(int support_func_num) {
        this.support_func_num = support_func_num;
    }
}
