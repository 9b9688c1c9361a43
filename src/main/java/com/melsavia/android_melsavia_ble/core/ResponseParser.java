/*
 * Decodes packets that arrive from a BLE band into model objects and passes each one to the
 * onResultReady hook, keyed by the command code it came under. onDataReceived switches on that
 * code and reads fixed byte offsets, with the payload starting at offset 4 for most commands. It
 * then builds a model object itself or hands the bytes to that model's own parser. Along the way
 * it feeds the shared SyncManager singleton: the index ranges announced by command 0x08, and a
 * per-index flag as each 0x28, 0x51 and 0x53 record arrives. Any exception during decoding becomes
 * a single onResultReady(0xff, null) call, plus an error log when debug logging is on. Both
 * callback hooks are empty here, so a subclass must override them to see any result.
 */
package com.melsavia.android_melsavia_ble.core;

import android.content.Context;

import com.melsavia.android_melsavia_ble.config.DebugConfig;
import com.melsavia.android_melsavia_ble.model.Alerm;
import com.melsavia.android_melsavia_ble.model.BandTime;
import com.melsavia.android_melsavia_ble.model.CurrData_0x29;
import com.melsavia.android_melsavia_ble.model.CustomDevSettings;
import com.melsavia.android_melsavia_ble.model.DeviceSetting;
import com.melsavia.android_melsavia_ble.model.ECG_Data;
import com.melsavia.android_melsavia_ble.model.FMdeviceInfo;
import com.melsavia.android_melsavia_ble.model.GnssMinData;
import com.melsavia.android_melsavia_ble.model.HealthDailyData;
import com.melsavia.android_melsavia_ble.model.HealthMinData;
import com.melsavia.android_melsavia_ble.model.HeartRateDetial;
import com.melsavia.android_melsavia_ble.model.HeartRateParams;
import com.melsavia.android_melsavia_ble.model.HeartWarning;
import com.melsavia.android_melsavia_ble.model.IndexTable;
import com.melsavia.android_melsavia_ble.model.KeyModel;
import com.melsavia.android_melsavia_ble.model.Power;
import com.melsavia.android_melsavia_ble.model.QuietModeInfo;
import com.melsavia.android_melsavia_ble.model.Result;
import com.melsavia.android_melsavia_ble.model.ScheduleResult;
import com.melsavia.android_melsavia_ble.model.SedentaryInfo;
import com.melsavia.android_melsavia_ble.model.SportGoal;
import com.melsavia.android_melsavia_ble.model.SportType;
import com.melsavia.android_melsavia_ble.model.StoredDataInfoTotal;
import com.melsavia.android_melsavia_ble.model.TB_v3_heartRate_data_hours;
import com.melsavia.android_melsavia_ble.model.TB_v3_sleep_data;
import com.melsavia.android_melsavia_ble.model.TB_v3_sport_data;
import com.melsavia.android_melsavia_ble.model.UserInfo;
import com.melsavia.android_melsavia_ble.utils.ByteConverter;
import com.melsavia.android_melsavia_ble.utils.HexUtils;
import com.melsavia.android_melsavia_ble.utils.LogWriter;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Holds only the context and the log names. Sync progress lives in the SyncManager singleton: 0x29
 * packets prepare it, 0x08 packets fill it with index ranges, and 0x28, 0x51 and 0x53 packets mark
 * it index by index.
 */
public class ResponseParser extends BaseResponseHandler {

    /**
     * Folder and file names passed to LogWriter.write. The error file receives the decoding
     * failures caught in onDataReceived, and the ble file receives the sync-range trace from
     * parseSyncData.
     */
    private final String logDir = "Melsavia/";
    private final String errorLogName = "error.txt";//错误信息输出文件名称

    private final String writeLogName = "write.txt";
    private final String notifyLogName = "notify.txt";
    private final String bleLogName = "ble.txt";

    /**
     * Passed through to the model parsers that take a Context: sport type, sleep, sport,
     * heart-rate detail and current-data packets.
     */
    private Context context;

