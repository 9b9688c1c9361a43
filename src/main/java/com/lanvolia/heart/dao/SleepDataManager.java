/*
 * Stores and reads nightly sleep segments in the tb_v3_sleep_date table, always scoped to the
 * Bluetooth device id of the current session, and turns them into per-night figures, period
 * statistics, chart points and a sleep score. The per-night path is getSleepList or
 * getSleepDayData: query a night window that spans two dates, reorder the rows with
 * zuihouyibutiaozheng when CommonUtil.isF1OrPModel() is true, then keep only complete sleep runs
 * with filterSleepList. Week, month and year methods query one row per stored date and call
 * getSleepDayData or getSleepList for each of those dates. Every caller shares one lazily created
 * instance and the FinalDb held by the application object.
 */
package com.lanvolia.heart.dao;

import android.database.DatabaseUtils;
import android.util.Log;

import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3SleepModel;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.SyncManager2;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aiven.framework.controller.database.FinalDb;
import org.aiven.framework.controller.database.sqlite.DbModel;

public class SleepDataManager {

    /**
     * Sole instance, created by the first getInstance call and reused after that.
     */
    private static SleepDataManager instance;

    private SleepDataManager() {

    }

    /**
     * Creates the instance on first use with no locking, so the first call should come from one
     * thread.
     */
    public static SleepDataManager getInstance() {
        if (instance == null) {
            instance = new SleepDataManager();
        }
        return instance;
    }


    /**
     * Works in place on the list the caller passes in. A type 2 row whose start_time is greater
     * than its end_time runs past midnight. When the next row ends no later than it does, the two
     * rows swap places. sleepType is already 2 at this test, so the first clause always holds and
     * only the end_time comparison decides. Example: A(start 1400, end 30, type 2) followed by
     * B(end 20) becomes B, A. The loop then meets A again at i+1, so one row can move down several
     * places in a single pass.
     */
    private void zuihouyibutiaozheng(List<DbModel> listDbModel) {
        for (int i = 0; i < listDbModel.size() - 1; i++) {
            DbModel dbModel = listDbModel.get(i);
            int start_time1 = dbModel.getInt("start_time");
            int end_time1 = dbModel.getInt("end_time");
            int sleepType = dbModel.getInt("sleep_type");
            if (start_time1 > end_time1 && sleepType == 2) {
                DbModel dbModel2 = listDbModel.get(i + 1);
                int end_time2 = dbModel2.getInt("end_time");
                int sleepType2 = dbModel2.getInt("sleep_type");
                if ((sleepType2 != 2 || sleepType != 1)
                    && end_time2 <= end_time1) {
                    listDbModel.add(i + 1, listDbModel.remove(i));

                }
            }

        }

    }


    /**
     * Builds runs of rows in tmpList and copies a run to the result only when a type 2 row closes
     * it. The type 2 row itself is never copied, and a run still open when the list ends is
     * dropped. Gaps between rows are in minutes, with 1440 added when the clock wraps. Example:
     * last end 1430, next start 10 gives 1450 - 1430 = 20. An empty or null input returns an empty
     * list.
     */
    private List<DbModel> filterSleepList(List<DbModel> listDbModel) {
        List<DbModel> tmpList = new ArrayList<DbModel>();
        List<DbModel> returnList = new ArrayList<DbModel>();
        if (listDbModel != null && listDbModel.size() > 0) {
            for (int i = 0; i < listDbModel.size(); i++) {
                String tmpStr = "" + listDbModel.get(i).get("sleep_type");
                // A type 1 row stays in the open run when the gap from the run's last end is at
                // most 60 minutes. A longer gap starts a new run with this row.
                if (tmpStr.equals("1") && listDbModel.size() != 0) {
                    if (tmpList.size() != 0) {
                        int last_end_time = tmpList.get(tmpList.size() - 1).getInt("end_time");
                        int begin_time = listDbModel.get(i).getInt("start_time");
                        if (last_end_time > begin_time) {
                            begin_time = begin_time + 24 * 60;
                        }
                        int min = begin_time - last_end_time;
                        if (min <= 60) {
                            tmpList.add(listDbModel.get(i));
                        } else {
                            tmpList.clear();
                            tmpList.add(listDbModel.get(i));
                        }
                    } else {
                        tmpList.add(listDbModel.get(i));
                    }

                } else if (tmpStr.equals("2") && listDbModel.size() != 0) {
                    // A type 2 row discards the open run when that run is empty or starts with a
                    // type 0 row. Otherwise the run is committed to the result.
                    if (tmpList.size() == 0 || tmpList.get(0).getString("sleep_type").equals("0")) {
                        tmpList.clear();
                    } else {
                        returnList.addAll(tmpList);
                        tmpList.clear();
                    }
                } else if (tmpStr.equals("5") && listDbModel.size() != 0) {
                    // Adding and then clearing leaves the run empty, so a type 5 row only discards
                    // whatever run was open.
                    tmpList.add(listDbModel.get(i));
                    tmpList.clear();

                } else {
                    // Any other type joins the run. A gap above 60 minutes first discards the run,
                    // except when CommonUtil.isF1OrPModel() is true, in which case the row is
                    // appended across the gap.
                    if (tmpList.size() > 0) {
                        int last_end_time = tmpList.get(tmpList.size() - 1).getInt("end_time");
                        int begin_time = listDbModel.get(i).getInt("start_time");
                        if (last_end_time > begin_time) {
                            begin_time = begin_time + 24 * 60;
                        }
                        int min = begin_time - last_end_time;
                        if (min > 60) {
                            if (!CommonUtil.isF1OrPModel())
                                tmpList.clear();
                        }
                    }
                    tmpList.add(listDbModel.get(i));
                }
            }

        }
        return returnList;
    }

