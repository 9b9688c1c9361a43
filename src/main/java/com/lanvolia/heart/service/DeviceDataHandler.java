/*
 * Receives records that the BLE library has parsed from the band and turns each into a local
 * model. These records include daily totals, sport segments, heart rate, sleep, per-minute health,
 * GNSS, ECG, firmware info, key presses and battery level. Each model is stamped with the
 * session's uid and Bluetooth device id, then stored through a DAO or manager, and a
 * CMD_PROJECT_PUBLIC notification is posted or the packet is reported to SyncManager. Most record
 * handlers replace a year, month and day of 255 with today's date before building a yyyyMMdd key.
 * Sport segments go through onSportData into saveSport and then updateDayTotals, which rebuilds a
 * past day's total with aggregateSport and fillSportTotal. saveDailyData passes the device's own
 * day totals straight to fillSportTotal.
 */
package com.lanvolia.heart.service;

import android.util.Log;

import com.lanvolia.heart.dao.BraceletDeviceDao;
import com.lanvolia.heart.dao.DailyHealthDao;
import com.lanvolia.heart.dao.EcgDao;
import com.lanvolia.heart.dao.GnssDao;
import com.lanvolia.heart.dao.HealthDataStore;
import com.lanvolia.heart.dao.HeartDataDao;
import com.lanvolia.heart.dao.HeartRateDao;
import com.lanvolia.heart.dao.SleepChartHelper;
import com.lanvolia.heart.dao.SleepDataManager;
import com.lanvolia.heart.dao.SportTotalManager;
import com.lanvolia.heart.model.BluetoothDeviceModel;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.model.TbV3DailyHealthModel;
import com.lanvolia.heart.model.TbV3ECGModel;
import com.lanvolia.heart.model.TbV3GNSSModel;
import com.lanvolia.heart.model.TbV3HeartRateHourModel;
import com.lanvolia.heart.model.TbV3HeartRateModel;
import com.lanvolia.heart.model.TbV3MinHealthModel;
import com.lanvolia.heart.model.TbV3SleepModel;
import com.lanvolia.heart.model.TbV3SportModel;
import com.lanvolia.heart.model.TbV3SportTotalModel;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PhoneUtil;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.SportType;
import com.lanvolia.heart.util.SyncManager;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.melsavia.android_melsavia_ble.model.CurrData_0x29;
import com.melsavia.android_melsavia_ble.model.ECG_Data;
import com.melsavia.android_melsavia_ble.model.FMdeviceInfo;
import com.melsavia.android_melsavia_ble.model.GnssMinData;
import com.melsavia.android_melsavia_ble.model.HealthDailyData;
import com.melsavia.android_melsavia_ble.model.HealthMinData;
import com.melsavia.android_melsavia_ble.model.HeartRateDetial;
import com.melsavia.android_melsavia_ble.model.HeartRateParams;
import com.melsavia.android_melsavia_ble.model.KeyModel;
import com.melsavia.android_melsavia_ble.model.Power;
import com.melsavia.android_melsavia_ble.model.Result;
import com.melsavia.android_melsavia_ble.model.TB_v3_heartRate_data_hours;
import com.melsavia.android_melsavia_ble.model.TB_v3_sleep_data;
import com.melsavia.android_melsavia_ble.model.TB_v3_sport_data;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.util.imp.log.Logs;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.json.JSONArray;
import org.json.JSONException;

public class DeviceDataHandler {

    private static DeviceDataHandler instance;

    private DeviceDataHandler() {

    }

    /**
     * Creates the single instance on the first call and returns it afterwards. The constructor is
     * private, so all callers share this object, and the synchronized handlers below all lock on
     * it.
     */
    public static DeviceDataHandler getInstance() {
        if (instance == null) {
            instance = new DeviceDataHandler();
        }
        return instance;
    }


    /**
     * Averages only the readings strictly between 0 and 255, so zero and 255 entries do not pull
     * the mean down or up. For example, [0, 60, 70, 255] gives a sum of 130 over 2 entries, which
     * is 65. A null array, or one with no valid entry, yields 0.
     */
    private int averageValid(Integer[] values) {
        if (values == null) return 0;
        int sum = 0, count = 0;
        for (int i = 0; i < values.length; i++) {
            // 判断这个位置的值是不是在0 - 255
            if (values[i] > 0 && values[i] < 255) {
                sum += values[i];
                count++;
            }
        }

        // Integer division drops the fraction, so [60, 61] averages to 60, not 60.5.
        if (count > 0) return sum / count;
        return 0;
    }