    public ResponseParser(Context context) {
        // Registering with the BleManager singleton here means the handler is wired in as soon as
        // it is constructed, before any subclass constructor body has run.
        this.context = context;
        BleManager.getInstance(context).register(this);
    }


    /**
     * Splits a 0x08 packet into fixed 7-byte groups and copies the start, end and range of the
     * 0x28, 0x51 and 0x53 record types into SyncManager. It is called from onDataReceived only
     * while a sync is running, after the 0x08 summary has already been reported.
     */
    private void parseSyncData(byte[] bytes) {
        // Under four bytes there is no header to skip. The method returns before beginSyncBatch,
        // so SyncManager sees neither a batch start nor any finishSync call.
        if (bytes.length < 4) {
            if (DebugConfig.Logging.enabled) {
                LogWriter.write("08数据异常, 不再往下解析", bleLogName, logDir);
            }
            return;
        }

        // Ranges are taken only while SyncManager reports that the data-info step is active. In
        // any other phase, the packet is ignored apart from the optional log line.
        if (!SyncManager.getInstance().isSyncDataInfo()) {
            if (DebugConfig.Logging.enabled) {
                LogWriter.write("放弃解析08数据-->mIsSyncDataInfo:" + SyncManager.getInstance().isSyncDataInfo(), bleLogName, logDir);
            }
            return;
        }

        // Whole groups only: a 25-byte packet gives (25 - 4) / 7 = 3 groups. A 27-byte packet also
        // gives 3, and its two trailing bytes are never read.
        int groupCount = (bytes.length - 4) / 7;
        // beginSyncBatch opens the batch that the three finishSync calls below close. Both run
        // even when groupCount is zero.
        SyncManager.getInstance().beginSyncBatch();
        for (int i = 0; i < groupCount; i++) {
            byte[] dataTmp = Arrays.copyOfRange(bytes, 4 + i * 7, 4 + (i + 1) * 7);
            // Each group holds a type byte and then three 2-byte numbers: length at offsets 1..2,
            // start index at 3..4 and end index at 5..6.
            int len = ByteConverter.bytesToInt(Arrays.copyOfRange(dataTmp, 1, 3));
            int startIndex = ByteConverter.bytesToInt(Arrays.copyOfRange(dataTmp, 3, 5));
            int endIndex = ByteConverter.bytesToInt(Arrays.copyOfRange(dataTmp, 5, 7));
            // The type bytes match the command codes that onDataReceived later handles record by
            // record. These values therefore describe the index span those records will cover, and
            // any other type is only logged.
            switch (dataTmp[0]) {
                case (byte) 0x28:
                    SyncManager.getInstance().setStart28(startIndex);
                    SyncManager.getInstance().setRange28(len);
                    SyncManager.getInstance().setEnd28(endIndex);
                    if (DebugConfig.Logging.enabled) {
                        LogWriter.write("0x28-->start:" + startIndex + "  end:" + endIndex + "  range:" + len, bleLogName, logDir);
                    }
                    break;

                case (byte) 0x51:
                    SyncManager.getInstance().setStart51(startIndex);
                    SyncManager.getInstance().setRange51(len);
                    SyncManager.getInstance().setEnd51(endIndex);
                    if (DebugConfig.Logging.enabled) {
                        LogWriter.write("0x51-->start:" + startIndex + "  end:" + endIndex + "  range:" + len, bleLogName, logDir);
                    }
                    break;

                case (byte) 0x53:
                    SyncManager.getInstance().setStart53(startIndex);
                    SyncManager.getInstance().setRange53(len);
                    SyncManager.getInstance().setEnd53(endIndex);
                    if (DebugConfig.Logging.enabled) {
                        LogWriter.write("0x53-->start:" + startIndex + "  end:" + endIndex + "  range:" + len, bleLogName, logDir);
                    }
                    break;
                default:
                    break;
            }
            if (DebugConfig.Logging.enabled) {
                LogWriter.write("index : " + i + "  数据 : " + HexUtils.toHex(dataTmp), bleLogName, logDir);
            }
        }

        // All three finish calls run after the loop whatever types the packet contained, so a
        // packet naming only 0x28 still closes the 0x51 and 0x53 steps too.
        SyncManager.getInstance().finishSyncA();
        SyncManager.getInstance().finishSyncB();
        SyncManager.getInstance().finishSyncC();
    }