    private FinalDb getDbInstance() {
        return MelsaviaMyApplication.sharedInstance().getFinalDb();
    }

    /**
     * Wraps the value's text as an escaped SQL string literal. A null value becomes the quoted
     * text null.
     */
    private static String quote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Accepts only text that parses as a long after trimming, so nothing but a number is put into
     * the SQL. Any other text throws NumberFormatException.
     */
    private static long number(Object value) {
        return Long.parseLong(String.valueOf(value).trim());
    }


    /**
     * Exact-match lookup on date parts, minutes, type and device. saveSleep uses it to skip a row
     * that is already stored.
     */
    private boolean isHasDataInDb(TbV3SleepModel model){
        String sql = "select * from tb_v3_sleep_date where " +
                "year=" + model.getYear() + " and " +
                "month=" + model.getMonth() + " and " +
                "day=" + model.getDay() + " and " +
                "start_time=" + model.getStart_time() + " and " +
                "end_time=" + model.getEnd_time() + " and " +
                "sleep_type=" + model.getSleep_type() + " and " +
                "bluetoothDeviceId=" + quote(model.getBluetoothDeviceId());
        List<DbModel> listDbModel2 = getDbInstance().findDbModelListBySQL(sql);
        if (listDbModel2 != null && listDbModel2.size() >0) {
            return true;
        } else {
            return false;
        }

    }

    // 计算睡眠评级
    public int getSleepRating (HashMap<String,Object> hashMap) {
        // Every value is unboxed straight from the map, so the keys to, up, total, deep, light and
        // wakeList must all be present with Integer values. Otherwise a NullPointerException or
        // ClassCastException is thrown. to and up are minutes of the day. The five parts are
        // capped at 10, 10, 40, 15 and 25, so the score is at most 100.
        int to = (int)hashMap.get("to");
        int up = (int)hashMap.get("up");
        int total_sleep = (int)hashMap.get("total");
        int deep = (int)hashMap.get("deep");
        int light = (int)hashMap.get("light");
        List<Integer> wake = (ArrayList<Integer>)hashMap.get("wakeList");

        // The personal target in minutes, used only by the total-duration part below.
        int customTargetTime = MelsaviaMyApplication.sharedInstance().getSession().getTargetSleep();

        // Bedtime part. In (1380, 1440] it loses 2 points per full 30 minutes after 23:00, e.g.
        // 1425 → 45/30 = 1 → 8. In [0, 720) it starts at 6 and loses 2 per 30 minutes, e.g. 45 → 6
        // - 2 = 4. Any other value scores 10.
        int time = 0;
        // 入睡时间
        if (to>23*60&&to<=24*60) {
            // 每晚30分钟的梯度扣2分
            time += 10- ((to-23*60)/30 * 2);
        } else if (to>=0&&to<12*60){
            // 每晚30分钟的梯度扣2分
            time += 6-(to /30) * 2;
        } else {
            time += 10;
        }
        if (time<=0) {
            time=0;
        }
        // 起床时间
        int upScore;
        // Wake-up part. After 480 it loses 2 points per full 30 minutes, e.g. 540 → 60/30 = 2 → 6,
        // with a floor of 0.
        if (up>8*60) {
            upScore = 10- ((up-8*60)/30 * 2);
        } else {
            upScore = 10;
        }
        if (upScore<=0) {
            upScore=0;
        }
        time += upScore;
        // 深睡、浅睡占比
        if (total_sleep != 0) {
            // Share of deep plus light sleep in total, scaled to 40 and truncated. Example: (120 +
            // 240) / 400 = 0.9 → 36. A total of 0 skips this part.
            time += (int)(((deep + light) * 1.0 / total_sleep) * 40);
        }

        // 惊醒情况
        int inspire = 15;
        // Each awakening costs 5 points if longer than 10 minutes, 3 if longer than 5, otherwise
        // 1. The floor is 0 from the 15 start.
        for (int i = 0; i < wake.size(); i++) {
            if (wake.get(i)>10) {
                // 单次觉醒时长大于10分钟，扣5分
                inspire = inspire -5;
            } else if (wake.get(i)>5) {
                // 单次觉醒时长大于5分钟，扣3分
                inspire = inspire - 3;
            } else {
                inspire = inspire - 1;
            }
        }
        if (inspire<=0) {
            inspire = 0;
        }
        time += inspire;

        // 睡眠总时长
        if (total_sleep>=240&&total_sleep<=840) {
            // For a total between 240 and 840 minutes, a shortfall against the target costs a
            // share of 25. Example: target 480, total 420 → (int)(60 × 25 / 480) = 3 → 22. Meeting
            // or passing the target keeps all 25. cha is below zero only when the target exceeds
            // the total, so the division never sees a zero target.
            int cha = total_sleep - customTargetTime;
            int value1 = 25;
            if (cha<0) {
                value1 = 25 - (int)((Math.abs(cha) * 1.0) * 25 / customTargetTime );
            }
            if (value1<=0) {
                value1 = 0;
            }
            time = time + value1;
        } else {
            // A total outside 240..840 takes 30 off everything accumulated, floored at 0.
            if (time>30) {
                time = time - 30;
            } else {
                time = 0;
            }
        }

        return time;
    }