    /**
     * 用设备一天的数据填充日汇总记录
     *
     * @param sportTotalModel 已有的汇总记录，为null时新建
     * @param model
     * @param session
     * @return
     */
    private synchronized TbV3SportTotalModel fillSportTotal(TbV3SportTotalModel sportTotalModel, CurrData_0x29 model, Session session) {
        if (sportTotalModel == null) {
            sportTotalModel = new TbV3SportTotalModel();
        }

        // Builds the yyyyMMdd key by appending the two-digit month and day to the year. For
        // example, month 3 and day 7 append "03" and "07". The same string also yields the week
        // number, and as a long it is the date key for the sleep and activity lookups.
        String date = model.getYear() + CommonUtil.padTwoDigits(model.getMonth()) + CommonUtil.padTwoDigits(model.getDay());
        int week = DateUtils.weekOfDate(DateUtils.parseDate(date, "yyyyMMdd"));
        // The sleep-day map is read below through its "DURING" entry, which becomes the stored
        // sleep time. An unparsable value falls back to 0 through parseIntOr.
        HashMap<String, Object> map = SleepDataManager.getInstance().getSleepDayData("TAG_DATE_DAY", CommonUtil.parseLongOr(date, 0));

        // Activity time comes from the segments already saved for this uid, device and date, not
        // from the device record.
        int chart = SleepChartHelper.getInstance().getActivityTime(CommonUtil.parseLongOr(date, 0), String.valueOf(session.getUid()), session.getBluetoothDeviceId());
        sportTotalModel.setUid(String.valueOf(session.getUid()));
        sportTotalModel.setBluetoothDeviceId(session.getBluetoothDeviceId());
        // The device sends its numeric totals as strings; each parseDoubleOr call turns an
        // unparsable value into 0 rather than throwing.
        sportTotalModel.setTotalCalories(CommonUtil.parseDoubleOr(model.getTotalCalories(), 0));
        sportTotalModel.setTotalSteps(CommonUtil.parseDoubleOr(model.getTotalSteps(), 0));
        sportTotalModel.setCount(model.getCount());
        sportTotalModel.setSportType(model.getSportType());
        sportTotalModel.setYear(model.getYear());
        sportTotalModel.setMonth(model.getMonth());
        sportTotalModel.setDay(model.getDay());
        sportTotalModel.setWeek(week);
        sportTotalModel.setStart_time(model.getStartTime());
        sportTotalModel.setEnd_time(model.getEndTime());
        sportTotalModel.setActivity_time(chart);
        sportTotalModel.setSleepTime(CommonUtil.parseIntOr(map.get("DURING").toString(), 0));
        sportTotalModel.setSportCalories(CommonUtil.parseDoubleOr(model.getSportCalories(), 0));
        sportTotalModel.setSportDistances(CommonUtil.parseDoubleOr(model.getSportDistances(), 0));
        sportTotalModel.setSportSteps(CommonUtil.parseDoubleOr(model.getSportSteps(), 0));
        sportTotalModel.setDate(CommonUtil.parseLongOr(date, 0));


        return sportTotalModel;
    }