    /**
     * Only forwards to BaseResponseHandler; state changes are not handled here.
     */
    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
    }

    /**
     * 解析后的结果
     *
     * @param keyCode 指令
     * @param result  解析后的结果
     */
    public void onResultReady(int keyCode, Result result) {

    }

    /**
     * 接收到数据包的回调
     *
     * @param keyCode 指令
     * @param data    返回的字节数组
     */
    @Override
    public void onDataReceived(int keyCode, byte[] data) {
        // result stays null unless a branch builds a model, and the one onResultReady call after
        // the switch delivers it. The branches for 0x00 with marker 0x25, for 0x08, 0xff and
        // unknown codes, and for unknown sub-types of 0x61, 0x62 and 0x64 return early instead.
        Result result = null;
        // Arrays.copyOfRange pads with zero bytes when a range runs past the end, and throws only
        // when its start lies beyond the end. A short packet may therefore decode to zeros rather
        // than fail, while direct reads such as data[0], data[3] or data[9] throw and land in the
        // catch.
        try {
            switch (keyCode) {
                case 0x00:
                    // A first byte of 0x25 marks a different packet under key 0x00. Its first five
                    // bytes are dropped and the rest goes to onUnhandledData, with no
                    // onResultReady call.
                    if (data[0] == 0x25) {
                        byte[] tmp = Arrays.copyOfRange(data, 5, data.length);
                        onUnhandledData(keyCode, tmp);
                        return;
                    }
                    FMdeviceInfo fMdeviceInfo = new FMdeviceInfo();
                    result = fMdeviceInfo;
                    // The model name comes from the four bytes at offsets 6..9.
                    fMdeviceInfo.setModel(HexUtils.bytesToString(Arrays.copyOfRange(data, 6, 10)));
                    int oadmode = data[10] * 255 + data[11];
                    fMdeviceInfo.setOadmode(oadmode);
                    // Each of the four bytes at 12..15 is printed as a signed Java byte and joined
                    // with dots. The next line reads the same four bytes as one little-endian
                    // integer.
                    String swversion = String.valueOf(data[12]) + "." + data[13] + "." + data[14] + "." + data[15];
                    fMdeviceInfo.setSwversion(swversion);
                    fMdeviceInfo.setIntSwversion(ByteConverter.bytesToIntLe(Arrays.copyOfRange(data, 12, 16)));
                    fMdeviceInfo.setBleAddr(ByteConverter.bytesToMacAddress(Arrays.copyOfRange(data, 16, 22)));
                    break;
                case 0x01:

                    // Battery is the single byte at offset 4.
                    int battery = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                    result = new Power(battery);
                    break;
                case 0x06:
                    // The fields run from offset 4 to 8. Any packet shorter than 8 bytes logs its
                    // length and reports a null result. With exactly 8 bytes, the end-minute read
                    // starts at the array end and yields a zero-padded byte.
                    if (4 <= data.length && 8 <= data.length) {
                        QuietModeInfo info = new QuietModeInfo();
                        result = info;
                        info.setOpened(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5)));
                        info.setStartHour(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 5, 6)));
                        info.setStartMin(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7)));
                        info.setEndHour(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8)));
                        info.setEndMin(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 8, 9)));
                    } else {
                        LogWriter.log("06数据：" + data.length);
                        result = null;
                    }

                    break;
                case 0x08:
                    // The summary is reported first and always. Ranges are extracted only during a
                    // sync, and the early return keeps the shared onResultReady call below from
                    // firing a second time.
                    onResultReady(keyCode, new StoredDataInfoTotal().parse08Data(data));
                    if (SyncManager.getInstance().isSyncing()) {
                        parseSyncData(data);
                    }
                    return;

                case 0x11:
                    BandTime bandTime = new BandTime();
                    result = bandTime;

                    // The band sends the year as an offset from 2000 and month and day as
                    // zero-based counts. The parser adds 2000, 1 and 1, so a raw month byte of 0
                    // becomes 1, while hour, minute and second are used as sent.
                    int year = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                    bandTime.setYear(year + 2000);
                    int month = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 5, 6));
                    bandTime.setMonth(month + 1);
                    int day = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7));
                    bandTime.setDay(day + 1);
                    int hour = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8));
                    bandTime.setHour(hour);
                    int min = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 8, 9));
                    bandTime.setMinute(min);
                    int sec = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 9, 10));
                    bandTime.setSecond(sec);
                    break;
                case 0x15:
                    Alerm alerm = new Alerm();
                    result = alerm;
                    // Byte 3 chooses the layout. With any value other than 0x04, the id is at
                    // offset 4 and flag, repeat, hour and minute follow at 5..8. With 0x04, there
                    // is no id byte, the id is set to 0 and the same fields sit one byte earlier
                    // at 4..7.
                    if (data[3] != 0x04) {
                        int id, flag, repeat, h, m;

                        id = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                        alerm.setId(id);

                        flag = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 5, 6));
                        alerm.setFlag(flag);
                        repeat = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7));
                        alerm.setRepeat(repeat);
                        h = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8));
                        alerm.setHour(h);
                        m = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 8, 9));
                        alerm.setMin(m);
                    } else {
                        if (data[3] == 0x04) {
                            //{68,1,18,4,1,1,9,30,3}
                            int id, flag, repeat, h, m;
                            // Tracing the sample packet: byte 3 is 4, so flag = 1 from offset 4,
                            // repeat = 1, hour = 9 and minute = 30. The final byte at offset 8 is
                            // not read.
                            id = 0;
                            alerm.setId(id);

                            flag = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                            alerm.setFlag(flag);
                            repeat = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 5, 6));
                            alerm.setRepeat(repeat);
                            h = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7));
                            alerm.setHour(h);
                            m = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8));
                            alerm.setMin(m);
                        }
                    }
                    break;
                case 0x17:
                    SedentaryInfo sedentaryInfo = new SedentaryInfo();
                    result = sedentaryInfo;
                    // Each item takes six bytes starting at offset 4, so item 1 covers offsets
                    // 10..15. The item count is fixed by SedentaryInfo, not by the packet length.
                    for (int i = 0; i < SedentaryInfo.CALLBACK_ITEM_COUNT; i++) {
                        SedentaryInfo.Item item = sedentaryInfo.new Item();

                        item.setStartHour(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4 + i * 6, 4 + i * 6 + 1)));
                        item.setStartMin(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4 + i * 6 + 1, 4 + i * 6 + 2)));
                        item.setEndHour(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4 + i * 6 + 2, 4 + i * 6 + 3)));
                        // The end-minute byte is stored in steps of five, so a raw 6 becomes 30.
                        // The start minute is used as sent.
                        item.setEndMin(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4 + i * 6 + 3, 4 + i * 6 + 4)) * 5);
                        // Status is the only two-byte field, at the item's offsets 4..5.
                        item.setStatus(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4 + 6 * i + 4, 4 + 6 * i + 6)));

                        sedentaryInfo.getList().add(item);
                    }
                    break;
                case 0x19:
                    // The packet length alone selects the layout. Under 15 bytes gives seven
                    // fields, and 15 adds language, type and screen. Each of the lengths 16, 18,
                    // 19 and 20 then appends one or two more trailing fields, and every shared
                    // field keeps the same offset in all layouts.
                    if (data.length < 15) {
                        int sex = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                        int height = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 5, 6));
                        int weight = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7));
                        int age = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8));
                        int dis = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 8, 9));
                        // Offset 9 is skipped in every layout; the sport and sleep goals come from
                        // offsets 10 and 11.
                        int sportGoal = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 10, 11));
                        int sleepGoal = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 11, 12));
                        result = new DeviceSetting(sex, height, weight, age, dis, sportGoal, sleepGoal);
                    } else {
                        if (data.length == 15) {
                            int sex = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                            int height = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 5, 6));
                            int weight = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7));
                            int age = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8));
                            int dis = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 8, 9));
                            int sportGoal = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 10, 11));
                            int sleepGoal = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 11, 12));
                            int language = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 12, 13));
                            int type = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 13, 14));
                            int screen = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 14, 15));
                            result = new DeviceSetting(sex, height, weight, age, dis, sportGoal, sleepGoal, language, type, screen);
                        } else {
                            if (data.length == 16) {
                                int sex = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                                int height = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 5, 6));
                                int weight = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7));
                                int age = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8));
                                int dis = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 8, 9));
                                int sportGoal = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 10, 11));
                                int sleepGoal = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 11, 12));
                                int language = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 12, 13));
                                int type = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 13, 14));
                                int screen = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 14, 15));
                                int drinkStatus = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 15, 16));
                                result = new DeviceSetting(sex, height, weight, age, dis, sportGoal, sleepGoal, language, type, screen, drinkStatus);
                            } else {
                                // Length 17, and any length over 20, match no branch. They reach
                                // the null result at the end, which is still delivered through
                                // onResultReady.
                                if (data.length == 18) {
                                    int sex = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                                    int height = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 5, 6));
                                    int weight = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7));
                                    int age = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8));
                                    int dis = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 8, 9));
                                    int sportGoal = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 10, 11));
                                    int sleepGoal = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 11, 12));
                                    int language = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 12, 13));
                                    int type = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 13, 14));
                                    int screen = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 14, 15));
                                    int drinkStatus = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 15, 16));
                                    int warningType = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 16, 17));
                                    int goalRuntime = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 17, 18));
                                    result = new DeviceSetting(sex, height, weight, age, dis, sportGoal, sleepGoal, language, type, screen, drinkStatus, warningType, goalRuntime);
                                } else {
                                    if (data.length == 19) {
                                        int sex = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                                        int height = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 5, 6));
                                        int weight = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7));
                                        int age = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8));
                                        int dis = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 8, 9));
                                        int sportGoal = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 10, 11));
                                        int sleepGoal = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 11, 12));
                                        int language = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 12, 13));
                                        int type = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 13, 14));
                                        int screen = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 14, 15));
                                        int drinkStatus = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 15, 16));
                                        int warningType = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 16, 17));
                                        int goalRuntime = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 17, 18));
                                        int antiLost = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 18, 19));
                                        result = new DeviceSetting(sex, height, weight, age, dis, sportGoal, sleepGoal, language, type, screen, drinkStatus, warningType, goalRuntime, antiLost);
                                    } else {
                                        if (data.length == 20) {
                                            int sex = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                                            int height = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 5, 6));
                                            int weight = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7));
                                            int age = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8));
                                            int dis = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 8, 9));
                                            int sportGoal = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 10, 11));
                                            int sleepGoal = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 11, 12));
                                            int language = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 12, 13));
                                            int type = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 13, 14));
                                            int screen = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 14, 15));
                                            int drinkStatus = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 15, 16));
                                            int warningType = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 16, 17));
                                            int goalRuntime = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 17, 18));
                                            int antiLost = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 18, 19));
                                            int heartmode = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 19, 20));
                                            result = new DeviceSetting(sex, height, weight, age, dis, sportGoal, sleepGoal, language, type, screen, drinkStatus, warningType, goalRuntime, antiLost, heartmode);
                                        } else {
                                            result = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 0x1a:
                    // Decoding is delegated; the context is passed along with the raw packet.
                    result = SportType.parse(data, context);
                    break;
                case 0x1c:
                    result = new SportGoal().parse0x1C(data);
                    break;
                case 0x1d:
                    // A single achievement byte at offset 4 becomes the result of a one-value
                    // ScheduleResult.
                    int achievementRate = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                    ScheduleResult dayScheduleResult = new ScheduleResult();
                    result = dayScheduleResult;
                    dayScheduleResult.setResult(achievementRate);
                    break;
                case 0x1e:
                    int calsScheduleResult = 0, distanceScheduleResult = 0, stepsScheduleResult = 0;
                    // Three one-byte rates are read in order: calories at 4, distance at 5, steps
                    // at 6.
                    calsScheduleResult = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                    distanceScheduleResult = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 5, 6));
                    stepsScheduleResult = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7));
                    result = new ScheduleResult(calsScheduleResult, distanceScheduleResult, stepsScheduleResult);
                    break;
                case 0x21:
                    int gender = 0, height = 0, weight = 0, age = 0;
                    gender = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                    height = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 5, 6));
                    weight = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7));
                    age = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8));
                    int target = 0;
                    // Target is the only two-byte field, at offsets 8..9, after the four one-byte
                    // fields.
                    target = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 8, 10));
                    UserInfo userInfo = new UserInfo();
                    result = userInfo;
                    userInfo.setHeight(height);
                    userInfo.setWeight(weight);
                    userInfo.setGender(gender);
                    userInfo.setAge(age);
                    userInfo.setTarget(target);
                    break;

                case 0x24:
                    //心率报警
                    HeartWarning warning = new HeartWarning();
                    // The warning object parses itself and returns the result to report.
                    result = warning.parse(data);
                    break;
                case 0x28:
                    // Index sits at offsets 4..5 and the date at 6..8, with the same +2000, +1, +1
                    // adjustment as the 0x11 time packet.
                    int year08 = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7)) + 2000;
                    int month08 = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8)) + 1;
                    int day08 = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 8, 9)) + 1;
                    // The flag is true only when the raw year, month and day bytes each read as
                    // 0xff. The +2000 and +1 adjustments are undone before the comparison.
                    boolean flag08 = year08 - 2000 == 0xff && month08 - 1 == 0xff && day08 - 1 == 0xff;
                    int index28 = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 6));
                    // The flag is recorded before the payload is parsed, so it reaches SyncManager
                    // even if the sleep or sport parser throws afterwards.
                    SyncManager.getInstance().setIndexFlag(index28, flag08);
                    //睡眠数据
                    if (data[9] == 0) {
                        // Byte 9 chooses the parser: zero goes to the sleep parser, any other
                        // value to the sport parser.
                        result = TB_v3_sleep_data.parse(data, context);
                    } else {
                        int year_sport = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7)) + 2000;
                        int month_sport = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8)) + 1;
                        int day_sport = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 8, 9)) + 1;

                        Calendar c = Calendar.getInstance();
                        c.set(year_sport, month_sport - 1, day_sport);
                        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);// 1=Sunday, 2=Monday, 3=Tuesday
                        result = TB_v3_sport_data.parse(data, context, 10000);
                    }
                    break;
                case 0x29:
                    // prepareSync runs before the phase check, and it runs on every 0x29 packet,
                    // whether or not a sync is in progress.
                    SyncManager.getInstance().prepareSync();
                    if (SyncManager.getInstance().isSyncDataInfo()) {
                        int year29 = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                        int month29 = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 5, 6));
                        int day29 = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7));
                        // Per-index flags are cleared at the start of the data-info step. When the
                        // date bytes are all 0xff, the sync state is also set to 2.
                        SyncManager.getInstance().clearSyncFlags();
                        if (year29 == 0xff && month29 == 0xff && day29 == 0xff) {
                            SyncManager.getInstance().setSyncState(2);
                        }
                    }
                    // The current-data result is parsed and reported whether or not the sync step
                    // was active.
                    result = CurrData_0x29.parse(data, context);
                    break;
                case 0x40:
                    // The key state is the single byte at offset 4.
                    int key_state = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                    result = new KeyModel(key_state);
                    break;
                case 0x4f:
                    result = new CustomDevSettings().parseData(data);
                    break;
                case 0x50:
                    HeartRateParams params = new HeartRateParams();
                    result = params;
                    // Four one-byte fields are read at offsets 4..7; the two-byte version follows
                    // them.
                    params.setHeartrateExist(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5)));
                    params.setStrong(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 5, 6)));
                    params.setTime(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7)));
                    params.setStatue(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8)));
                    params.setVersion(ByteConverter.bytesToIntLe(Arrays.copyOfRange(data, 8, 10)));//低位在前，固，使用小端解析
                    break;
                case 0x51:
                    //心率数据
                    HeartRateDetial detial = HeartRateDetial.parse(data, context);
                    result = detial;
                    LogWriter.log("心率数据" + detial.toString());
                    // Index, date and flag follow the same layout and +2000, +1, +1 rule as
                    // command 0x28. The flag goes to the heart-rate variant of the index flag.
                    int year51 = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7)) + 2000;
                    int month51 = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8)) + 1;
                    int day51 = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 8, 9)) + 1;
                    boolean flag51 = year51 - 2000 == 0xff && month51 - 1 == 0xff && day51 - 1 == 0xff;
                    int index51 = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 6));
                    SyncManager.getInstance().setIndexFlagHr(index51, flag51);

                    detial.setYear(year51);
                    detial.setMonth(month51);
                    detial.setDay(day51);
                    detial.setIndex(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 6)));
                    Calendar c = Calendar.getInstance();
                    // Calendar months are zero-based, so the +1 applied above is taken back off.
                    c.set(year51, month51 - 1, day51);
                    int weekOfYear = c.get(Calendar.WEEK_OF_YEAR);
                    // When the date bytes were all 0xff, the derived year 2255 and month and day
                    // of 256 are replaced with 0xff in each field. Callers can test for 0xff
                    // directly.
                    if (year51 - 2000 == 0xff && month51 - 1 == 0xff && day51 - 1 == 0xff) {
                        detial.setYear(0xff);
                        detial.setMonth(0xff);
                        detial.setDay(0xff);
                    }
                    break;
                case 0x53:
                    int time_stamp;
                    // year, month, day, hour and c were declared under earlier case labels of the
                    // same switch block. Java scope lets this branch reuse them, and each is
                    // assigned here before it is read.
                    TB_v3_heartRate_data_hours hrDatas = new TB_v3_heartRate_data_hours();
                    result = hrDatas;

                    year = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 6, 7)) + 2000;
                    month = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 7, 8)) + 1;
                    day = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 8, 9)) + 1;
                    hour = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 9, 10));
                    // Only the 10-byte header is checked. The minute loop reads up to offset 69,
                    // so a packet that ends earlier either gets zero-padded minutes or throws into
                    // the catch.
                    if (data.length >= 6 && data.length >= 10) {

                        hrDatas.setIndex(ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 6)));
                        c = Calendar.getInstance();
                        c.set(year, month - 1, day);
                        hrDatas.setWeek(c.get(Calendar.WEEK_OF_YEAR));     //根据日期获取周
                        hrDatas.setHours(hour);
                        hrDatas.set_uploaded(0);
                        // The stamp is year times month, plus day times 25, plus hour, plus the
                        // new object's uid. For example, year 2001, month 2, day 3, hour 4 and uid
                        // 0 give 4002 + 75 + 4 = 4081.
                        time_stamp = (year) * (month) + (day) * 25 + hour + hrDatas.getUid();
                        hrDatas.setTime_stamp(time_stamp);

                        // the value at offset 10 is the last minute of the hour
                        Integer[] hrData = new Integer[60];
                        // Offsets 11..69 fill slots 0..58 in order, so offset 11 goes to slot 0
                        // and offset 69 to slot 58. The byte at offset 10 fills slot 59.
                        for (int i = 0; i < 60; i++) {
                            if (i != 59) {
                                hrData[i] = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 11 + i, 12 + i));
                            } else {
                                hrData[59] = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 10, 11));
                            }
                        }
                        hrDatas.setDetail_data(hrData);
                        // With an all-0xff date, a copy dated from the phone's current clock is
                        // reported at once. That copy shares the same index and minute array.
                        if (year - 2000 == 0xff && month - 1 == 0xff && day - 1 == 0xff) {
                            c = Calendar.getInstance();
                            TB_v3_heartRate_data_hours temp = new TB_v3_heartRate_data_hours();
                            temp.setIndex(hrDatas.getIndex());
                            temp.setDetail_data(hrDatas.getDetail_data());
                            temp.setYear(c.get(Calendar.YEAR));
                            temp.setMonth(c.get(Calendar.MONTH) + 1);
                            temp.setDay(c.get(Calendar.DAY_OF_MONTH));
                            temp.setHours(c.get(Calendar.HOUR_OF_DAY));
                            temp.setWeek(c.get(Calendar.WEEK_OF_YEAR));
                            // This extra callback fires before the main one. Listeners for 0x53
                            // therefore get two results for such a packet: first this clock-dated
                            // copy, then hrDatas with 0xff in its date fields.
                            onResultReady(keyCode, temp);
                            hrDatas.setYear(0xff);
                            hrDatas.setMonth(0xff);
                            hrDatas.setDay(0xff);
                        } else {
                            hrDatas.setYear(year);
                            hrDatas.setMonth(month);
                            hrDatas.setDay(day);
                        }

                    } else {
                        // A packet under 10 bytes is logged and reported as null.
                        LogWriter.log("53datas.length" + data.length);
                        result = null;
                    }
                    // The flag is computed outside the length check, so the index flag is still
                    // recorded for a short packet as long as its start offsets fall inside it.
                    boolean flag53 = year - 2000 == 0xff && month - 1 == 0xff && day - 1 == 0xff;
                    int index53 = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 6));
                    SyncManager.getInstance().setIndexFlagHours(index53, flag53);
                    break;

                case 0x60:
                    // The daily record parses itself from the raw packet.
                    result = HealthDailyData.parse(data);
                    break;
                case 0x61:
                    // Byte 4 is a sub-type: 0 carries an index table tagged with this command
                    // code, and 1 carries record data. The same scheme repeats for 0x62 and 0x64.
                    int type61 = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                    if (type61 == 0) {
                        result = new IndexTable().parseTable(0x61, data);
                    } else if (type61 == 1) {
                        result = HealthMinData.parse(data);
                    } else {
                        // Unknown sub-types end silently, without any callback.
                        return;
                    }
                    break;
                case 0x62:
                    int type62 = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                    if (type62 == 0) {
                        result = new IndexTable().parseTable(0x62, data);
                    } else if (type62 == 1) {
                        result = new GnssMinData().parse(data);
                    } else {
                        return;
                    }
                    break;
                case 0x64:
                    int type64 = ByteConverter.bytesToInt(Arrays.copyOfRange(data, 4, 5));
                    if (type64 == 0) {
                        result = new IndexTable().parseTable(0x64, data);
                    } else if (type64 == 1) {
                        result = new ECG_Data().parse(data);
                    } else {
                        return;
                    }
                    break;
                case 0xff:
                    // The device's own 0xff code is reported as a null result, the same shape the
                    // catch below produces for a decoding failure.
                    onResultReady(keyCode, null);
                    return;
                default:
                    // Unknown command codes are dropped without a callback; only the 0x25 case
                    // under 0x00 reaches onUnhandledData.
                    return;
            }
            // This is the single delivery point for every branch that ends with break, including
            // those whose result is null.
            onResultReady(keyCode, result);
        } catch (Exception e) {
            // Any failure is reported under key 0xff with a null result, not under the command
            // that failed. The listener cannot tell which packet caused it.
            onResultReady(0xff, null);
            if (DebugConfig.Logging.enabled) {
                // The inner try keeps a logging failure from escaping. Each error entry records
                // the packet length, its hex dump, the thread name and the stack trace, one frame
                // per line.
                try {
                    LogWriter.write("---" + data.length + "---" + HexUtils.toHex(data) + "    Thread:" + Thread.currentThread().getName(), errorLogName, logDir);
                    StackTraceElement[] stackTrace = e.getStackTrace();
                    for (StackTraceElement stackTraceElement : stackTrace) {
                        LogWriter.write(stackTraceElement.toString(), errorLogName, logDir);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * 未识别数据的回调
     * @param keyCode 指令
     * @param data    返回的字节数组
     */
    public void onUnhandledData(int keyCode, byte[] data) {

    }
}