    /**
     * day_ave 为1时计算平均入睡时间，为2时计算平均起床时间
     *
     * @param totals 屏蔽了条件 例如week 屏蔽 month和year
     *             month屏蔽year
     *             year 不做屏蔽
     */
    public int getSleepAverage5(Object... totals) {
        // totals layout: week is [tag, begin date, -, day_ave]; month is [tag, month, year,
        // day_ave]; year is [tag, year, day_ave]. GROUP BY date yields one row per stored date,
        // used only for its date. An unknown tag, a non-numeric argument or any exception gives 0.
        try {
            int result = 0;
            int day_ave = 0;
            Session vef = MelsaviaMyApplication.sharedInstance().getSession();
            String sql = "";
            if (totals[0].equals("TAG_DATE_WEEK")) {
                day_ave = (int)totals[3];
                String begin_date = totals[1] + "";
                String end_date = DateUtils.getWeekEnd(begin_date);
                sql = "select * from tb_v3_sleep_date where " +
                        "bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " " +
                        "and date>=" + number(begin_date) + " " +
                        "and date<=" + number(end_date) + " GROUP BY date";
            } else if (totals[0].equals("TAG_DATE_MONTH")) {
                day_ave = (int)totals[3];
                sql = "select * from tb_v3_sleep_date where " +
                        "bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " " +
                        "and month=" + number(totals[1]) + " " +
                        "and year=" + number(totals[2]) + " GROUP BY date";

            } else if (totals[0].equals("TAG_DATE_YEAR")) {
                day_ave = (int)totals[2];
                sql = "select * from tb_v3_sleep_date where " +
                        "bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " " +
                        "and year=" + number(totals[1]) + " GROUP BY date";
            }
            if (!CommonUtil.isNullOrEmpty(sql)) {
                List<DbModel> listDbModel2 = getDbInstance().findDbModelListBySQL(sql);
                int tmp_num = listDbModel2.size();
                double sum = 0;
                for (DbModel dbModel : listDbModel2) {
                    HashMap<String, Object> hashMap = getInstance().getSleepDayData("TAG_DATE_DAY", dbModel.getLong("date"));
                    // Bedtimes in [0, 660) on a night with sleep move up by 1440, so post-midnight
                    // times average alongside evening ones. Example: 1380 and 60 → 1380 + 1500 =
                    // 2880 / 2 = 1440. The result can therefore exceed 1440.
                    if (day_ave == 1) {
                        String from = hashMap.get("START_TIME").toString();
                        int from_minute = CommonUtil.parseIntOr(from, 0);
                        if (from_minute>=0&&from_minute<11*60&&CommonUtil.parseIntOr(String.valueOf(hashMap.get("DURING")), 0) != 0) {
                            from_minute  += 24*60;
                        }
                        sum = sum + from_minute;
                    } else if (day_ave == 2) {
                        String from = hashMap.get("END_TIME").toString();
                        int to_minute = CommonUtil.parseIntOr(from, 0);
                        sum = sum + to_minute;
                    }

                    // Nights with DURING 0 leave the divisor. When getSleepDayData finds no sleep,
                    // its times stay 0, so those nights add nothing to the sum either.
                    if (CommonUtil.parseIntOr(String.valueOf(hashMap.get("DURING")), 0) == 0) {
                        tmp_num--;
                    }
                }

                if (tmp_num > 0) {
                    result = (int) (sum / tmp_num);
                    return result;
                } else {
                    return 0;
                }

            } else {
                return 0;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return 0;
        }

    }



    /**
     *
     * @param date 需要判断的date
     * @return 睡眠间隔时间List
     */
    public List<Integer> getSleepList2(String date) {
        // The date text falls back to 0 when it cannot be parsed.
        List<Integer> resultList = new ArrayList<Integer>();
        List<DbModel> list = getSleepList("TAG_DATE_DAY", CommonUtil.parseLongOr(date, 0L));
        List<DbModel> listmodel = new ArrayList<DbModel>();
        for (DbModel dbModel : list) {
            // Only type 3 and 4 rows are kept, in the order getSleepList returns them.
            if (String.valueOf(dbModel.get("sleep_type")).equals("3") || String.valueOf(dbModel.get("sleep_type")).equals("4")) {
                listmodel.add(dbModel);
            }
        }
        if (listmodel.size() > 1) {
            for (int i = 1; i < listmodel.size(); i++) {
                int time1 = listmodel.get(i - 1).getInt("end_time");
                int time2 = listmodel.get(i).getInt("start_time");
                // Adjacent rows that touch, allowing an end of 1440 to meet a start of 0, add
                // nothing. Otherwise the gap is the next start minus the previous end, wrapped
                // past midnight. Example: end 1430, start 20 → -1410 + 1440 = 30.
                if (time1 % 1440 != time2) {
                    int tmpint = time2 - time1;
                    if (tmpint <= 0) {
                        tmpint = 1440 + tmpint;
                    }
                    resultList.add(tmpint);
                }
            }
        }

        return resultList;
    }

    /**
     * 保存睡眠数据
     */
    public void saveSleep(TbV3SleepModel model) {
        try {
            Log.i("hinteen","saveSleep: " + model);
            // Saves only when no identical row exists for the device. Any exception is printed and
            // swallowed.
            if (getDbInstance() != null && !isHasDataInDb(model)) {
                getDbInstance().save(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every row for the session's device on the given date. The device comes from the
     * session, not from model. Exceptions reach the caller.
     */
    public void deleteDataByDate(TbV3SleepModel model, long date) {

        String sql = "delete " + " from tb_v3_sleep_date where " +
                "bluetoothDeviceId=" + quote(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId()) + " " +
                "and date= " + date ;
        Log.d("hinteen", "deleteDataByDate: " + sql);
        getDbInstance().execSQL(sql);
    }

    /**
     * 更新睡眠数据
     */
    public void updateSleep(TbV3SleepModel model) {
        try {
            if (getDbInstance() != null) {
                // Matches the stored row by the model's id.
                getDbInstance().update(model, "id=" + model.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得一天的睡眠数据总和
     */
    public HashMap<String, Object> getSleepDayData(Object... totals) {
        // START_TIME, END_TIME and DURING default to 0, so callers can read them even when no
        // night is found or an exception occurs. When a night is found the two times become
        // Strings, while DURING stays an Integer.
        HashMap<String,Object> hashMap = new HashMap<>();
        try {
            Session vef = MelsaviaMyApplication.sharedInstance().getSession();
            hashMap.put("START_TIME", 0);
            hashMap.put("END_TIME", 0);
            hashMap.put("DURING", 0);

            String sql = "";
            if (getDbInstance() != null) {
                if (totals[0].equals("TAG_DATE_DAY")) {
                    // The night window joins rows from the date DateUtils.getPreviousDate returns
                    // that start at 1140 or later with rows from the given date that start at 660
                    // or earlier. Only TAG_DATE_DAY builds a query.
                    long date = CommonUtil.parseLongOr(DateUtils.getPreviousDate(String.valueOf(totals[1])), 0L);
                    if (CommonUtil.isF1OrPModel()) {
                        // This branch orders by date so that zuihouyibutiaozheng sees the two days
                        // in sequence. The other branch orders by id.
                        sql = "SELECT * FROM tb_v3_sleep_date WHERE " +
                                "((date=" + date + " AND start_time>=1140) " +
                                "OR (date=" + number(totals[1]) + " AND start_time<=660)) " +
                                "AND bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " " +
                                "ORDER BY date asc";
                    } else {
                        sql = "SELECT * FROM tb_v3_sleep_date WHERE " +
                                "((date=" + date + " AND start_time>=1140) " +
                                "OR (date=" + number(totals[1]) + " AND start_time<=660)) " +
                                "AND bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " " +
                                "ORDER BY id asc";
                    }
                }
            }
            if (!CommonUtil.isNullOrEmpty(sql)) {
                List<DbModel> listDbModel2 = getDbInstance().findDbModelListBySQL(sql);
                if (CommonUtil.isF1OrPModel()) {
                    // 最后一步调整
                    zuihouyibutiaozheng(listDbModel2);
                }
                // Only rows from runs closed by a type 2 row count toward the night.
                List<DbModel> listDbModel = filterSleepList(listDbModel2);

                // 总时长
                if (listDbModel.size() > 1) {
                    // Needs at least two filtered rows. The night runs from the first row's start
                    // to the last row's end. When it starts in [1140, 1440] and ends at an earlier
                    // clock time, it wraps, e.g. 1380 to 420 → 60 + 420 = 480. Otherwise it is the
                    // absolute difference.
                    String start_time = listDbModel.get(0).getString("start_time");
                    String end_time = listDbModel.get(listDbModel.size() - 1).getString("end_time");

                    // 入睡时间在前一天晚上时跨天计算
                    int during = CommonUtil.parseIntOr(start_time, 0) >= 1140 && CommonUtil.parseIntOr(start_time, 0) <= 1440
                            && CommonUtil.parseIntOr(end_time, 0) < CommonUtil.parseIntOr(start_time, 0)
                            ? Math.abs(1440 - CommonUtil.parseIntOr(start_time, 0)) + CommonUtil.parseIntOr(end_time, 0)
                            : Math.abs(CommonUtil.parseIntOr(end_time, 0) - CommonUtil.parseIntOr(start_time, 0));
                    // 入睡时间
                    hashMap.put("START_TIME",  start_time);
                    // 起床时间
                    hashMap.put("END_TIME", end_time);
                    hashMap.put("DURING", during);
                    return hashMap;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hashMap;
    }

    /**
     * 用于生成同步数据
     */
    public void getSleepUploadList() {
        // Sends up to 100 rows whose reserved column is '0' to SyncManager2, one call per row.
        List<TbV3SleepModel> dataList = getDbInstance().findAllByWhere(TbV3SleepModel.class, "reserved='0' limit 100");
        if (null != dataList && dataList.size() > 0) {
            for (TbV3SleepModel dbModel : dataList) {
                SyncManager2.getInstance().uploadSleep(dbModel);
            }
        }
    }

    /**
     * 获取每天的睡眠时长（小时）图表数据
     */
    public ArrayList<HashMap<String, Object>> getSleepDetailChartList(Object... totals) {
        // Uses the same totals layout and queries as getSleepAverage, minus the trailing argument.
        // An unknown tag or any exception returns null.
        try {
            //  如果类型不合法则返回null
            String sql = "";
            Session vef = MelsaviaMyApplication.sharedInstance().getSession();

            if (totals[0].equals("TAG_DATE_WEEK")) {
                String begin_date = totals[1] + "";
                String end_date = DateUtils.getWeekEnd(begin_date);
                sql = "select * from tb_v3_sleep_date where " +
                        "bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " " +
                        "and date>=" + number(begin_date) + " " +
                        "and date<=" + number(end_date) + " GROUP BY date";
            } else if (totals[0].equals("TAG_DATE_MONTH")) {
                sql = "select * from tb_v3_sleep_date where " +
                        "bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " " +
                        "and month=" + number(totals[1]) + " " +
                        "and year=" + number(totals[2]) + " GROUP BY date";

            } else if (totals[0].equals("TAG_DATE_YEAR")) {
                sql = "select * from tb_v3_sleep_date where " +
                        "bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " " +
                        "and year=" + number(totals[1]) + " GROUP BY date";

            }
            if (!CommonUtil.isNullOrEmpty(sql)) {
                List<DbModel> listDbModel2 = getDbInstance().findDbModelListBySQL(sql);
                // 转换成收尾时间间隔集合
                ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                // One chart point per stored date, in the order the query returns them.
                for (int key = 0; key < listDbModel2.size(); key++) {
                    DbModel dbModel2 = listDbModel2.get(key);
                    String date_str = dbModel2.getString("date");
                    HashMap<String,Object> sleepDayData = getSleepDayData("TAG_DATE_DAY", dbModel2.getLong("date"));
                    // 填充list数据
                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    // Week charts label points with DateUtils.getDayLabel. Month and year charts
                    // use the row's day column.
                    if (totals[0].equals("TAG_DATE_WEEK")) {
                        hashMap.put("x_point", DateUtils.getDayLabel(date_str));
                    } else {
                        hashMap.put("x_point", dbModel2.getString("day"));
                    }
                    // Night duration in hours, rounded to one decimal, e.g. 450 minutes → 7.5.
                    hashMap.put("y_point", CommonUtil.roundToOneDecimal((float)((int)sleepDayData.get("DURING") / 60.0), 0.0));
                    list.add(hashMap);
                }
                return list;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("beautiful", ": lo" + e.getMessage());
        }
        return null;
    }

    /**
     * 计算周、月、年内每天睡眠时长的平均值
     */
    public int getSleepAverage(Object... totals) {
        // totals layout: week is [tag, begin date]; month is [tag, month, year]; year is [tag,
        // year]. The result is in minutes and is 0 when no night has sleep, for an unknown tag, or
        // on any exception.
        try {
            String sql = "";
            Session vef = MelsaviaMyApplication.sharedInstance().getSession();
            if (totals[0].equals("TAG_DATE_WEEK")) {
                // 周计算
                String begin_date = totals[1] + "";
                String end_date = DateUtils.getWeekEnd(begin_date);
                sql = "select * from tb_v3_sleep_date where " +
                        "bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " " +
                        "and date>=" + number(begin_date) + " " +
                        "and date<=" + number(end_date) + " GROUP BY date";
            } else if (totals[0].equals("TAG_DATE_MONTH")) {
                // 月计算
                sql = "select * from tb_v3_sleep_date where " +
                        "bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " " +
                        "and month=" + number(totals[1]) + " " +
                        "and year=" + number(totals[2]) + " GROUP BY date";

            } else if (totals[0].equals("TAG_DATE_YEAR")) {
                // 年计算
                sql = "select * from tb_v3_sleep_date where " +
                        "bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " " +
                        "and year=" + number(totals[1]) + " GROUP BY date";
            }
            if (!CommonUtil.isNullOrEmpty(sql)) {
                List<DbModel> listDbModel2 = getDbInstance().findDbModelListBySQL(sql);
                // 计算方式 不是0的个数相加，然后除
                double tmpDouble = 0;
                int numLong = 0;
                for (int key = 0; key < listDbModel2.size(); key++) {
                    HashMap<String, Object> hashMap = getSleepDayData("TAG_DATE_DAY", listDbModel2.get(key).getLong("date"));
                    // Nights without sleep are left out of both the sum and the count. Example:
                    // 420, 0, 480 → 900 / 2 = 450.
                    if (((Integer) hashMap.get("DURING")).intValue() != 0) {
                        tmpDouble = tmpDouble + CommonUtil.parseIntOr(hashMap.get("DURING").toString(), 0);
                        numLong++;
                    }
                }
                if(numLong != 0){
                    return (int) (tmpDouble / (numLong));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }


    /**
     * 获取最大最小值
     * 需要填日期
     *
     * @return TAG=="Long" 最大
     * TAG=="Short" 最小
     */
    public Map<String, Integer> getMaxMinSleep(Object... totals) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        try {
            String sql = "";
            Session vef = MelsaviaMyApplication.sharedInstance().getSession();
            if (totals[0].equals("TAG_DATE_WEEK")) {
                // 周计算
                String begin_date = totals[1] + "";
                String end_date = DateUtils.getWeekEnd(begin_date);
                sql = "select * from tb_v3_sleep_date where " +
                        "bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " " +
                        "and date>=" + number(begin_date) + " " +
                        "and date<=" + number(end_date) + " GROUP BY date";
            } else if (totals[0].equals("TAG_DATE_MONTH")) {
                // 月计算
                sql = "select * from tb_v3_sleep_date where " +
                        "bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " " +
                        "and month=" + number(totals[1]) + " " +
                        "and year=" + number(totals[2]) + " GROUP BY date";

            } else if (totals[0].equals("TAG_DATE_YEAR")) {
                // 年计算
                sql = "select * from tb_v3_sleep_date where " +
                        "bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " " +
                        "and year=" + number(totals[1]) + " GROUP BY date";
            }
            if (!CommonUtil.isNullOrEmpty(sql)) {
                List<DbModel> listDbModel2 = getDbInstance().findDbModelListBySQL(sql);
                int max = 0;
                int tmpnum = 0;
                int min = 0;
                if (listDbModel2 != null) {


                    // Max starts at 0 and takes any DURING. Min takes only non-zero values, with
                    // tmpnum marking that the first one has been seen. Example: 0, 420, 390 → Long
                    // 420, Short 390.
                    for (DbModel dbModel : listDbModel2) {
                        HashMap<String, Object> hashMap = getSleepDayData("TAG_DATE_DAY", dbModel.getLong("date"));
                        if (max < CommonUtil.parseIntOr(hashMap.get("DURING").toString(), 0)) {
                            max = CommonUtil.parseIntOr(hashMap.get("DURING").toString(), 0);
                        }
                        int ints = CommonUtil.parseIntOr(hashMap.get("DURING").toString(), 0);

                        if (ints != 0) {
                            if(tmpnum == 0){
                                min = ints;
                                tmpnum++;
                            }else if(ints < min){
                                min = ints;
                            }


                        }
                    }
                }
                // The keys are written only when a query ran. For an unknown tag, or an exception
                // before this point, the map comes back empty.
                map.put("Long", max);
                map.put("Short", min);


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }


    /**
     * 获取平均活动
     */
    public int getSleepActivityAverage(Object... totals) {
        // totals layout: day is [tag, date, type]; week is [tag, begin date, -, type]; month is
        // [tag, month, year, type]; year is [tag, year, type]. Only types 3 and 4 produce a query.
        // Every other case returns 0.
        try {


            String sql = "";
            Session vef = MelsaviaMyApplication.sharedInstance().getSession();
            if (getDbInstance() != null) {

                String type = totals[0].toString();
                int sleepType;
                if (type.equals("TAG_DATE_DAY")) {
                    sleepType = (int)totals[2];
                    // The day query uses the same night window as getSleepDayData but adds no
                    // ordering of its own.
                    if (sleepType == 3 || sleepType == 4) {
                        long date = CommonUtil.parseLongOr(DateUtils.getPreviousDate(String.valueOf(totals[1])), 0L);
                        sql = "SELECT * FROM tb_v3_sleep_date"
                                + " WHERE ((date=" + date + " AND start_time>=1140) OR (date=" + number(totals[1]) + " AND start_time<=660)) AND bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId());
                    } else {
                        sql = "";
                    }
                } else if (type.equals("TAG_DATE_WEEK")) {
                    sleepType = (int)totals[3];
                    if (sleepType == 3 || sleepType == 4) {
                        String begin_date = totals[1] + "";
                        String end_date = DateUtils.getWeekEnd(begin_date);
                        sql = "SELECT * FROM tb_v3_sleep_date"
                                + " WHERE date >=" + number(begin_date) + " AND date<=" + number(end_date) + " AND bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " AND sleep_type=" + sleepType + " GROUP BY date";
                    } else {
                        sql = "";
                    }
                } else if (type.equals("TAG_DATE_MONTH")) {
                    sleepType = (int)totals[3];
                    if (sleepType == 3 || sleepType == 4) {



                        sql = "SELECT * FROM tb_v3_sleep_date"
                                + " WHERE month=" + number(totals[1]) + " AND year=" + number(totals[2]) + " AND bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " AND sleep_type=" + sleepType + " GROUP BY date";

                    } else {
                        sql = "";
                    }
                } else if (type.equals("TAG_DATE_YEAR")) {
                    sleepType = (int)totals[2];
                    if (sleepType == 3 || sleepType == 4) {

                        sql = "SELECT * FROM tb_v3_sleep_date"
                                + " WHERE year=" + number(totals[1]) + " AND bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " AND sleep_type=" + sleepType + " GROUP BY date";

                    } else {
                        sql = "";
                    }
                } else {
                    sleepType = 0;
                }

                if (!CommonUtil.isNullOrEmpty(sql)) {
                    // For one night this returns the summed activity of the matching rows that
                    // survive filtering, not an average. A non-numeric activity value throws, and
                    // the catch then gives 0.
                    if (type.equals("TAG_DATE_DAY")) {
                        List<DbModel> listDbModel = getDbInstance().findDbModelListBySQL(sql);
                        if (CommonUtil.isF1OrPModel()) {
                            zuihouyibutiaozheng(listDbModel);
                        }
                        List<DbModel> listDbModel2 = filterSleepList(listDbModel);
                        int tmpInt = 0;
                        for (DbModel dbModel : listDbModel2) {
                            String activtyType = String.valueOf(dbModel.get("sleep_type"));
                            String type_1 = String.valueOf(sleepType);
                            if (activtyType.equals(type_1)) {
                                tmpInt = tmpInt + Integer.parseInt(String.valueOf(dbModel.get("activity")));
                            }
                        }
                        return tmpInt;

                    } else if (type.equals("TAG_DATE_WEEK") || type.equals("TAG_DATE_MONTH") || type.equals("TAG_DATE_YEAR")) {
                        // The period query only picks dates that have at least one row of the
                        // requested type. Each date is then re-read as a full night through
                        // getSleepList.
                        List<DbModel> listDbModel = getDbInstance().findDbModelListBySQL(sql);
                        int tmpnum = listDbModel.size();
                        double tmpDouble = 0;

                        for (int key = 0; key < listDbModel.size(); key++) {
                            DbModel dbModel = listDbModel.get(key);
                            double dateStart = tmpDouble;
                            List<DbModel> listDbModel2 = getSleepList("TAG_DATE_DAY", "" + dbModel.get("date"));
                            for (DbModel dbModel1 : listDbModel2) {
                                // sleepType is 3 or 4 here, so the else branch matches type 4
                                // rows.
                                if(sleepType == 3){
                                    if (String.valueOf(dbModel1.get("sleep_type")).equals("3")) {
                                        tmpDouble = tmpDouble + dbModel1.getInt("activity");
                                    }
                                }else {
                                    if (String.valueOf(dbModel1.get("sleep_type")).equals("4")) {
                                        tmpDouble = tmpDouble + dbModel1.getInt("activity");
                                    }
                                }
                            }
                            // A date whose night added no activity, including one whose rows all
                            // have 0 activity, is removed from the divisor. Example: 120, 0, 90 →
                            // 210 / 2 = 105.
                            if (tmpDouble == dateStart) {
                                tmpnum--;
                            }

                        }
                        if (tmpnum != 0) {
                            return (int) (tmpDouble / tmpnum);
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }



    /**
     * 获得一天的睡眠数据集合
     *
     * @param totals 日期
     */
    public List<DbModel> getSleepList(Object... totals) {
        // Returns an empty list when the tag is not TAG_DATE_DAY or no database is available. With
        // no try block, a non-numeric date from number() reaches the caller.
        List<DbModel> resultList = new ArrayList<DbModel>();
        Session vef = MelsaviaMyApplication.sharedInstance().getSession();

        if (getDbInstance() != null) {

            String sql = "";
            if (totals[0].equals("TAG_DATE_DAY")) {
                long date = CommonUtil.parseLongOr(DateUtils.getPreviousDate(String.valueOf(totals[1])), 0L);

                // Same two-day window as getSleepDayData, except that morning rows are accepted up
                // to start 1000 instead of 660, and ordering is always by date.
                sql = "SELECT * FROM tb_v3_sleep_date WHERE " +
                        "((date=" + date + " AND start_time>=1140) " +
                        "OR (date=" + number(totals[1]) + " AND start_time<=" + 1000 + ")) " +
                        "AND bluetoothDeviceId=" + quote(vef.getBluetoothDeviceId()) + " " +
                        "ORDER BY date asc";
            }

            if (!CommonUtil.isNullOrEmpty(sql)) {
                List<DbModel> listDbModel2 = getDbInstance().findDbModelListBySQL(sql);
                if (CommonUtil.isF1OrPModel()) {
                    // 最后一步调整
                    zuihouyibutiaozheng(listDbModel2);
                }
                resultList = filterSleepList(listDbModel2);

            }

        }


        return resultList;
    }


    /**
     * 获得睡眠时间戳集合
     *
     * @param totals 参数统决定是日还是周数据 实体类的日期 0，1断日期 2 睡眠类型
     */
    @SuppressWarnings("unchecked")
    public ArrayList<HashMap<String, Object>> getSleepTypeTimeList(Object... totals) {
        // totals are [tag, date, type]. The first two select the night and the type is compared as
        // text against each row's sleep_type.
        ArrayList<HashMap<String, Object>> listStrings = new ArrayList<HashMap<String, Object>>();

        HashMap<Integer, Object> hashMap = new HashMap<>();


        try {

            List<DbModel> listDbModel2 = getSleepList(totals[0], totals[1]);
            for (DbModel dbModel : listDbModel2) {
                if (dbModel.get("sleep_type").toString().equals(totals[2].toString())) {
                    int start_time = dbModel.getInt("start_time");
                    int end_time = dbModel.getInt("end_time");
                    // start_time大于end_time的数据过滤
                    if (start_time > end_time) {
                        // Rows that cross midnight are not charted.
                        continue;
                    }
                    int activity = dbModel.getInt("activity");
                    // Per-segment values gather in hashMap, which fillSleepChart then turns into
                    // listStrings. Any exception returns whatever listStrings already holds.
                    SleepChartHelper.accumulateSegment(SleepChartHelper.buildSegmentKey(start_time, end_time), activity, start_time, end_time, hashMap);
                }


            }

            SleepChartHelper.fillSleepChart(listStrings, hashMap);


            return listStrings;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listStrings;
    }

    /**
     * params are [tag, date] for getSleepList. Each entry holds a row's type and the running total
     * of minutes at that row's end. A positive gap before the next row adds an extra entry of type
     * 1.
     */
    public List<HashMap<String, Integer>> SleepTimeList(Object... params) {
        List<HashMap<String, Integer>> sleepList = new ArrayList<HashMap<String, Integer>>();
        List<DbModel> dbModelList = this.getSleepList(params[0], params[1]);
        int j = 0;
        for (int i = 0; i < dbModelList.size(); i++) {
            HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
            String sStartTime = dbModelList.get(i).getString("start_time");
            String sEndTime = dbModelList.get(i).getString("end_time");
            int iStartTime = Integer.parseInt(sStartTime);
            int iendTime = Integer.parseInt(sEndTime);
            int iTime = iendTime - iStartTime;
            // A row that crosses midnight is wrapped, e.g. start 1420, end 30 → 50 minutes.
            if (iTime < 0) iTime += 24 * 60;
            int sleepType = dbModelList.get(i).getInt("sleep_type");
            j += iTime;
            hashMap.put("type", sleepType);
            hashMap.put("offset", j);
            sleepList.add(hashMap);
            // The gap is the next start minus this end, with no wrap. Example: rows 1380-1410
            // (type 3) and 1420-30 (type 4) give offsets 30, then 40 for the gap, then 90. A next
            // start on the far side of midnight gives a negative difference and adds no gap entry.
            if (i < dbModelList.size() - 1) {
                int iStartTimeNext = Integer.parseInt(dbModelList.get(i + 1).getString("start_time"));
                int iTimeNext = (iStartTimeNext - Integer.parseInt(sEndTime));
                if (iTimeNext > 0) {
                    j += iTimeNext;
                    HashMap<String, Integer> hashMap1 = new HashMap<String, Integer>();
                    hashMap1.put("type", 1);
                    hashMap1.put("offset", j);
                    sleepList.add(hashMap1);
                }
            }
        }
        return sleepList;
    }

}
