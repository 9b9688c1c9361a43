/*
 * Reads and writes per-minute health rows for the current session's Bluetooth device and derives
 * other records from them: hourly heart-rate summaries, sleep records computed by a native routine
 * over exported command files, and sport sessions merged from sport-tagged minutes. Every query
 * goes through the app-wide FinalDb, and wherever a device filter applies, the device id is quoted
 * with quoteSql. processSleepByDate finds the dates, then for each date exports that day's
 * commands to a file, runs the native calculation on it and lets saveSleepModels replace that
 * day's sleep rows. processMissingSport picks dates to regroup and hands their rows to
 * mergeSportRecords, which builds each session with buildSportModel.
 */
package com.lanvolia.heart.dao;

import android.database.DatabaseUtils;
import android.util.Log;

import com.iwown.app.nativeinvoke.NativeInvoker;
import com.iwown.app.nativeinvoke.SA_SleepBufInfo;
import com.iwown.app.nativeinvoke.SA_SleepDataInfo;
import com.iwown.app.nativeinvoke.SA_TimeInfo;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3ECGModel;
import com.lanvolia.heart.model.TbV3HeartRateHourModel;
import com.lanvolia.heart.model.TbV3MinHealthModel;
import com.lanvolia.heart.model.TbV3SleepModel;
import com.lanvolia.heart.model.TbV3SportModel;
import com.lanvolia.heart.service.DeviceDataHandler;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.HttpRequester;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.melsavia.android_melsavia_ble.model.IndexTable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.database.FinalDb;
import org.aiven.framework.controller.database.sqlite.DbModel;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthDataStore {

    /**
     * Created lazily on the first getInstance call; later calls return the same object.
     */
    private static HealthDataStore instance;

    private HealthDataStore() {
    }

    public static HealthDataStore getInstance() {
        if (instance == null) {
            instance = new HealthDataStore();
        }
        return instance;
    }

    /***
     * 查询索引范围内已保存的最后seq值
     * @param index
     * @return 数据连续时返回-1
     */
    public int queryLastSeq(IndexTable.a index) {
    	Session session = MelsaviaMyApplication.sharedInstance().getSession();
        int seq1 = index.d();  // start Seq
        int seq2 = index.e();  // end Seq
        // Sequence numbers wrap at 4096: with start 4000 and end 4100, seq2 becomes 4 and the
        // wrapped branch below selects seq>=4000 or seq<4.
        if (index.e() >= 4096) {
            seq2 -= 4096;
        }
        String sql = "";
        if(seq2 < seq1){
            // Wrapped range: rows at or after the start, or before the reduced end, ordered by
            // minute of day.
            sql = "select * from tb_v3_min_health_data where bluetoothDeviceId=" + quoteSql(session.getBluetoothDeviceId()) + " "
                    + "and year=" + index.a() + " " + "and month=" + index.b() + " and day=" + index.c() + " "
                    + "and (seq>=" + seq1 + " or seq<" + seq2 + ")" + " order by minOfDay";
        }else{
            sql = "select * from tb_v3_min_health_data where bluetoothDeviceId=" + quoteSql(session.getBluetoothDeviceId()) + " "
                    + "and year=" + index.a() + " " + "and month=" + index.b() + " and day=" + index.c() + " "
                    + "and seq>=" + seq1 + " and seq<" + seq2 + " order by minOfDay";
        }
        // 获取列表
        List<DbModel> list = getDb().findDbModelListBySQL(sql);

        // Data counts as continuous when the stored row count is within 2 of the raw
        // end-minus-start span; for a span of 100, 98 rows return -1, while 90 rows return the seq
        // of the row with the highest minOfDay. An empty result returns 0 unless the span itself
        // is under 3.
        if (list != null && Math.abs(list.size() - (index.e() - index.d())) < 3){
            return -1; // 数据是连续的
        } else if(list != null && list.size() > 0){
            // 最终的seq值
            return list.get(list.size() - 1).getInt("seq");
        }
        return 0;
    }

    /***
     * 查询分组数据
     * @param type  健康或者GPS
     * @return
     */
    public List<DbModel> queryDayGroups(int type) {
        try {
        	Session session = MelsaviaMyApplication.sharedInstance().getSession();
            String sql = "";
            // Value 97 reads the minute health table and any other type reads the GNSS table; both
            // give one row per date for the newest 30 dates, with the day's highest minOfDay
            // aliased as seq2.
            if(type == 97)
                sql = "select *,max(minOfDay) as seq2 from tb_v3_min_health_data " + "where bluetoothDeviceId=" + quoteSql(session.getBluetoothDeviceId())
                    + " group by date order by date desc limit 30";
            else
                sql = "select *,max(minOfDay) as seq2 from tb_v3_gnss_data " + "where bluetoothDeviceId=" + quoteSql(session.getBluetoothDeviceId())
                        + " group by date order by date desc limit 30";
            List<DbModel> list = getDb().findDbModelListBySQL(sql);
            if (list != null) {
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null both when the query throws and when the framework returns no list.
        return null;
    }

    /**
     * Selects rows from minOfDayTmax up to minOfDayTmin plus one that match the sport type or type
     * 0. The SQL sorts them newest first, the loop walks them oldest first and inserts each at the
     * front, so the result is again newest first.
     */
    public List<TbV3MinHealthModel> queryMinHealthByDate(long date, int minOfDayTmax, int minOfDayTmin, int dataType,
    		String deviceId, int data_type) {
        List<TbV3MinHealthModel> listModelByDate = new ArrayList<TbV3MinHealthModel>();
        String sql = " date=" + date + " and minOfDay >= " + minOfDayTmax + " and minOfDay <= " + (minOfDayTmin+1)
                + " and (sport_type="+ data_type + " or sport_type=0 ) and bluetoothDeviceId=" + quoteSql(deviceId)
                + " ORDER BY minOfDay desc,id desc";
        List<TbV3MinHealthModel> list = getDb().findAllByWhere(TbV3MinHealthModel.class, sql);
        if (list != null) {
            int tmpState = -1;
            int minOfDay = 0;
            for (int i = list.size() - 1; i >= 0; i--) {
                TbV3MinHealthModel tmp = list.get(i);
                // Type 1 keeps every row in range and skips all state handling.
                if (data_type == 1) {
                    listModelByDate.add(0, tmp);
                    continue;
                }

                // 第一条数据必须是开始状态
                if (listModelByDate.size() == 0 && tmp.getState_type() != 1) {
                    continue;
                }

                if (tmp.getState_type() == 3) {
                    Log.d("hinteen", "getModelByDate: ");
                }

                // A state-0 row takes the open state of the row before it: after 3 or 4 it copies
                // that value, and right after a start (1) it becomes 4.
                if (tmp.getState_type() == 0 && (tmpState == 3 || tmpState == 4)) {
                    tmp.setState_type(tmpState);
                } else if (tmp.getState_type() == 0 && (tmpState == 1)) {
                    tmp.setState_type(4);
                }
                tmpState = tmp.getState_type();
                // A positive pre_min on the start row is remembered and copied onto the stop row.
                if (tmp.getPre_min() > 0 && tmp.getState_type() == 1) {
                    minOfDay = tmp.getPre_min();
                }

                // The first stop row (state 2) is kept and ends the walk, so later rows are
                // dropped.
                if (tmp.getState_type() == 2) {
                    if (minOfDay>0) {
                        tmp.setPre_min(minOfDay);
                        listModelByDate.add(0, tmp);
                        break;
                    }else {
                        listModelByDate.add(0, tmp);
                        break;
                    }
                }
                listModelByDate.add(0, tmp);
            }
        }
        return listModelByDate;
    }

    /**
     * Matches minutes inside one hour: both bounds are compared with min, and only mTmax supplies
     * the date, hour and device id, so both ECG records must fall in the same hour.
     */
    public List<TbV3MinHealthModel> queryMinHealthBetween(TbV3ECGModel mTmax, TbV3ECGModel mTmin) {
        String sql = " date=" + mTmax.getDate() + " and hour=" + mTmax.getHour()
                + " and min>=" + mTmax.getMin() + " and min<=" + mTmin.getMin()
                + " and bluetoothDeviceId=" + quoteSql(mTmax.getBluetoothDeviceId())
                + " ORDER BY min";
        List<TbV3MinHealthModel> list = getDb().findAllByWhere(TbV3MinHealthModel.class, sql);
        return list;
    }

    /**
     * A row counts as a duplicate when year, month, day, steps, seq and device id all match; other
     * columns are not compared.
     */
    private boolean isMinHealthExists(TbV3MinHealthModel model) {
        String sql = "select * from tb_v3_min_health_data where year="
                + model.getYear() + " and month=" + model.getMonth() + " and day=" + model.getDay() + " and steps="
                + model.getSteps() + " and seq=" + model.getSeq() + " and bluetoothDeviceId=" + quoteSql(model.getBluetoothDeviceId());
        List<DbModel> list = getDb().findDbModelListBySQL(sql);
        if (list == null || list.size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Saves only when no duplicate exists; database errors are printed and swallowed.
     */
    public void saveMinHealth(TbV3MinHealthModel model) {
        try {
            if (!isMinHealthExists(model)) {
                getDb().save(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 保存心率
    public void saveHeartRateHours(List<TbV3MinHealthModel> list) {
        List<TbV3HeartRateHourModel> sList = new ArrayList<TbV3HeartRateHourModel>();
        List<TbV3MinHealthModel> tmpSList = new ArrayList<TbV3MinHealthModel>();
        // Groups consecutive rows that share year, month, day and hour, so the input must be
        // ordered by time: rows of one hour that are split by another hour produce two summaries
        // for that hour.
        for (int i = 0; i < list.size(); i++) {
            TbV3MinHealthModel mModel = list.get(i);
            if (tmpSList.size() != 0) {
                int year = tmpSList.get(tmpSList.size() - 1).getYear();
                int mounth = tmpSList.get(tmpSList.size() - 1).getMonth();
                int day = tmpSList.get(tmpSList.size() - 1).getDay();
                int hour = tmpSList.get(tmpSList.size() - 1).getHour();
                if ((mModel.getYear() != year || mModel.getMonth() != mounth || mModel.getDay() != day
                        || mModel.getHour() != hour) == true) {
                    sList.add(buildHeartRateHourModel(tmpSList));
                    tmpSList.clear();
                }
            }
            tmpSList.add(mModel);
        }
        // Flushes the last open run.
        if (tmpSList.size() != 0) {
            sList.add(buildHeartRateHourModel(tmpSList));
            tmpSList.clear();
        }

        for (TbV3HeartRateHourModel model : sList) {
            HeartDataDao.getInstance().saveHeartRateHour(model);
        }

        // After every hour is saved, posts a notification carrying today's date as yyyyMMdd.
        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048636, DateUtils.formatDate(System.currentTimeMillis(),"yyyyMMdd")));
    }


    private FinalDb getDb() {
        return MelsaviaMyApplication.sharedInstance().getFinalDb();
    }

    /**
     * String.valueOf turns a null id into the text null, and sqlEscapeString wraps the value in
     * single quotes and doubles inner quotes before it is concatenated into SQL.
     */
    private static String quoteSql(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * 处理当天的睡眠数据
     * @param date  格式：yyyyMMdd
     */
    public void processSleepByDate(String date){
    	Session session = MelsaviaMyApplication.sharedInstance().getSession();
        NativeInvoker invoker = new NativeInvoker();
        SA_SleepBufInfo info = new SA_SleepBufInfo();
        // 查询前一天、当天、后一天的数据
        String date1 = DateUtils.getPreviousDay(date);
        String date2 = DateUtils.getNextDay(date);
        // group by date leaves at most one row per date, so each of the three days is processed
        // once.
        String sql = "select * from tb_v3_min_health_data where " +
                " bluetoothDeviceId=" + quoteSql(session.getBluetoothDeviceId()) +
                " and (date=" + Long.parseLong(date) + " or date=" + Long.parseLong(date1) + " or date=" + Long.parseLong(date2) + ")" +
                " group by date";
        List<DbModel> list = getDb().findDbModelListBySQL(sql);
        processSleepFiles(session, invoker, info, list);
    }

    /**
     * 计算列表中每天的睡眠数据，计算后保存相关的记录
     * @param session
     * @param invoker
     * @param info
     * @param list
     */
    private void processSleepFiles(Session session, NativeInvoker invoker, SA_SleepBufInfo info, List<DbModel> list) {
        if (list != null && list.size() > 0) {

            for (DbModel temp : list) {

                long date = temp.getLong("date");
                // Rows with date 0 are skipped.
                if (date != 0) {
                    // Per-date folder under the sleep file directory, created when absent; the
                    // command file is looked for inside it below.
                    File filep = new File(HttpRequester.getSleepFileDir(), "/" + date);
                    if (!filep.exists()) {
                        filep.mkdirs();
                    }

                    String deviceId = CommonUtil.normalizeMacAddress(session.getBluetoothDeviceId());
                    if (!CommonUtil.isNullOrEmpty(deviceId)) {
                        // The normalized MAC address is read as a hexadecimal number to form the
                        // uid used in file names and passed to the native calculation; text that
                        // is not valid hex throws NumberFormatException, which nothing here
                        // catches.
                        long uid = Long.parseLong(deviceId,16);

                        // Commands are exported before the existence check, so the file checked
                        // below can be the one this call has just written.
                        exportDayCmds(date, uid, session);
                        String fileName = "uid-" + uid + "-date-" + date
                                + "-source-" + session.getBluetoothDeviceName();
                        File file = new File(filep.getAbsolutePath(), fileName);
                        // Without the command file there is nothing to compute, and the date is
                        // skipped.
                        if (file.exists()) {
                            try {
                                int saveFlag = invoker.calculateSleep(HttpRequester.getSleepFileDir(), uid, String.valueOf(date),
                                		 session.getBluetoothDeviceName(), 1, info);
                                Log.i("hinteen", "saveSleepDataByList: " + saveFlag + "  file " + fileName);
                                // The native call fills info in place; sleep rows are saved only
                                // when its result flag is below 4.
                                if (saveFlag < 4) {
                                    saveSleepModels(session, info, date);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

            }
        }
    }


    /***
     * 导出当前天的数据命令列表
     * @param date
     * @param uid
     * @param session
     */
    private void exportDayCmds(long date, long uid, Session session) {
        try{
            // (data_type/16)%2>0 tests the bit worth 16: data_type 48 gives 3, which is odd and
            // kept, while 32 gives 2, which is even and skipped.
            String sql = "select cmd from tb_v3_min_health_data where date=" + date
                    + " and bluetoothDeviceId=" + quoteSql(session.getBluetoothDeviceId())
                    + " and (data_type/16)%2>0 ORDER BY minOfDay";
            List<DbModel> list = getDb().findDbModelListBySQL(sql);
            if (list != null && list.size() > 0) {
                // One command per line in minOfDay order; an empty result writes nothing.
                String cmds = "";
                for (DbModel model:list){
                    cmds += model.getString("cmd")+"\n";
                }
                writeCmdFile(uid, date, cmds, session);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /** 导出命令写入文件*/
    private void writeCmdFile(long uid, long date, String cmd, Session session) {
        // The name has to match the one processSleepFiles checks: uid, date and device name.
        String fileName = "uid-" + uid + "-date-" + date
                + "-source-" + session.getBluetoothDeviceName();
        HttpRequester.appendLogToFile(cmd, date + "", fileName);
    }


    /** 保存从C文件中计算的睡眠数据*/
    private void saveSleepModels(Session session, SA_SleepBufInfo info, long date) {

        // Records are built in order: a type-1 start marker, the detail segments, then a type-2
        // end marker; the first element is the one passed to deleteDataByDate.
        List<TbV3SleepModel> models = new ArrayList<TbV3SleepModel>();
        // 转换上睡眠时间
        SA_TimeInfo timeStart = info.inSleepTime;
        if(timeStart != null){
            // Native years count from 2000 and the offset is added back here; fromDate is
            // zero-padded yyyyMMdd text, later parsed into the int date column.
            String fromDate = (timeStart.year+2000) + DateUtils.formatTwoDigits(timeStart.month) + DateUtils.formatTwoDigits(timeStart.day);
            // The start marker has duration 0, with start and stop both set to the fall-asleep
            // minute.
            TbV3SleepModel model1 = new TbV3SleepModel(String.valueOf(session.getUid())
                    , 1 // 睡眠分类
                    , session.getBluetoothDeviceId()
                    , 0   // 时长
                    , ""  // 标签
                    , timeStart.year+2000,timeStart.month,timeStart.day
                    ,DateUtils.getWeekOfDate(fromDate)
                    ,timeStart.hour * 60 + timeStart.minute
                    ,timeStart.hour * 60 + timeStart.minute
                    , "0"
                    , "0"
                    , Integer.parseInt(fromDate)
            );
            models.add(model1);
        }

        SA_SleepDataInfo[] datas = info.sleepdata;
        // 转换详细睡眠
        if(datas != null){
            for(int i=0; i<datas.length; i++){

                SA_TimeInfo timeSleepStart = datas[i].startTime;
                SA_TimeInfo timeSleepStop = datas[i].stopTime;
                int timeStart1 = timeSleepStart.hour * 60 + timeSleepStart.minute;  // 详细睡眠的开始时间与结束时间
                // A start at 23:30 (1410) and a stop at 06:15 (375) on different days give 375 +
                // 1440 - 1410 = 405 minutes.
                int timeStop1 = timeSleepStop.hour * 60 + timeSleepStop.minute;

                // 跨天时时长加上一天的分钟数
                int duration = (timeStop1 < timeStart1 && timeSleepStart.day != timeSleepStop.day)
                        ? timeStop1 + 1440 - timeStart1 : timeStop1 - timeStart1;
                int sleepType = datas[i].sleepMode;   // 睡眠类型
                // 类型6不计入数据库
                if(sleepType == 6){
                    continue;
                }

                // Each segment is dated by its own start day, so segments that begin after
                // midnight carry the next day's date.
                String fromDate = (timeSleepStart.year+2000) + DateUtils.formatTwoDigits(timeSleepStart.month) + DateUtils.formatTwoDigits(timeSleepStart.day);
                int dayWeek = DateUtils.getWeekOfDate(fromDate);

                TbV3SleepModel model = new TbV3SleepModel(String.valueOf(session.getUid())
                        , sleepType // 睡眠分类
                        , session.getBluetoothDeviceId()
                        , duration   // 时长（分钟）
                        , ""  // 标签
                        , timeSleepStart.year+2000,timeSleepStart.month,timeSleepStart.day
                        , dayWeek
                        , timeStart1
                        , timeStop1
                        , "0"
                        , "0"
                        , Integer.parseInt(fromDate)
                );
                models.add(model);
            }
        }

        // 睡眠起床时间
        SA_TimeInfo timeEnd = info.outSleepTime;
        // The end marker needs both times; it reuses the start date and start minute and stores
        // the wake minute as its stop.
        if(timeStart != null && timeEnd != null){
            String fromDate = (timeStart.year+2000) + DateUtils.formatTwoDigits(timeStart.month) + DateUtils.formatTwoDigits(timeStart.day);
            TbV3SleepModel model2 = new TbV3SleepModel(String.valueOf(session.getUid())
                    , 2 // 睡眠分类
                    , session.getBluetoothDeviceId()
                    , 0   // 时长
                    , ""  // 标签
                    , timeStart.year+2000,timeStart.month,timeStart.day
                    , DateUtils.getWeekOfDate(fromDate)
                    ,timeStart.hour * 60 + timeStart.minute
                    ,timeEnd.hour * 60 + timeEnd.minute
                    , "0"
                    , "0"
                    , Integer.parseInt(fromDate)
            );
            models.add(model2);
        }

        // Existing sleep rows for the date are removed before saving, so rerunning a date replaces
        // its rows instead of duplicating them; nothing is deleted when no models were built.
        if (models.size() > 0) {
            SleepDataManager.getInstance().deleteDataByDate(models.get(0), date);
            Log.i("hinteen", "transformTimeInfo2SleepModel: " + date);
            for(TbV3SleepModel model:models){
                SleepDataManager.getInstance().saveSleep(model);
            }
        }
    }

    /// build Model
    private TbV3HeartRateHourModel buildHeartRateHourModel(List<TbV3MinHealthModel> sList) {
        TbV3HeartRateHourModel mModel = new TbV3HeartRateHourModel();
        // Sixty slots, one per minute of the hour, left 0 where no row fills them.
        int a[] = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int avg = 0;
        int used = 0;
        // A null or empty list returns a model with no fields set.
        if (sList != null && sList.size() > 0) {
            // 填充这小时每分钟的心率
            for (TbV3MinHealthModel tmp : sList) {
                // Rows whose sport type is neither 0 nor 1 fill only their own minute; other rows
                // count only at 10-minute marks, where they fill ten slots (min 20 fills slots 20
                // to 29); all remaining rows are left out of both the array and the average.
                if (tmp.getSport_type() != 0 && tmp.getSport_type()!=1) {
                    int m = tmp.getMin();
                    a[m] = tmp.getAvg_bpm();
                }else if(tmp.getMinOfDay() % 10 == 0){
                    for (int i = 0; i < 10; i++) {
                        int m = tmp.getMin();
                        a[m+i] = tmp.getAvg_bpm();
                    }
                } else{
                	continue;
                }
                avg += tmp.getAvg_bpm();
                used++;
            }
            JSONArray array = new JSONArray();
            for (int i = 0; i < a.length; i++) {
                array.put(a[i]);
            }
            // Date, hour, device and uid come from the first row; saveHeartRateHours passes only
            // rows that share one hour.
            mModel.setYear(sList.get(0).getYear());
            mModel.setMonth(sList.get(0).getMonth());
            mModel.setDay(sList.get(0).getDay());
            mModel.setWeek(DateUtils.getWeekOfDate(""+mModel.getYear() + DateUtils.formatTwoDigits(mModel.getMonth())+DateUtils.formatTwoDigits(mModel.getDay())));
            mModel.setBluetoothDeviceId(sList.get(0).getBluetoothDeviceId());
            mModel.setUid(sList.get(0).getUid());
            // The sum and the divisor both cover only the rows used above.
            mModel.setAvgHr(used > 0 ? avg / used : 0);
            mModel.setHour(sList.get(0).getHour());
            mModel.setHeartRateArray(array.toString());
        }
        return mModel;
    }


    /**
     * Splits sport-tagged minute rows into sessions. While a session is open, or on a start row,
     * grouping follows the markers: a stop row closes the group, and a new start closes the old
     * group and opens another. Outside marked sessions, a change of sport type or a gap over 5
     * minutes (minute 100 followed by 106) starts a new group.
     */
    private void mergeSportRecords(List<DbModel> list) {
        if(list == null || list.size() == 0){
            return;
        }
        List<TbV3SportModel> models = new ArrayList<>();

        List<DbModel> tmpList = new ArrayList<>();
        // Holds the last start (1) or stop (2) seen; it starts at 2, so rows before any start use
        // the gap rule.
        int state = 2;
        for (DbModel temp :list){
            temp.getLong("date");
            int sportType = temp.getInt("sport_type");
            int minOfDay = temp.getInt("minOfDay");
            int state_type = temp.getInt("state_type");

            if(state == 1 || state_type == 1){
                if(tmpList.size() == 0){ // 第一次的数据
                    tmpList.add(temp);
                } else if(state_type != 1){ // 运动中
                    if(state_type == 2){
                        tmpList.add(temp);
                        models.add(buildSportModel(tmpList));
                        tmpList.clear();
                    } else{
                        tmpList.add(temp);
                    }
                } else{ //重新开始运动，这样就分别统计另外一种运动
                    models.add(buildSportModel(tmpList));
                    tmpList.clear();
                    tmpList.add(temp);
                }
            } else{
                //最大的隔阂为5分钟，如果大于5分钟就强制分组
                if(tmpList.size() != 0){
                    int sportType1 = tmpList.get(tmpList.size()-1).getInt("sport_type");
                    int minOfDay1 = tmpList.get(tmpList.size()-1).getInt("minOfDay");
                    if(sportType != sportType1
                            || Math.abs(minOfDay1 - minOfDay) > 5){
                        models.add(buildSportModel(tmpList));
                        tmpList.clear();
                    }

                }
                tmpList.add(temp);
            }
            // Only start and stop rows change state; other state values leave it as it was.
            if(state_type == 1 || state_type == 2){
                state = state_type;
            }

        }

        // The group still open at the end becomes a session even without a stop row.
        if(tmpList.size() != 0){
            models.add(buildSportModel(tmpList));
            tmpList.clear();
        }


        // 保存到数据库中
        for(TbV3SportModel model:models){
            SleepChartHelper.getInstance().saveSport(model);
        }

        // Day totals are updated from the first session only, using the current session.
        if(models.size() > 0){
            DeviceDataHandler.getInstance().updateDayTotals(models.get(0), MelsaviaMyApplication.sharedInstance().getSession());
        }

    }


    /***
     * 处理缺失的运动信息
     */
    public void processMissingSport(){

        Session session = MelsaviaMyApplication.sharedInstance().getSession();

        String sql = "select Max(end_time) as end_time,*  from tb_v3_sport_data "
                + " where bluetoothDeviceId="+quoteSql(session.getBluetoothDeviceId())+" group by date order by date desc limit 30";
        List<DbModel> listSport = getDb().findDbModelListBySQL(sql);

        // A date needs regrouping when its latest health minute is 2 or more away from that date's
        // latest sport end_time, or when it has no sport row at all; both lists cover only the
        // newest 30 dates.
        String sql2 = "select *,max(minOfDay) as minOfDay from tb_v3_min_health_data "
                + "where bluetoothDeviceId="+quoteSql(session.getBluetoothDeviceId())+" group by date order by date desc limit 30";
        List<DbModel> listHealth = null;
        if (listSport != null && listSport.size() > 0){
            List<DbModel> listDate = new ArrayList<>();
            listHealth = getDb().findDbModelListBySQL(sql2);
            boolean isHave = false;
            if (listHealth != null && listHealth.size() > 0) {
                for (DbModel model : listHealth) {

                    isHave = false;
                    long date = model.getLong("date");
                    int minOfDay = model.getInt("minOfDay");

                    for (DbModel model1 : listSport){

                        long date2 = model1.getLong("date");
                        int minOfDay2 = model1.getInt("end_time");

                        // A last minute of 600 with end_time 599 counts as covered; 597 does not.
                        if(date2 == date && Math.abs(minOfDay2 - minOfDay)<2){
                            isHave = true;
                            break;
                        }

                    }
                    if(!isHave){
                        listDate.add(model);
                    }
                }

                if(listDate.size()>0) {
                    for (DbModel model : listDate) {
                        String sql1 = "select * from tb_v3_min_health_data where sport_type>0 "
                                + "and data_type>=32 and date=" + model.getLong("date") + " and bluetoothDeviceId="+quoteSql(session.getBluetoothDeviceId());
                        List<DbModel> listSport1 = getDb().findDbModelListBySQL(sql1);
                        mergeSportRecords(listSport1);
                    }
                }
            }

        } else{
            // With no sport rows stored, every sport-tagged row of the device is merged in one
            // call, across all dates.
            String sql1 = "select * from tb_v3_min_health_data where sport_type>0 and data_type>=32 and bluetoothDeviceId="+quoteSql(session.getBluetoothDeviceId());
            List<DbModel> listSport1 = getDb().findDbModelListBySQL(sql1);
            mergeSportRecords(listSport1);
        }



    }


    private TbV3SportModel buildSportModel(List<DbModel> list) {

        // Header fields come from the first row; a null or empty list leaves them at these
        // defaults.
        long dateNum = 0;
        String uid = "", bluetoothDeviceId = "";
        int sportType = 0, year = 0,month = 0,day = 0,week = 0,startTime = 0, endTime = 0;
        if(list != null && list.size() > 0 ){
            DbModel model = list.get(0);
            uid = model.getString("uid");
            bluetoothDeviceId = model.getString("bluetoothDeviceId");
            year = model.getInt("year");
            month = model.getInt("month");
            day = model.getInt("day");
            dateNum = model.getLong("date");
            week = DateUtils.getWeekOfDate(dateNum+"");
            startTime = model.getInt("minOfDay");
            sportType = model.getInt("sport_type");
        }

        double avgRate = 0, allStep = 0;
        int minOfDayNew = -1;
        JSONObject jsonObject = new JSONObject();
        int steps = 0;
        int activity = 0;
        for (DbModel model : list) {
        	int state_type = model.getInt("state_type");
            // Start and stop marker rows are left out of the sums; calorie accumulates in avgRate
            // and distance in allStep.
            if (state_type == 1 || state_type == 2 ) {
                continue;
            }
            avgRate = (avgRate + model.getFloat("calorie"));
            allStep = (allStep + model.getFloat("distance"));
            steps += model.getInt("steps");
            // 统计分钟数
            if(minOfDayNew != model.getInt("minOfDay")){
                // Counts changes of minOfDay between consecutive counted rows, so adjacent rows of
                // one minute count once: minutes 10, 10, 11 give 2.
                activity++;
            }
            minOfDayNew = model.getInt("minOfDay");
        }

        // endTime is the last row's minOfDay; an empty list throws here.
        endTime = list.get(list.size()-1).getInt("minOfDay");
        String detail;
        try {
            // count is always 0; the JSON text becomes the detail column, or is empty if a put
            // fails.
            jsonObject.put("count", 0);
            jsonObject.put("activity", activity);
            jsonObject.put("step", steps);
            jsonObject.put("distance", allStep);
            detail = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            detail = "";
        }

        return new TbV3SportModel(
                uid // 用户id
                ,sportType  // 运动类型
                ,bluetoothDeviceId // 设备号
                ,""
                ,avgRate
                ,0
                ,year  // 日期
                ,month
                ,day
                ,week
                ,startTime
                ,endTime
                ,detail
                ,"0"
                ,"0"
                ,dateNum // 时间戳
        );
    }

    /***
     * 单独保存某一天的心率值
     * @param date
     */
    public void saveHeartRateHourByDate(String date){
    	Session session = MelsaviaMyApplication.sharedInstance().getSession();
        // (data_type%2)=1 keeps rows with the lowest bit set; the date text must parse as a
        // number.
        String sql = " (data_type%2)=1 and date =" + Long.parseLong(date) + " and bluetoothDeviceId=" + quoteSql(session.getBluetoothDeviceId());
        List<TbV3MinHealthModel> list = getDb().findAllByWhere(TbV3MinHealthModel.class, sql);
        if (list != null) {
            saveHeartRateHours(list);
        }
    }

    /***
     * 根据日期查询疲劳度
     * @return 前后4天内有疲劳度的数据
     * @param date
     */
    public List<TbV3MinHealthModel> queryFatigueByDate(String date) {
    	Session session = MelsaviaMyApplication.sharedInstance().getSession();
        String tmpDate1 = date;
        String tmpDate2 = date;
        // Four steps each way give a nine-day window, from four days before to four days after;
        // yyyyMMdd values compare correctly as numbers.
        for (int i = 0; i < 4; i++) {
            tmpDate1 = DateUtils.getPreviousDay(tmpDate1);
            tmpDate2 = DateUtils.getNextDay(tmpDate2);
        }
        List<TbV3MinHealthModel> list = new ArrayList<TbV3MinHealthModel>();
        // Sorted by day ascending, and newest minute first within each day.
        String sql = " date>=" + Long.parseLong(tmpDate1) + " and date<=" + Long.parseLong(tmpDate2) + " and fatigue > 0 and bluetoothDeviceId=" + quoteSql(session.getBluetoothDeviceId())
                + " ORDER BY date,minOfDay desc";
        List<TbV3MinHealthModel> sList = getDb().findAllByWhere(TbV3MinHealthModel.class, sql);
        if (sList != null && sList.size() > 0) {
            list.addAll(sList);
        }
        return list;
    }




}