    /**
     * Serialises each GNSS point as a four-element JSON array, in the order of its a, b, c and d
     * accessors, inside one outer array. A null or empty list yields "" rather than "[]".
     */
    private String gnssToJson(List<GnssMinData.a> gnssMinDataList) {
        if (gnssMinDataList != null && gnssMinDataList.size() > 0) {
            JSONArray array = new JSONArray();
            for (GnssMinData.a d : gnssMinDataList) {
                JSONArray array1 = new JSONArray();
                try {
                    array1.put(d.a());
                    array1.put(d.b());
                    array1.put(d.c());
                    array1.put(d.d());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                array.put(array1);
            }

            return array.toString();
        }

        return "";

    }

    /**
     * Copies each raw ECG sample into a JSON array string. A null array gives "", while an empty
     * array gives "[]".
     */
    private String intArrayToJson(int[] ecg_raw_data) {
        if (ecg_raw_data != null) {
            JSONArray array = new JSONArray();
            for (int value : ecg_raw_data) {
                array.put(value);
            }

            return array.toString();
        }

        return "";
    }


    /**
     * Compares two device ids, shortening any id of exactly 12 characters to its first 8. So two
     * 12-character ids that differ only in their last four characters count as the same device,
     * and a 12-character id matches an 8-character one equal to its prefix. Ids of other lengths
     * are compared whole, and both arguments must be non-null because length() is called on them.
     */
    private boolean isSameDeviceId(String bleAddr, String deviceId) {

        if (bleAddr.length() == 12) {
            bleAddr = bleAddr.substring(0, 8);
        }

        if (deviceId.length() == 12) {
            deviceId = deviceId.substring(0, 8);
        }

        if (bleAddr.equals(deviceId)) {
            return true;
        } else return false;
    }


    /**
     * Folds a day's stored sport segments into a CurrData_0x29 shaped like a device daily record.
     * It uses sport type 1, zero overall totals and times, and sums the segments' calories, plus
     * the steps and distance parsed from each segment's detail data. The result is what
     * fillSportTotal and the comparisons in updateDayTotals consume.
     */
    private CurrData_0x29 aggregateSport(List<TbV3SportModel> sportModels) {

        CurrData_0x29 model = new CurrData_0x29();

        try {
            // Sport type 1 matches the type that updateDayTotals uses when it looks up and updates
            // the stored total.
            model.setSportType(1);
            model.setTotalCalories(String.valueOf(0));
            model.setTotalSteps(String.valueOf(0));
            model.setStartTime(0);
            model.setEndTime(0);
            model.setCount(0);
            model.setActivityTime(0);

            int steps = 0;
            double sportCalories = 0;
            double sportDistances = 0;

            for (TbV3SportModel sport : sportModels) {
                // The date is overwritten by each segment, so it ends up as the last segment's
                // date. With an empty list, no date is set, and the sport fields become "0.0",
                // "0.0" and "0".
                model.setYear(sport.getYear());
                model.setMonth(sport.getMonth());
                model.setDay(sport.getDay());
                sportCalories += sport.getCalorie();
                HashMap<String, Double> hashMap = SleepChartHelper.getInstance().parseDetailData(sport.getDetail_data());

                // The cast happens after each addition, so the running total is truncated at every
                // step. For example, 10 plus 3.7 gives 13.
                steps = (int) (steps + hashMap.get("step"));
                sportDistances += hashMap.get("distance");
            }
            model.setSportCalories(String.valueOf(sportCalories));
            model.setSportDistances(String.valueOf(sportDistances));
            model.setSportSteps(String.valueOf(steps));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    private String integerArrayToJson(Integer[] detail_data) {
        if (detail_data != null) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < detail_data.length; i++) {
                array.put(detail_data[i]);
            }

            return array.toString();
        }

        return "";
    }

    int count = 0;

    String tag = "";

    /**
     * Rebuilds the stored daily total of a past day from that day's saved sport segments. It runs
     * after each segment is saved in onSportData. A missing total is created outright, while an
     * existing one is replaced only when none of the rebuilt steps, calories or distance is lower
     * than the stored value, so the totals never decrease. All exceptions are caught and printed.
     */
    public void updateDayTotals(TbV3SportModel sportModel, Session session) {

        try {
            // 当天的数据不在这里更新
            long saveDate = sportModel.getDate();

            // Today's key uses the same yyyyMMdd long format as the segment date, so a plain
            // equality check identifies today. Today's totals are left to saveDailyData, which
            // receives them directly from the device.
            long today = CommonUtil.parseLongOr(DateUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd"), 0);

            if (saveDate == today) {
                return;
            }

            Logs.logPint("TAG", "开始使用往日的分段数据更新日数据:" + sportModel.getDate());

            List<TbV3SportModel> sportModels = null;
            // F1 and P models use a separate segment query; both variants are filtered by the same
            // date, uid and device id.
            if (CommonUtil.isF1OrPModel()) {
                sportModels = SleepChartHelper.getInstance().findSportByDateF1P(saveDate, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            } else {
                sportModels = SleepChartHelper.getInstance().findSportByDate(saveDate, String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            }
            if (sportModels != null) {
                // Looks up the stored total with sport type 1, matching the type that
                // aggregateSport puts on the rebuilt record.
                TbV3SportTotalModel sportTotalModel = SportTotalManager.getInstance().findTotalByDateAndType(saveDate, 1, String.valueOf(session.getUid()), session.getBluetoothDeviceId());

                // 手机没有存过数据直接存
                if (sportTotalModel == null) {
                    SportTotalManager.getInstance().save(fillSportTotal(sportTotalModel, aggregateSport(sportModels), session));
                } else {

                    // Each of these lines calls aggregateSport again, so the segments are
                    // re-parsed each time. Each value is then parsed back from the string that
                    // aggregateSport produced.
                    double sportSteps = CommonUtil.parseDoubleOr(aggregateSport(sportModels).getSportSteps(), 0);
                    double sportCalories = CommonUtil.parseDoubleOr(aggregateSport(sportModels).getSportCalories(), 0);
                    double sportDistance = CommonUtil.parseDoubleOr(aggregateSport(sportModels).getSportDistances(), 0);

                    // If even one metric went down, the whole update is skipped and only logged.
                    // An increase in steps alone cannot override a drop in calories or distance.
                    if (sportSteps < sportTotalModel.getSportSteps()
                            || sportCalories < sportTotalModel.getSportCalories()
                            || sportDistance < sportTotalModel.getSportDistances()) {
                        Log.d("update_error", "checkMinutesWithSportData: 更新后的数据小于更新前的数据，无法跟新");
                    } else {
                        // 都跟之前的数据进行对比之后再判断
                        SportTotalManager.getInstance().updateTotal(fillSportTotal(sportTotalModel, aggregateSport(sportModels), session), saveDate, 1, String.valueOf(session.getUid()), session.getBluetoothDeviceId());

                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存或更新设备返回的日汇总数据
     *
     * @param dataCurr
     */
    public synchronized void saveDailyData(CurrData_0x29 dataCurr) {
        Logs.logPint("hinteen", "日数据:" + dataCurr.toJson());
        if (dataCurr == null)
            return;

        // A year, month and day all equal to 255 are treated as undated and replaced with today's
        // fields from DateUtils.
        if (dataCurr.getYear() == 255 && dataCurr.getMonth() == 255 && dataCurr.getDay() == 255) {
            dataCurr.setMonth(DateUtils.getDateField(System.currentTimeMillis(), Calendar.MONTH));
            dataCurr.setYear(DateUtils.getDateField(System.currentTimeMillis(), Calendar.YEAR));
            dataCurr.setDay(DateUtils.getDateField(System.currentTimeMillis(), Calendar.DAY_OF_MONTH));
        }
        final Session session = MelsaviaMyApplication.sharedInstance().getSession();
        final TbV3SportTotalModel sportTotalModel;
        String date = dataCurr.getYear() + CommonUtil.padTwoDigits(dataCurr.getMonth()) + CommonUtil.padTwoDigits(dataCurr.getDay());
        // The lookup key is the date, the device's sport type, the uid and the device id, so
        // different sport types on one day are kept as separate rows.
        sportTotalModel = SportTotalManager.getInstance().findTotalByDateAndType(CommonUtil.parseLongOr(date, 0), dataCurr.getSportType(), String.valueOf(session.getUid()), session.getBluetoothDeviceId());

        if (sportTotalModel == null) {
            // A new row is written only while a device id is set on the session; otherwise the
            // record is dropped without notice.
            if (!CommonUtil.isNullOrEmpty(session.getBluetoothDeviceId())) {
                SportTotalManager.getInstance().save(fillSportTotal(sportTotalModel, dataCurr, session));
                Logs.logPint("hinteen", "日数据:不存在该数据,正在保存...");
                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048598, date));
            }
        } else {
            // Calories and distance are compared exactly as doubles, so any difference triggers an
            // update. Steps trigger an update only when the sport type also matches the stored
            // row.
            if (CommonUtil.parseDoubleOr(dataCurr.getSportCalories(), 0) != sportTotalModel.getSportCalories()
                    || CommonUtil.parseDoubleOr(dataCurr.getSportDistances(), 0) != sportTotalModel.getSportDistances()
                    || (CommonUtil.parseDoubleOr(dataCurr.getSportSteps(), 0) != sportTotalModel.getSportSteps() && dataCurr.getSportType() == sportTotalModel.getSportType())) {
                Logs.logPint("hinteen", "日数据:存在该数据,正在更新...");
                SportTotalManager.getInstance().updateTotal(fillSportTotal(sportTotalModel, dataCurr, session), CommonUtil.parseLongOr(date, 0), dataCurr.getSportType(), String.valueOf(session.getUid()), session.getBluetoothDeviceId());

                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048598, date));
            }
        }
    }

    /**
     * 处理固件信息数据
     *
     * @param model
     */
    public void onFirmwareInfo(FMdeviceInfo model) {
        if (model == null)
            return;
        if (model.getOadmode() > 0) {
            Logs.logPint("固件信息:", model.toString());
            BluetoothDeviceModel bluetoothDeviceModel = new BluetoothDeviceModel();
            bluetoothDeviceModel.setBleAddr(model.getBleAddr());
            bluetoothDeviceModel.setDeviceModel(model.getModel());
            bluetoothDeviceModel.setDeviceVersion(model.getSwversion());

            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            TbV3BraceletDeviceModel braceletDeviceModel = BraceletDeviceDao.getInstance().findByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            if (braceletDeviceModel != null) {
                // The stored device id is normalised to MAC form, then compared through
                // isSameDeviceId with its 8-character prefix rule. A mismatch returns before any
                // preference or database write, so info from another band is ignored.
                String deviceMac = CommonUtil.normalizeMacAddress(braceletDeviceModel.getBluetoothDeviceId());

                if (!isSameDeviceId(model.getBleAddr(), deviceMac)) {
                    return;
                }
            }
            // The preferences are keyed by the session's device id. They are written even when no
            // bracelet row exists, because the comparison above is skipped in that case.
            PreferenceUtil.putDeviceString(MelsaviaMyApplication.sharedInstance(), MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), "GUJIAN_VERSION", model.getSwversion());
            PreferenceUtil.putDeviceString(MelsaviaMyApplication.sharedInstance(), MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), "GUJIAN_MODEL", bluetoothDeviceModel.getDeviceModel());
            //我这里更新本地存储的蓝牙设备model
            if (braceletDeviceModel != null) {
                // Writes the bracelet row back only when the model or software version differs
                // from what is stored, which avoids a database update on each identical report.
                if (!model.getModel().equals(braceletDeviceModel.getBluetoothDeviceModel())
                        || !model.getSwversion().equals(braceletDeviceModel.getBluetoothDeviceVersion())) {
                    braceletDeviceModel.setBluetoothDeviceModel(model.getModel());
                    braceletDeviceModel.setBluetoothDeviceVersion(model.getSwversion());
                    BraceletDeviceDao.getInstance().updateByDeviceId(String.valueOf(session.getUid()), session.getBluetoothDeviceId(), braceletDeviceModel);
                }
            }
            Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048594, bluetoothDeviceModel));
            if (bluetoothDeviceModel.getDeviceModel().contains("I5") || bluetoothDeviceModel.getDeviceModel().contains("I7")) {
                PrefsUtil.putBoolean(MelsaviaMyApplication.sharedInstance(), "HADI5_BIND", true);
            }
        }
    }


    /**
     * 处理心率数据
     *
     * @param rateDetial
     */
    public synchronized void onHeartRateDetail(HeartRateDetial rateDetial) {
        Logs.logPint(getClass().getSimpleName(), "心率数据返回---->" + rateDetial.toJson());

        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        if (!CommonUtil.isNullOrEmpty(session.getBluetoothDeviceId())) {
            // The calendar is refreshed before reading the fields, so the year, month and day
            // reflect the current time rather than a cached value.
            DateUtils.refreshCalendar();
            int year = DateUtils.getDateField(System.currentTimeMillis(), Calendar.YEAR);
            int month = DateUtils.getDateField(System.currentTimeMillis(), Calendar.MONTH);
            int day = DateUtils.getDateField(System.currentTimeMillis(), Calendar.DAY_OF_MONTH);

            String dateString = String.valueOf(year) + CommonUtil.padTwoDigits(month) + CommonUtil.padTwoDigits(day);
            long date = CommonUtil.parseLongOr(dateString, 0);

            // Records with zero energy, or with an R4 time equal to 9553, are not stored, and no
            // notification is sent for them.
            if (rateDetial.getEnergy() != 0 && rateDetial.getR4Time() != 9553) {
                HeartRateDao.getInstance().saveRecord(new TbV3HeartRateModel(rateDetial.getSport_type(),
                        session.getBluetoothDeviceId(),
                        String.valueOf(session.getUid()),
                        rateDetial.getStart_time(),
                        rateDetial.getEnd_time(),
                        rateDetial.getEnergy(),
                        rateDetial.getR1Time(),
                        rateDetial.getR2Time(),
                        rateDetial.getR3Time(),
                        rateDetial.getR4Time(),
                        rateDetial.getR5Time(),
                        rateDetial.getR1Energy(),
                        rateDetial.getR2Energy(),
                        rateDetial.getR3Energy(),
                        rateDetial.getR4Energy(),
                        rateDetial.getR5Energy(),
                        rateDetial.getR1Hr(),
                        rateDetial.getR2Hr(),
                        rateDetial.getR3Hr(),
                        rateDetial.getR4Hr(),
                        rateDetial.getR5Hr(),
                        DateUtils.getWeekOfDateString(dateString),
                        year,
                        month,
                        day,
                        date,
                        0));
                // The notification carries the yyyyMMdd date as a string, the same form that
                // onHeartRateHours sends.
                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048636, String.valueOf(date)));
            }
        }
    }

    /**
     * 处理心率参数设置返回
     *
     * @param model
     */
    public void onHeartRateParams(HeartRateParams model) {
        // Only logs the reply; nothing is stored or forwarded.
        Logs.logPint("心率参数设置返回:", model.toJson());
    }


    /**
     * Dispatches a key event from the band by its code. Codes 1 and 7 open the camera, code 2
     * flags find-phone and notifies listeners, code 9 ends the current call, and all other codes
     * are ignored.
     */
    public void onKeyEvent(KeyModel model) {
        Log.d("8888", "parseKeyMode: ");
        switch (model.getKeyCode()) {
            case 1:
            case 7:
                openSelfCamera();
                break;
            case 2:
                MelsaviaMyApplication.sharedInstance().getStateModel().setFindPhone(true);
                Logs.logPint("hinteen", "接收到找手机广播...");
                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048595, null));
                break;
            case 9:
                PhoneUtil.getInstance().endCall(MelsaviaMyApplication.sharedInstance());
                break;
            default:
                break;
        }
    }

    /**
     * Notifies listeners first and then sets the state flag, so listeners handling the
     * notification may not see the flag set yet.
     */
    private void openSelfCamera() {
        Logs.logPint("hinteen", "自拍开启了...");
        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048613, 0));
        MelsaviaMyApplication.sharedInstance().getStateModel().setSelfOpenCamera(true);

    }

    /**
     * 处理电池电量值
     *
     * @param model
     */
    public synchronized void onPower(Power model) {
        if (model == null)
            return;

        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048640, model));
    }


    /**
     * 处理设备分段运动数据
     *
     * @param model
     */
    synchronized void onSportData(Result model) {
        if (model != null) {
            TB_v3_sport_data sport_data = (TB_v3_sport_data) model;
            if (sport_data.getCalorie() != 0) {
                if (sport_data.getYear() == 255 && sport_data.getMonth() == 255 && sport_data.getDay() == 255) {
                    sport_data.setDay(DateUtils.getDateField(System.currentTimeMillis(), Calendar.DAY_OF_MONTH));
                    sport_data.setMonth(DateUtils.getDateField(System.currentTimeMillis(), Calendar.MONTH));
                    sport_data.setYear(DateUtils.getDateField(System.currentTimeMillis(), Calendar.YEAR));
                }
                String date = sport_data.getYear() + CommonUtil.padTwoDigits(sport_data.getMonth()) + CommonUtil.padTwoDigits(sport_data.getDay());
                long date_long = CommonUtil.parseLongOr(date, 0);
                Session session = MelsaviaMyApplication.sharedInstance().getSession();
                //分段数据存储
                if (!CommonUtil.isNullOrEmpty(session.getBluetoothDeviceId()) && sport_data.getSport_type() != 255) {
                    TbV3SportModel tbV3SportModel = new TbV3SportModel(String.valueOf(session.getUid()),
                            sport_data.getSport_type(),
                            session.getBluetoothDeviceId(),
                            sport_data.getData_from(),
                            sport_data.getCalorie(),
                            sport_data.getComplete_progress(),
                            sport_data.getYear(),
                            sport_data.getMonth(),
                            sport_data.getDay(),
                            DateUtils.getWeekOfDateString(date),
                            sport_data.getStart_time(),
                            sport_data.getEnd_time(),
                            sport_data.getDetail_data(),
                            String.valueOf(sport_data.get_uploaded()),
                            String.valueOf(sport_data.getReserved()),
                            date_long);
                    // The segment must be saved before updateDayTotals runs, because that method
                    // re-reads all of the day's segments from storage, including this one.
                    SleepChartHelper.getInstance().saveSport(tbV3SportModel);

                    // For today's date, updateDayTotals returns at once, so only past days are
                    // rebuilt here.
                    updateDayTotals(tbV3SportModel, session);

                    HashMap dataMap = new HashMap();
                    dataMap.put("date", String.valueOf(date_long));
                    dataMap.put("type", SportType.SPORT_STEPS);
                    Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "",
                            1048625, dataMap));
                }
            }
        }
    }

    /**
     * 处理设备小时心率数据
     *
     * @param model
     */
    public synchronized void onHeartRateHours(TB_v3_heartRate_data_hours model) {
        if (model == null) {
            return;
        }

        Logs.logPint(getClass().getSimpleName(), "小时心率数据返回---->" + model.toJson());
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        if (model.getYear() == 255 && model.getMonth() == 255 && model.getDay() == 255) {
            model.setDay(DateUtils.getDateField(System.currentTimeMillis(), Calendar.DAY_OF_MONTH));
            model.setMonth(DateUtils.getDateField(System.currentTimeMillis(), Calendar.MONTH));
            model.setYear(DateUtils.getDateField(System.currentTimeMillis(), Calendar.YEAR));
        }
        long date = CommonUtil.parseLongOr(String.valueOf(model.getYear()) + CommonUtil.padTwoDigits(model.getMonth()) + CommonUtil.padTwoDigits(model.getDay()), 0);
        if (!CommonUtil.isNullOrEmpty(session.getBluetoothDeviceId())) {
            TbV3HeartRateHourModel heartRateHourModel = new TbV3HeartRateHourModel();
            heartRateHourModel.setBluetoothDeviceId(session.getBluetoothDeviceId());
            heartRateHourModel.setUid(String.valueOf(session.getUid()));
            heartRateHourModel.setAvgHr(averageValid(model.getDetail_data()));
            heartRateHourModel.setHour(model.getHours());
            heartRateHourModel.setDay(model.getDay());
            heartRateHourModel.setMonth(model.getMonth());
            heartRateHourModel.setWeek(DateUtils.getWeekOfDateString(model.getYear() + CommonUtil.padTwoDigits(model.getMonth()) + CommonUtil.padTwoDigits(model.getDay())));
            heartRateHourModel.setYear(model.getYear());
            heartRateHourModel.setHeartRateArray(integerArrayToJson(model.getDetail_data()));

            // An hour of 255 is not stored, but the notification below is still sent for that
            // date.
            if (heartRateHourModel.getHour() != 255) {
                HeartDataDao.getInstance().saveHourRecord(heartRateHourModel);
            }
            Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048636, String.valueOf(date)));
        }

    }

    /**
     * Stores one per-minute health packet and reports its sequence number to SyncManager with code
     * 0x61 and the date string. The Result must be a HealthMinData. Unlike the other handlers,
     * this one does not check the session's device id before saving.
     */
    public void onHealthMinData(Result model) {
        if (model == null) {
            return;
        }
        HealthMinData healthMinData = (HealthMinData) model;
        // The non-short-circuit & evaluates all three comparisons, but the result is the same as
        // with &&: all three must be 255.
        if (healthMinData.getYear() == 255 & healthMinData.getMonth() == 255 & healthMinData.getDay() == 255) {
            healthMinData.setDay(DateUtils.getDateField(System.currentTimeMillis(), Calendar.DAY_OF_MONTH));
            healthMinData.setMonth(DateUtils.getDateField(System.currentTimeMillis(), Calendar.MONTH));
            healthMinData.setYear(DateUtils.getDateField(System.currentTimeMillis(), Calendar.YEAR));
        }
        Session session = MelsaviaMyApplication.sharedInstance().getSession();

        // Long.parseLong below throws on a date string that is not numeric, unlike the parseLongOr
        // fallback used in other handlers.
        String date = healthMinData.getYear() + DateUtils.padTwoDigits(healthMinData.getMonth()) + DateUtils.padTwoDigits(healthMinData.getDay());
        TbV3MinHealthModel minHealthModel = new TbV3MinHealthModel(session.getBluetoothDeviceId(),
                String.valueOf(session.getUid()),
                healthMinData.getCtrl(),
                healthMinData.getSeq(),
                healthMinData.getYear(),
                healthMinData.getMonth(),
                healthMinData.getDay(),
                healthMinData.getHour(),
                healthMinData.getMin(),
                healthMinData.getData_type(),
                healthMinData.getSport_type(),
                healthMinData.getCalorie(),
                healthMinData.getStep(),
                healthMinData.getDistance(),
                healthMinData.getState_type(),
                healthMinData.getReserve(),
                healthMinData.getMin_bpm(),
                healthMinData.getMax_bpm(),
                healthMinData.getAvg_bpm(),
                healthMinData.getLevel(),
                healthMinData.getSdnn(),
                healthMinData.getLf(),
                healthMinData.getHf(),
                healthMinData.getLf_hf(),
                healthMinData.getBpm_hr(),
                healthMinData.getSbp(),
                healthMinData.getDbp(),
                healthMinData.getBpm(),
                healthMinData.getCmd(),
                Long.parseLong(date),
                healthMinData.getSecond(),
                healthMinData.getFatigue(),
                healthMinData.getPre_minutes());
        // Minute of day is hour times 60 plus minute. For example, 13:45 gives 825.
        minHealthModel.setMinOfDay(healthMinData.getHour() * 60 + healthMinData.getMin());

        // 月、日为256且类型为0的记录不保存
        if (minHealthModel.getMonth() == 256 &&
                minHealthModel.getDay() == 256 &&
                minHealthModel.getData_type() == 0) {
            return;
        }

        HealthDataStore.getInstance().saveMinHealth(minHealthModel);

        // Reporting happens only after the save, so SyncManager sees only packets that reached
        // storage.
        SyncManager.getInstance().onSyncPacket(minHealthModel.getSeq(), 0x61, date);

    }


    /**
     * 处理设备每日健康数据
     *
     * @param model
     */
    public void onHealthDailyData(Result model) {
        if (model == null) {
            return;
        }
        HealthDailyData dailyData = (HealthDailyData) model;
        if (dailyData.getYear() == 255 & dailyData.getMonth() == 255 & dailyData.getDay() == 255) {
            dailyData.setDay(DateUtils.getDateField(System.currentTimeMillis(), Calendar.DAY_OF_MONTH));
            dailyData.setMonth(DateUtils.getDateField(System.currentTimeMillis(), Calendar.MONTH));
            dailyData.setYear(DateUtils.getDateField(System.currentTimeMillis(), Calendar.YEAR));
        }
        Session session = MelsaviaMyApplication.sharedInstance().getSession();

        TbV3DailyHealthModel dailyHealthModel = new TbV3DailyHealthModel(session.getBluetoothDeviceId(),
                String.valueOf(session.getUid()),
                dailyData.getYear(),
                dailyData.getMonth(),
                dailyData.getDay(),
                dailyData.getData_type(),
                dailyData.getSteps(),
                dailyData.getDistance(),
                dailyData.getCalorie(),
                dailyData.getAvg_bpm(),
                dailyData.getMax_bpm(),
                dailyData.getMin_bpm(),
                dailyData.getLevel(),
                dailyData.getSdnn(),
                dailyData.getLf(),
                dailyData.getHf(),
                dailyData.getLf_hf(),
                dailyData.getBpm_hr(),
                dailyData.getSbp(),
                dailyData.getDbp(),
                dailyData.getBpm());

        DailyHealthDao.getInstance().saveOrUpdate(dailyHealthModel);

    }


    /**
     * Stores one minute of GNSS points as a JSON string, with the minute of day computed as hour
     * times 60 plus minute. It then reports the packet index to SyncManager with code 0x62. The
     * Result must be a GnssMinData.
     */
    public void onGnssData(Result model) {
        if (model == null) {
            return;
        }
        GnssMinData gnssMinData = (GnssMinData) model;

        List<GnssMinData.a> list = ((GnssMinData) model).getGnssMinDataList();
        // This loop only logs the points, reading b as latitude and a as longitude per the log
        // text. The list is read again for serialisation below.
        for (GnssMinData.a point : list) {
            Log.d("hinteen", "run: Latitude: " + point.b() + " Longitude: " + point.a());
        }

        if (gnssMinData.getYear() == 255 & gnssMinData.getMonth() == 255 & gnssMinData.getDay() == 255) {
            gnssMinData.setDay(DateUtils.getDateField(System.currentTimeMillis(), Calendar.DAY_OF_MONTH));
            gnssMinData.setMonth(DateUtils.getDateField(System.currentTimeMillis(), Calendar.MONTH));
            gnssMinData.setYear(DateUtils.getDateField(System.currentTimeMillis(), Calendar.YEAR));
        }
        Session session = MelsaviaMyApplication.sharedInstance().getSession();

        String date = gnssMinData.getYear() + DateUtils.padTwoDigits(gnssMinData.getMonth()) + DateUtils.padTwoDigits(gnssMinData.getDay());

        TbV3GNSSModel tbV3GNSSModel = new TbV3GNSSModel(session.getBluetoothDeviceId(),
                String.valueOf(session.getUid()),
                gnssMinData.getYear(),
                gnssMinData.getMonth(),
                gnssMinData.getDay(),
                gnssMinData.getHour(),
                gnssMinData.getMin(),
                gnssMinData.getIndex(),
                gnssMinData.getFreq(),
                gnssMinData.getNum(),
                gnssMinData.getCtrl(),
                gnssMinData.getHour() * 60 + gnssMinData.getMin(),
                Long.parseLong(date),
                gnssToJson(gnssMinData.getGnssMinDataList()));

        GnssDao.getInstance().save(tbV3GNSSModel);
        SyncManager.getInstance().onSyncPacket(gnssMinData.getIndex(), 0x62, date);
    }


    /**
     * Stores one ECG packet's raw samples as a JSON array string, together with the packet's time
     * fields. It then reports the sequence number to SyncManager with code 0x64. The Result must
     * be an ECG_Data.
     */
    public void onEcgData(Result model) {
        if (model == null) {
            return;
        }
        ECG_Data ecg_data = (ECG_Data) model;
        Log.d("hitneen", "parseECGData: " + ecg_data.getDay());

        if (ecg_data.getYear() == 255 & ecg_data.getMonth() == 255 & ecg_data.getDay() == 255) {
            ecg_data.setDay(DateUtils.getDateField(System.currentTimeMillis(), Calendar.DAY_OF_MONTH));
            ecg_data.setMonth(DateUtils.getDateField(System.currentTimeMillis(), Calendar.MONTH));
            ecg_data.setYear(DateUtils.getDateField(System.currentTimeMillis(), Calendar.YEAR));
        }

        Session session = MelsaviaMyApplication.sharedInstance().getSession();

        String date = ecg_data.getYear() + DateUtils.padTwoDigits(ecg_data.getMonth()) + DateUtils.padTwoDigits(ecg_data.getDay());


        TbV3ECGModel tbV3ECGModel;

        // The date long comes from Long.parseLong of the yyyyMMdd string, so a non-numeric date
        // throws here before anything is saved.
        tbV3ECGModel = new TbV3ECGModel(session.getBluetoothDeviceId(),
                String.valueOf(session.getUid()),
                ecg_data.getSeq(),
                ecg_data.getYear(),
                ecg_data.getMonth(),
                ecg_data.getDay(),
                ecg_data.getHour(),
                ecg_data.getMin(),
                ecg_data.getSecond(),
                Long.parseLong(date),
                intArrayToJson(ecg_data.getEcg_raw_data()));

        EcgDao.getInstance().save(tbV3ECGModel);
        SyncManager.getInstance().onSyncPacket(ecg_data.getSeq(), 0x64, date);
    }

    /**
     * 处理睡眠数据
     *
     * @param model
     */
    public synchronized void onSleepData(Result model) {
        if (model != null) {
            TB_v3_sleep_data sleep_data = (TB_v3_sleep_data) model;
            Logs.logPint("hinteen", "睡眠数据:" + sleep_data.toJson());
            if (sleep_data.getYear() == 255 && sleep_data.getMonth() == 255 && sleep_data.getDay() == 255) {
                sleep_data.setDay(DateUtils.getDateField(System.currentTimeMillis(), Calendar.DAY_OF_MONTH));
                sleep_data.setMonth(DateUtils.getDateField(System.currentTimeMillis(), Calendar.MONTH));
                sleep_data.setYear(DateUtils.getDateField(System.currentTimeMillis(), Calendar.YEAR));
            }
            String date = sleep_data.getYear() + CommonUtil.padTwoDigits(sleep_data.getMonth()) + CommonUtil.padTwoDigits(sleep_data.getDay());
            long long_date = CommonUtil.parseLongOr(date, 0);
            // The map is built before the device check but is sent only inside it.
            HashMap hashMap = new HashMap();
            hashMap.put("date", String.valueOf(long_date));
            hashMap.put("type", SportType.SPORT_SLEEP_TIME);

            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            if (!CommonUtil.isNullOrEmpty(session.getBluetoothDeviceId())) {
                TbV3SleepModel tbV3SleepModel = new TbV3SleepModel(String.valueOf(session.getUid()),
                        sleep_data.getSleep_type(),
                        session.getBluetoothDeviceId(),
                        sleep_data.getActivity(),
                        sleep_data.getData_from(),
                        sleep_data.getYear(),
                        sleep_data.getMonth(),
                        sleep_data.getDay(),
                        DateUtils.getWeekOfDateString(date),
                        sleep_data.getStart_time(),
                        sleep_data.getEnd_time(),
                        String.valueOf(sleep_data.get_uploaded()),
                        String.valueOf(sleep_data.getReserved()),
                        long_date);
                //睡眠数据存储
                // 设备ID放入SQL字符串前转义单引号
                String safeDeviceId = String.valueOf(tbV3SleepModel.getBluetoothDeviceId()).replace("'", "''");
                // The duplicate check matches on device id, year, month, day, start_time and
                // end_time. Re-sent segments therefore produce no second row, while a segment with
                // the same times for another device is still saved. Single quotes are doubled, so
                // an id of a'b becomes a''b inside the quoted literal. The numeric fields are
                // concatenated directly.
                List<TbV3SleepModel> list = MelsaviaMyApplication.sharedInstance().getFinalDb().findAllByWhere(TbV3SleepModel.class, "bluetoothDeviceId='" + safeDeviceId + "' and year=" + tbV3SleepModel.getYear() + " and month=" + tbV3SleepModel.getMonth() + " and day=" + tbV3SleepModel.getDay() + " and start_time=" + tbV3SleepModel.getStart_time() + " and end_time=" + tbV3SleepModel.getEnd_time());
                if (list.size() == 0) {
                    SleepDataManager.getInstance().saveSleep(tbV3SleepModel);
                }

                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "",
                        1048625, hashMap));

            }
        }
    }
}
