/*
 * Reads and writes per-day activity totals (TbV3SportTotalModel rows in tb_v3_sport_total_data)
 * for a device and shapes them for charts and summaries. The week, month and year chart methods
 * build a SQL query and pass it to fillChartPoints, which turns each row into a map with "x_point"
 * and "y_point". The totals methods pass their query to fillTotals, which sums four columns into a
 * map. Most queries keep only sportType=1 rows, and year and month strings are parsed with
 * toNumber. Other methods compute streaks, counts, today's values, single-day lookups and average
 * sleep through SleepDataManager; errors mostly become 0, null or an empty result.
 */
package com.lanvolia.heart.dao;

import android.util.Log;

import com.lanvolia.heart.model.TbV3SportTotalModel;
import com.lanvolia.heart.util.SportType;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.controller.database.FinalDb;
import org.aiven.framework.controller.database.sqlite.DbModel;

public class SportTotalManager {

    /**
     * Created lazily by the first getInstance call and then shared.
     */
    private static SportTotalManager instance;

    private SportTotalManager() {

    }

    public static SportTotalManager getInstance() {
        if (instance == null) {
            instance = new SportTotalManager();
        }
        return instance;
    }

    /**
     * Appends one map per result row to out, so the caller's list is filled in place and keeps any
     * points added before an error. The period tag selects both the y column and the x label.
     */
    private void fillChartPoints(String sql, SportType type, ArrayList<HashMap<String, Object>> out, String period) {
        try {
            System.out.println(sql);
            List<DbModel> arrayList = this.getDb().findDbModelListBySQL(sql);
            // 根据类型与周期拼接用于图表显示的点（x/y）
            for (DbModel dbModel : arrayList) {
                HashMap<String, Object> map = new HashMap<>();
                // SPORT_TIME always reads activity_time; the other types read the "total" alias
                // produced by the yearly GROUP BY queries, and otherwise the raw per-day column. A
                // type matching no branch leaves y_point unset.
                if (type == SportType.SPORT_TIME) {
                    map.put("y_point", dbModel.getInt("activity_time"));
                } else if (type == SportType.SPORT_STEPS) {
                    double value = period.equals("TAG_DATE_YEAR") ? dbModel.getDouble("total") : dbModel.getDouble("sportSteps");
                    map.put("y_point", value);
                } else if (type == SportType.SPORT_CALORIE) {
                    double value = period.equals("TAG_DATE_YEAR") ? dbModel.getDouble("total") : dbModel.getDouble("sportCalories");
                    map.put("y_point", value);
                } else if (type == SportType.SPORT_DISTANCE) {
                    double value = period.equals("TAG_DATE_YEAR") ? dbModel.getDouble("total") : dbModel.getDouble("sportDistances");
                    map.put("y_point", value);
                } else if (type == SportType.SPORT_SLEEP_TIME) {
                    // 睡眠时长除以 60 换算后显示
                    double minutes = period.equals("TAG_DATE_YEAR") ? dbModel.getDouble("total") : dbModel.getDouble("sleepTime");
                    // Minutes are divided by 60 and rounded to one decimal, so 450 becomes 7.5.
                    map.put("y_point", CommonUtil.roundToOneDecimal((float)(minutes / 60.0), 0.0));
                }
                String dateStr = dbModel.getString("date");
                // Month views label by the day column, week views by the weekday formatted from
                // date, and year views by the month column; any other tag leaves x_point unset.
                if (period.equals("TAG_DATE_MONTH")) {
                    map.put("x_point", dbModel.getString("day"));
                } else if (period.equals("TAG_DATE_WEEK")) {
                    map.put("x_point", DateUtils.formatWeekday(dateStr));
                } else if (period.equals("TAG_DATE_YEAR")) {
                    map.put("x_point", dbModel.getString("month"));
                }
                out.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The four keys are written only after every row has been summed, so a failing query leaves
     * out empty rather than partly filled.
     */
    private void fillTotals(String sql, HashMap<String,Double> out) {
        try {
            List<DbModel> arrayList = this.getDb().findDbModelListBySQL(sql);
            // 累加区间内的总和（距离/步数/卡路里/时间）
            double TOTAL_DISTANCE = 0;
            double TOTAL_STEP = 0;
            double TOTAL_CAL = 0;
            double TOTAL_TIME = 0;
            for (DbModel dbModel : arrayList) {
                TOTAL_STEP += dbModel.getDouble("sportSteps");
                TOTAL_DISTANCE += dbModel.getDouble("sportDistances");
                TOTAL_CAL += dbModel.getDouble("sportCalories");
                TOTAL_TIME += dbModel.getDouble("activity_time");
            }
            out.put("TOTAL_DISTANCE", TOTAL_DISTANCE);
            out.put("TOTAL_STEP", TOTAL_STEP);
            out.put("TOTAL_CAL", TOTAL_CAL);
            out.put("TOTAL_TIME", TOTAL_TIME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private FinalDb getDb() {
        return MelsaviaMyApplication.sharedInstance().getFinalDb();
    }

    /**
     * Doubles single quotes so the device id can sit inside a quoted SQL literal; a null value
     * becomes the text "null".
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Trims and parses, so " 07 " gives 7; a blank or non-numeric string throws
     * NumberFormatException, which each caller catches and turns into an empty result.
     */
    private static long toNumber(String value) {
        return Long.parseLong(value.trim());
    }

    /**
     * Averages the daily sleep duration over the days that have any, using one row per distinct
     * date from tb_v3_sleep_date. userId is unused.
     */
    public double averageSleepMinutes(int userId, String mac) {
        double result = 0f;
        try {
            final FinalDb db = this.getDb();
            if (db != null) {
                String sql = "select * from tb_v3_sleep_date where" + " bluetoothDeviceId='" + escape(mac) + "' GROUP BY date";
                if (!CommonUtil.isNullOrEmpty(sql)) {
                    List<DbModel> dbModels = db.findDbModelListBySQL(sql);
                    // 遍历所有有睡眠数据的日期，取有效天数平均（排除 0）
                    if(null != dbModels){
                        int temp = 0;
                        int num = 0;
                        if(dbModels.size()>0){
                            for  (DbModel dbModel : dbModels){
                                long date = dbModel.getLong("date");
                                HashMap<String,Object> summary = SleepDataManager.getInstance().getSleepDayData("TAG_DATE_DAY",date);
                                // Every day's DURING is added to the sum, but only nonzero days
                                // are counted, so zero days do not lower the average.
                                temp+= Integer.parseInt(String.valueOf(summary.get("DURING")));
                                if(Integer.parseInt(String.valueOf(summary.get("DURING")))!=0){
                                    num++;
                                }
                            }
                        }
                        if(num>0){
                            // Integer division before widening: 900 and 451 over 2 counted days
                            // gives 675, not 675.5.
                            result = temp/num;
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    
    /**
     * userId is unused. Distance and calorie sum every sportType=1 row for the device, while steps
     * read only today's row.
     */
    public double getTotalSportValue(int userId, String deviceId, SportType item) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(System.currentTimeMillis());
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DAY_OF_MONTH);
        // Builds today's date as yyyyMMdd with zero padding, so month 3 and day 5 end in "0305".
        String dateString = ca.get(Calendar.YEAR) + "" + ((month < 10) ? ("0" + month) : month) + "" + ((day < 10) ? ("0" + day) : day);
        Log.d("hinteen", "getTotalDistance: " + dateString);
        double result = 0f;
        try {
            final FinalDb db = this.getDb();
            if (db != null) {
                String sql = "";
                if (item == SportType.SPORT_DISTANCE) {
                    sql = "SELECT sportDistances,sum(sportDistances) as  sumTotalData" + " from tb_v3_sport_total_data where bluetoothDeviceId='" + escape(deviceId) + "' and sportType=1";
                } else if (item == SportType.SPORT_CALORIE) {
                    sql = "SELECT sportCalories,sum(sportCalories) as  sumTotalData" + " from tb_v3_sport_total_data where bluetoothDeviceId='" + escape(deviceId) + "' and sportType=1";
                } else if (item == SportType.SPORT_STEPS) {
                    sql = "SELECT sportSteps as sumTotalData" + " from tb_v3_sport_total_data where sportType=1 and bluetoothDeviceId='" + escape(deviceId) + "' " +
                            " and date= " + dateString;
                }
                if (db != null) {
                    final DbModel result2 = db.findDbModelBySQL(sql);
                    if (result2 != null) {
                        // A missing or non-numeric sumTotalData falls back to 0.0.
                        double i = CommonUtil.parseDoubleOr(result2.getString("sumTotalData"), 0.0);
                        result = i;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Finds the longest run of consecutive calendar days meeting minSteps among all sportType=1
     * rows for the device; year, month and sportType are not used. Rows are read newest first.
     */
    public int longestStreakOfDays(int year, int month, int sportType, int minSteps, String deviceId) {
        int result = 0;
        long last = 0;
        int max = 0;
        int current = 0;
        try {
            final FinalDb db = this.getDb();
            if (db != null) {
                String sql = "select * from tb_v3_sport_total_data where bluetoothDeviceId='" + escape(deviceId) + "'and sportType=1 order by date desc";
                List<DbModel> list = db.findDbModelListBySQL(sql);
                for (int i = 0; list != null && i < list.size(); i++) {
                    DbModel model = list.get(i);
                    int sportSteps = model.getInt("sportSteps");
                    // 首条记录：若达到阈值则开启计数，否则重置为 0
                    if (i == 0) {
                        if (sportSteps >= minSteps) {
                            current++;
                            if (current > max) {
                                max = current;
                            }
                        } else {
                            current = 0;
                        }
                        last = list.get(i).getLong("date");
                        continue;
                    }
                    // For days D, D-1 and D-3 that all qualify, current goes 1, 2, then back to 1
                    // at the gap, giving a maximum of 2.
                    long cur = model.getLong("date");
                    // 只有在相邻两天都达到阈值时，连续天数才累加；否则重置
                    if (sportSteps >= minSteps) {
                        // Adjacency is tested by comparing the stepped-back date text with this
                        // row's date, so two rows with the same date restart the run at 1.
                        String next = DateUtils.previousDay(last + "");
                        if (next.equals(cur + "")) {
                            current++;
                        } else {
                            current = 1;
                        }
                        if (current > max) {
                            max = current;
                        }
                    } else {
                        current = 0;
                    }
                    // last advances even on rows below the threshold, so the next qualifying day
                    // begins a new run at 1 whether or not it is adjacent.
                    last = model.getLong("date");
                }
                result = max;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * threshold is not used. The count is of rows whose steps are strictly greater than
     * targetSteps, across every sport type for the device.
     */
    public int countDaysAboveSteps(int threshold, int targetSteps, String deviceId) {
        int result = 0;
        try {
            final FinalDb db = this.getDb();
            if (db != null) {
                // 统计步数超过目标步数的天数（按总汇总表）
                String sql = "SELECT count(*) as num" + " from tb_v3_sport_total_data where sportSteps>" + targetSteps + " and bluetoothDeviceId='" + escape(deviceId) + "'";
                final DbModel db1 = db.findDbModelBySQL(sql);
                if (db1 != null) {
                    result = db1.getInt("num");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the first matching row or null. There is no try block here, so database exceptions
     * reach the caller.
     */
    public TbV3SportTotalModel findTotalByDateAndType(long date, int sportType, String userId, String deviceId) {
        if (this.getDb() != null) {
            String where = " date=" + date + " and sportType=" + sportType + " and bluetoothDeviceId='" + escape(deviceId) + "'";
            List<TbV3SportTotalModel> list = this.getDb().findAllByWhere(TbV3SportTotalModel.class, where);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * Returns the first row for that date whose sportType is 1, or null if there is none.
     * Exceptions are not caught here.
     */
    public TbV3SportTotalModel findTotalByDate(long date, String userId, String deviceId) {
        if (this.getDb() != null) {
            String where = " date=" + date + " and  bluetoothDeviceId='" + escape(deviceId) + "'";
            List<TbV3SportTotalModel> list = this.getDb().findAllByWhere(TbV3SportTotalModel.class, where);
            if (list != null && list.size() > 0) {
                // 仅保留 sportType 为 1 的记录
                for (int i = list.size() - 1; i >= 0; i--) {
                    TbV3SportTotalModel model = list.get(i);
                    if (model.getSportType() != 1) {
                        list.remove(list.get(i));
                    }
                }
                if (list.size() == 0) {
                    return null;
                } else {
                    return list.get(0);
                }
            }
        }
        return null;
    }

    /**
     * Sums the chosen column per month of the year; any other SportType leaves the SQL empty.
     * userId is unused.
     */
    public ArrayList<HashMap<String, Object>> getYearChartData(String y, SportType sportType, String userId, String deviceId) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        try {
            final FinalDb db = this.getDb();
            if(null != db){
                String sql = "";
                // 年度图表按月聚合（不同项聚合列不同）
                if (sportType == SportType.SPORT_SLEEP_TIME) {
                    // With SELECT * beside an aggregate, SQLite fills the other columns from one
                    // row of each month group; fillChartPoints reads only the month column and the
                    // total.
                    sql = "SELECT *,sum(sleepTime) as total FROM tb_v3_sport_total_data WHERE year="+toNumber(y)+" and bluetoothDeviceId='"+escape(deviceId)+"' and sportType=1"+" GROUP BY month ORDER BY month asc";
                } else if (sportType == SportType.SPORT_STEPS) {
                    sql = "SELECT *,sum(sportSteps) as total FROM tb_v3_sport_total_data WHERE year="+toNumber(y)+" and bluetoothDeviceId='"+escape(deviceId)+"' and sportType=1"+" GROUP BY month ORDER BY month asc";
                } else if (sportType == SportType.SPORT_CALORIE) {
                    sql = "SELECT *,sum(sportCalories) as total FROM tb_v3_sport_total_data WHERE year="+toNumber(y)+" and bluetoothDeviceId='"+escape(deviceId)+"' and sportType=1"+" GROUP BY month ORDER BY month asc";
                } else if (sportType == SportType.SPORT_DISTANCE) {
                    sql = "SELECT *,sum(sportDistances) as total FROM tb_v3_sport_total_data WHERE year="+toNumber(y)+" and bluetoothDeviceId='"+escape(deviceId)+"' and sportType=1"+" GROUP BY month ORDER BY month asc";
                }
                fillChartPoints(sql, sportType, result,"TAG_DATE_YEAR");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * userId and tag are unused. The range runs from time through weekEndDate(time), inclusive at
     * both ends.
     */
    public ArrayList<HashMap<String, Object>> getWeekChartData(String userId, String time, SportType sportType, String tag, String deviceId) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        try {
            // Both bounds go through toNumber, so a non-numeric time makes the method return an
            // empty list.
            String sql = "SELECT * FROM tb_v3_sport_total_data WHERE sportType = 1 and date>=" + toNumber(time) + " and date<=" + toNumber(String.valueOf(DateUtils.weekEndDate(time))) + " and bluetoothDeviceId='" + escape(deviceId) + "' ORDER BY date ASC";
            fillChartPoints(sql, sportType, result,"TAG_DATE_WEEK");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * userId is unused; the totals cover every sportType=1 row in the given year.
     */
    public HashMap<String, Double> getYearTotals(String year, String userId, String deviceId) {
        HashMap<String, Double> result = new HashMap<>();
        try {
            String sql = "SELECT * FROM tb_v3_sport_total_data WHERE year=" + toNumber(year) + " and bluetoothDeviceId='" + escape(deviceId) + "' and sportType=1 ORDER BY date ASC";
            fillTotals(sql, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same inclusive week range as getWeekChartData, summed instead of charted; userId and tag are
     * unused.
     */
    public HashMap<String, Double> getWeekTotals(String userId, String time, String tag, String deviceId) {
        HashMap<String, Double> result = new HashMap<>();
        try {
            String sql = "SELECT * FROM tb_v3_sport_total_data WHERE date>=" + toNumber(time) + " and date<=" + toNumber(String.valueOf(DateUtils.weekEndDate(time))) + " and bluetoothDeviceId='" + escape(deviceId) + "' and sportType=1 ORDER BY date ASC";
            fillTotals(sql, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Expects param[0] to be the period tag. The week form takes userId, time, tag and deviceId.
     * The month form takes year, month, tag and deviceId. The year form takes year, userId and
     * deviceId. An unknown tag, a null tag or too few arguments gives null.
     */
    public HashMap<String, Double> getTotalsByPeriod(Object... param) {
        try {
            if (param[0].toString().equals("TAG_DATE_WEEK")) {
                return getInstance().getWeekTotals(param[1].toString(), param[2].toString(), param[3].toString(), param[4].toString());
            } else if (param[0].toString().equals("TAG_DATE_MONTH")) {
                return getMonthTotals(param[1].toString(), param[2].toString(), param[3].toString(), param[4].toString());
            } else if (param[0].toString().equals("TAG_DATE_YEAR")) {
                return getYearTotals(param[1].toString(), param[2].toString(), param[3].toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    public void save(TbV3SportTotalModel model) {
        try {
            if (this.getDb() != null) {
                this.getDb().save(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The model is stamped with the given date, uid and device before the update, so the written
     * row keeps the values that the where clause matched on.
     */
    public void updateTotal(TbV3SportTotalModel sumDatum, long timeInMillis, int sportType, String uid, String deviceId) {
        try {
            if (this.getDb() != null) {
                String where = " date=" + timeInMillis + " and sportType=" + sportType + " and bluetoothDeviceId='" + escape(deviceId) + "'";
                sumDatum.setDate(timeInMillis);
                sumDatum.setUid(uid);
                sumDatum.setBluetoothDeviceId(deviceId);
                this.getDb().update(sumDatum, where);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns calories from the first row found for that date, whatever its sport type, or 0 when
     * there is none. Exceptions are not caught here.
     */
    public double getCaloriesByDate(long time, String userId, String deviceId) {
        if (this.getDb() != null) {
            String where = " date=" + time + " and  bluetoothDeviceId='" + escape(deviceId) + "'";
            List<TbV3SportTotalModel> list = this.getDb().findAllByWhere(TbV3SportTotalModel.class, where);
            if (list != null && list.size() > 0 && list.get(0) != null) {
                return list.get(0).getSportCalories();
            }
        }
        return 0;
    }

    /**
     * One point per day row of the month, labelled with the day column; tag is unused.
     */
    public ArrayList<HashMap<String, Object>> getMonthChartData(String year, String month, SportType sportType, String tag, String deviceId) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        try{
            if(null != this.getDb()){
                String sql = "SELECT * FROM tb_v3_sport_total_data WHERE sportType = 1 and month =" + toNumber(month) + " AND year=" + toNumber(year) + " AND bluetoothDeviceId='" + escape(deviceId) + "'" +" ORDER BY date asc";
                fillChartPoints(sql, sportType, result,"TAG_DATE_MONTH");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * tag is unused; sums every sportType=1 row in the given month and year.
     */
    public HashMap<String, Double> getMonthTotals(String year, String month, String tag, String deviceId) {
        HashMap<String, Double> result = new HashMap<>();
        try {
            String sql = "SELECT * FROM tb_v3_sport_total_data WHERE month=" + toNumber(month) + " and year=" + toNumber(year) + " and bluetoothDeviceId='" + escape(deviceId) + "' and sportType=1 ORDER BY date ASC";
            fillTotals(sql, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
