/*
 * Uploads locally stored fitness records (heart rate, sleep, sport sessions, daily totals, GPS
 * tracks, browse and activity statistics and the user profile) to a server and marks each one as
 * sent once the server accepts it. Each public upload method first checks the stored AUTHORIZATION
 * flag, then runs on a shared pool thread. There it turns the record into an entry model, drops it
 * if the uid is below 1000 (usually asking fetchUid for one) and otherwise passes the JSON, a tag
 * object and a message code to HttpRequester. uploadHandler receives that code on the main thread
 * and writes the upload state back to the matching store. fetchUid and checkUid keep the Session
 * uid current and share one throttle timestamp, so the flag must be set and a uid obtained before
 * any record goes through.
 */
package com.lanvolia.heart.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.dao.GpsTotalDao;
import com.lanvolia.heart.dao.HeartRateDao;
import com.lanvolia.heart.dao.PageBrowseStore;
import com.lanvolia.heart.dao.SleepChartHelper;
import com.lanvolia.heart.dao.SleepDataManager;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3GpsModel;
import com.lanvolia.heart.model.TbV3GpsTotalModel;
import com.lanvolia.heart.model.TbV3HeartRateModel;
import com.lanvolia.heart.model.TbV3SleepModel;
import com.lanvolia.heart.model.TbV3SportModel;
import com.lanvolia.heart.model.TbV3SportTotalModel;
import com.lanvolia.heart.model.entry.GpsToolModel;
import com.lanvolia.heart.model.entry.HeartRateEntryModel;
import com.lanvolia.heart.model.entry.HeartRateHourEntryModel;
import com.lanvolia.heart.model.entry.SleepEntryModel;
import com.lanvolia.heart.model.entry.SportDayEntryModel;
import com.lanvolia.heart.model.entry.SportEntryModel;
import com.lanvolia.heart.model.entry.SportGpsEntryModel;
import com.lanvolia.heart.model.entry.UserEntryModel;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager2 {
    /**
     * Created lazily by getInstance and kept for the life of the process, so the executor and
     * handler below exist once.
     */
    static SyncManager2 instance = null;
    /**
     * Time in milliseconds of the last fetchUid or checkUid request, shared by both. It starts at
     * 0, so the first call of either always passes the 3000 ms throttle.
     */
    static long lastCheckTime = 0;

    public static SyncManager2 getInstance() {
        if (instance == null) {
            instance = new SyncManager2();
        }
        return instance;
    }

    /**
     * Endpoint key that checkUid posts to. fetchUid posts to its own key, given inline.
     */
    private String uidCheckKey = "linksmart_uidcheck";

    /**
     * Eight worker threads run the upload tasks, so several uploads may be in flight at once and
     * finish in any order.
     */
    ExecutorService executor = Executors.newFixedThreadPool(8);

    /**
     * Completion callback for every sendDataWithRetryObject call in this class, run on the main
     * looper. Each case casts msg.obj to the tag object that the matching upload method passed in,
     * so a tag and its code must stay paired. The outer catch logs a failed cast or store error
     * instead of crashing the main thread.
     */
    Handler uploadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Daily sport total sent by uploadSportDay. The branches treat arg1 0 as
                    // success; here the day's date, turned into a string, is recorded in
                    // SportDataCache so that day counts as synced.
                    case 65544:
                        if (msg.arg1 == 0) {
                            TbV3SportTotalModel model = (TbV3SportTotalModel) msg.obj;
                            SportDataCache.getInstance().recordDay(model.getDate() + "", MelsaviaMyApplication.sharedInstance());
                        }
                        break;
                    case 65540:
                        // Sleep record from uploadSleep: reserved is set to "1" and the row
                        // rewritten, which marks it as uploaded in the sleep store.
                        if (msg.arg1 == 0) {
                            TbV3SleepModel model = (TbV3SleepModel) msg.obj;
                            model.setReserved("1");
                            SleepDataManager.getInstance().updateSleep(model);
                        }
                        break;
                    case 65542:
                        // Heart-rate record from uploadHeartRate. Unlike sleep and sport, the
                        // reserved flag here is the integer 1, not a string.
                        if (msg.arg1 == 0) {
                            TbV3HeartRateModel model = (TbV3HeartRateModel) msg.obj;
                            model.setReserved(1);
                            HeartRateDao.getInstance().updateRecord(model);
                        }
                        break;
                    case 65543:
                        // The tag is the day string that uploadHeartRateHour passed, recorded in
                        // HeartRateDayStore so that day's hourly data counts as sent.
                        if (msg.arg1 == 0) {
                            String day = (String) msg.obj;
                            HeartRateDayStore.getInstance().recordDay(day, MelsaviaMyApplication.sharedInstance());
                        }
                        break;
                    case 65539:
                        // Sport session from uploadSport, marked with reserved "1" and written
                        // back through SleepChartHelper.update.
                        if (msg.arg1 == 0) {
                            TbV3SportModel model = (TbV3SportModel) msg.obj;
                            model.setReserved("1");
                            SleepChartHelper.getInstance().update(model);
                        }
                        break;
                    case 65538:
                        // The tag is the same JSON that was sent. Storing it with the current
                        // version name lets uploadUserInfo skip the next upload while neither has
                        // changed.
                        if (msg.arg1 == 0) {
                            PrefsUtil.putString2(MelsaviaMyApplication.sharedInstance(), "UserEntryModel", msg.obj + "");
                            PrefsUtil.putString2(MelsaviaMyApplication.sharedInstance(), "Version", AppInfo.getVersionName(MelsaviaMyApplication.sharedInstance()));

                        }
                        break;
                    case 65545: //回调 uploadStatAct
                        // Clears the activity counters kept by ActivityRecorder once the
                        // statistics upload is accepted. The time tag is read but not used.
                        if (msg.arg1 == 0) {
                            String time = (String) msg.obj;
                            ActivityRecorder.resetRecords(MelsaviaMyApplication.sharedInstance());
                        }
                        break;
                    case 65541:
                        // GPS tool record from uploadSportGps038, marked uploaded in GpsToolStore.
                        if (msg.arg1 == 0) {
                            GpsToolModel model = (GpsToolModel) msg.obj;
                            GpsToolStore.instance.markUploaded(model, MelsaviaMyApplication.sharedInstance());
                        }
                        break;
                    case 1048593: //回调 uploadBrowse
                        // Browse records for that date are deleted locally once accepted, so a
                        // failed send keeps them for a later retry.
                        if (msg.arg1 == 0) {
                            String date = (String) msg.obj;
                            Log.d("kmw","上传成功，可以删除啦\t" + date);
                            PageBrowseStore.getInstance().deletePageBrowseByDate(date);
                        }
                        break;
                    case 1048592:  //回调uploadSportGps
                        // GPS track summary from uploadSportGps: reserved set to 1 and the total
                        // row updated.
                        if (msg.arg1 == 0) {
                            TbV3GpsTotalModel model = (TbV3GpsTotalModel) msg.obj;
                            model.setReserved(1);
                            GpsTotalDao.getInstance().updateTotal(model);
                        }
                        break;
                    case 1048594: //清除所有数据
                        // After the server clears the account, the local uid is set to 0 and
                        // AUTHORIZATION to false. From then on every upload method that checks
                        // isAuthorized returns at once, and notification 1048660 is sent to the
                        // rest of the app.
                        if (msg.arg1 == 0) {

                            Session session = MelsaviaMyApplication.sharedInstance().getSession();
                            session.setUid(0);

                            PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(), "AUTHORIZATION", false);

                            Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", " ", 1048660, ""));
                        }
                        break;
                    case 1048595:
                        // Reply to requestIp, which uses sendDataWithRetry rather than the tagged
                        // variant. It is forwarded as notification 1048661 with the payload as a
                        // string, whatever arg1 holds.
                        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048661, (String) msg.obj));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Builds one track point for the gps array. Coordinates are copied as the model returns them,
     * and Time is the timestamp divided by 1000.
     */
    private static JSONObject toGpsJson(TbV3GpsModel gpsModel) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("Lon", gpsModel.getLongitude());
        item.put("Lat", gpsModel.getLatitude());
        item.put("Alt", gpsModel.getAltitude());
        item.put("Time", gpsModel.getTimestamp() / 1000);
        return item;
    }

    /**
     * Reads the AUTHORIZATION preference, which defaults to false. All upload and uid methods
     * except cleanUserData and requestIp stop early when it is false.
     */
    private boolean isAuthorized() {
        if (PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(),
                "AUTHORIZATION", false)) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Thins a list of GPS points into a JSON array and adds phone, app and uid details. The first
     * point is always kept and gives start_time. An empty list yields "[]" and no start_time.
     */
    public SportGpsEntryModel toSportGpsEntry(List<TbV3GpsModel> gpsModels) {
        SportGpsEntryModel entry = new SportGpsEntryModel();
        try {
            JSONArray gpsArray = new JSONArray();
            TbV3GpsModel last = null, current;
            for (int i = 0; i < gpsModels.size(); i++) {
                current = gpsModels.get(i);
                // Each later point is measured against the last kept point, not against its direct
                // neighbour, because skipped points never become last.
                if (last != null) {
                    double distance = LocationHelper.getInstance().calculateDistance(new LatLng(Double.parseDouble(current.getLatitude()), Double.parseDouble(current.getLongitude())), new LatLng(Double.parseDouble(last.getLatitude()), Double.parseDouble(last.getLongitude())));
                    // skip points that are both close to and shortly after the last kept point
                    if (!(distance >= 20) && Math.abs(current.getTimestamp() - last.getTimestamp()) < 10000) {
                        continue;
                    }
                    gpsArray.put(toGpsJson(current));
                } else {
                    gpsArray.put(toGpsJson(current));
                    entry.setStart_time(current.getTimestamp() / 1000);
                }
                last = current;
            }
            entry.setGps(gpsArray.toString());
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            // Unlike the other converters, band_num and band_name here come from the Android
            // release and the device brand and model, not from CommonUtil.
            entry.setBand_num("Android " + android.os.Build.VERSION.RELEASE);
            entry.setBand_name(android.os.Build.BRAND + " " + android.os.Build.MODEL);
            entry.setApp(AppInfo.getAppName(MelsaviaMyApplication.sharedInstance()));
            entry.setUid(session.getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entry;
    }

    /**
     * Sends the stored activity counts for the given date. On success the handler resets
     * ActivityRecorder's records, and the date is carried only as the tag.
     */
    public void uploadStatAct(final Context context, final String date) {
        if (!isAuthorized()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityRecorder recorder = new ActivityRecorder();
                    // The finished day's counts, the ones SplshAct found, are sent.
                    recorder.storageKey = DateUtils.buildKey(recorder.storageKey, 1);
                    recorder.buildUserActivity(context);
                    HttpRequester.getInstance().sendDataWithRetryObject("linksmart_stat_act", recorder.buildUserActivity(context).toString(), date, 65545, uploadHandler);
                    // After the send is queued, a fresh recorder logs activity code actCode10
                    // under its default key.
                    new ActivityRecorder().recordActivity(context, recorder.actCode10);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Returns without sending when the uid is below 1000 (after asking fetchUid to obtain one) or
     * when band name or number is empty. On success the handler marks the record as reserved.
     */
    public void uploadHeartRate(final TbV3HeartRateModel record) {
        if (!isAuthorized()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HeartRateEntryModel model = getInstance().toHeartRateEntry(record);
                if (model.getUid() < 1000) {
                    SyncManager2.getInstance().fetchUid();
                    return;
                }
                if (!CommonUtil.isNullOrEmpty(model.getBand_name()) && !CommonUtil.isNullOrEmpty(model.getBand_num())) {
                    Log.i("hitneen1", "uploadHeartRate: " + model.toString());
                    HttpRequester.getInstance().sendDataWithRetryObject("linksmart_sport_hr", model.toString(), record, 65542, uploadHandler);
                }
            }
        });
    }

    /**
     * Same flow as the other uploads, except that a uid below 1000 simply drops the record without
     * calling fetchUid.
     */
    public void uploadSleep(final TbV3SleepModel record) {
        if (!isAuthorized()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SleepEntryModel model = getInstance().toSleepEntry(record);
                if (model.getUid() < 1000) {
                    return;
                }
                if (!CommonUtil.isNullOrEmpty(model.getBand_name()) && !CommonUtil.isNullOrEmpty(model.getBand_num())) {
                    Log.i("hitneen1", "uploadSleep: " + model.toString());
                    HttpRequester.getInstance().sendDataWithRetryObject("linksmart_sleep", model.toString(), record, 65540, uploadHandler);
                }

            }
        });
    }

    /**
     * Sessions that HttpRequester.isNegligibleSport rejects are never sent, so they are never
     * marked reserved either.
     */
    public void uploadSport(final TbV3SportModel record) {
        if (!isAuthorized()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SportEntryModel model = getInstance().toSportEntry(record);
                if (model.getUid() < 1000) {
                    SyncManager2.getInstance().fetchUid();
                    return;
                }
                Log.i("hitneen1", "uploadSport: " + model.toString());
                if (HttpRequester.getInstance().isNegligibleSport(model)) {
                    return;
                }
                if (!CommonUtil.isNullOrEmpty(model.getBand_name()) && !CommonUtil.isNullOrEmpty(model.getBand_num())) {
                    HttpRequester.getInstance().sendDataWithRetryObject("linksmart_sport", model.toString(), record, 65539, uploadHandler);
                }
            }
        });
    }

    /**
     * Sends one day's sport totals. The record's date is recorded in SportDataCache on success.
     */
    public void uploadSportDay(final TbV3SportTotalModel record) {
        if (!isAuthorized()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SportDayEntryModel model = getInstance().toSportDayEntry(record);
                if (model.getUid() < 1000) {
                    SyncManager2.getInstance().fetchUid();
                    return;
                }
                if (!CommonUtil.isNullOrEmpty(model.getBand_name()) && !CommonUtil.isNullOrEmpty(model.getBand_num())) {
                    Log.i("hitneen1", "uploadSportDay: " + model.toString());
                    HttpRequester.getInstance().sendDataWithRetryObject("linksmart_day_sport", model.toString(), record, 65544, uploadHandler);
                }
            }
        });
    }


    /**
     * The hourly entry arrives already built, so only the uid, the 255 markers and the band fields
     * are checked. The day string rides along as the tag.
     */
    public void uploadHeartRateHour(final HeartRateHourEntryModel record, final String day) {
        if (!isAuthorized()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (record.getUid() < 1000) {
                    SyncManager2.getInstance().fetchUid();
                    return;
                }
                if (record.getHr_aver() == 255 || record.getHr_mid() == 255) {
                    //state error, do not upload
                    return;
                }
                if (!CommonUtil.isNullOrEmpty(record.getBand_name()) && !CommonUtil.isNullOrEmpty(record.getBand_num())) {
                    Log.i("hitneen1", "uploadHeartRateHour: " + record.toString());
                    HttpRequester.getInstance().sendDataWithRetryObject("linksmart_day_hr", record.toString(), day, 65543, uploadHandler);
                }
            }
        });
    }

    /**
     * Sends a prepared GPS entry to the same endpoint as uploadSportGps, but with a GpsToolModel
     * tag and code 65541, so success is recorded in GpsToolStore instead of GpsTotalDao.
     */
    public void uploadSportGps038(final SportGpsEntryModel record, final GpsToolModel model) {
        if (!isAuthorized()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (record.getUid() < 1000) {
                    SyncManager2.getInstance().fetchUid();
                    return;
                }

                if (!CommonUtil.isNullOrEmpty(record.getBand_name()) && !CommonUtil.isNullOrEmpty(record.getBand_num())) {
                    Log.i("hitneen1", "uploadSportGps038: " + record.toString());
                    HttpRequester.getInstance().sendDataWithRetryObject("linksmart_gps", record.toString(), model, 65541, uploadHandler);
                }
            }
        });
    }

    /**
     * The record string is sent as the body unchanged, with no uid or band check. time is the tag,
     * and the handler uses it as the date of browse rows to delete.
     */
    public void uploadBrowse(final String record, final String time) {
        if (!isAuthorized()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequester.getInstance().sendDataWithRetryObject("linksmart_stat_browse", record, time, 1048593, uploadHandler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Filters the raw points through toSportGpsEntry on the worker thread. totalModel is the tag,
     * flagged reserved on success.
     */
    public void uploadSportGps(final List<TbV3GpsModel> record, final TbV3GpsTotalModel totalModel) {
        if (!isAuthorized()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                SportGpsEntryModel model = getInstance().toSportGpsEntry(record);
                if (model.getUid() < 1000) {
                    SyncManager2.getInstance().fetchUid();
                    return;
                }

                if (!CommonUtil.isNullOrEmpty(model.getBand_name()) && !CommonUtil.isNullOrEmpty(model.getBand_num())) {
                    Log.i("hitneen1", "uploadSportGps: " + model.toString());
                    HttpRequester.getInstance().sendDataWithRetryObject("linksmart_gps", model.toString(), totalModel, 1048592, uploadHandler);
                }
            }
        });
    }

    /**
     * Copies the shared date, time and energy fields, then copies only one of five zone slots,
     * chosen by record type. For example, type 2 fills the R3 time, energy and heart rate. A type
     * outside 0 to 4 fills none. Zone heart rates are cast to int, dropping any fraction.
     */
    public HeartRateEntryModel toHeartRateEntry(TbV3HeartRateModel record) {
        HeartRateEntryModel entry = new HeartRateEntryModel();
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        entry.setBand_num(CommonUtil.getDeviceVersion());
        entry.setBand_name(CommonUtil.getDeviceModel());

        entry.setWeek(record.getWeek());
        entry.setYear(record.getYear());
        entry.setMonth(record.getMonth());
        entry.setDay(record.getDay());
        entry.setStart_time(record.getStartTime());
        entry.setEnd_time(record.getEndTime());
        entry.setEnergy(record.getEnergy());
        entry.setUid(session.getUid());
        entry.setApp(AppInfo.getAppName(MelsaviaMyApplication.sharedInstance()));

        switch (record.getType()) {
            case 0:
                entry.setR1Time(record.getR1Time());
                entry.setR1Energy(record.getR1Energy());
                entry.setR1Hr((int) record.getR1Hr());
                break;
            case 1:
                entry.setR2Time(record.getR2Time());
                entry.setR2Energy(record.getR2Energy());
                entry.setR2Hr((int) record.getR2Hr());
                break;
            case 2:
                entry.setR3Time(record.getR3Time());
                entry.setR3Energy(record.getR3Energy());
                entry.setR3Hr((int) record.getR3Hr());
                break;
            case 3:
                entry.setR4Time(record.getR4Time());
                entry.setR4Energy(record.getR4Energy());
                entry.setR4Hr((int) record.getR4Hr());
                break;
            case 4:
                entry.setR5Time(record.getR5Time());
                entry.setR5Energy(record.getR5Energy());
                entry.setR5Hr((int) record.getR5Hr());
                break;
        }


        return entry;
    }

    /**
     * Copies the sleep period, type and activity with the session uid and device details. Nothing
     * here is derived.
     */
    public SleepEntryModel toSleepEntry(TbV3SleepModel record) {
        SleepEntryModel entry = new SleepEntryModel();
        entry.setActivity(record.getActivity());
        entry.setSleep_type(record.getSleep_type());
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        entry.setBand_num(CommonUtil.getDeviceVersion());
        entry.setBand_name(CommonUtil.getDeviceModel());

        entry.setYear(record.getYear());
        entry.setMonth(record.getMonth());
        entry.setDay(record.getDay());
        entry.setWeek(record.getWeek());

        entry.setStart_time(record.getStart_time());
        entry.setEnd_time(record.getEnd_time());
        entry.setUid(session.getUid());
        entry.setApp(AppInfo.getAppName(MelsaviaMyApplication.sharedInstance()));
        return entry;
    }

    /**
     * Builds a daily sport entry from the totals row. The device id comes from PhoneUtil and the
     * uid from the current session.
     */
    public SportDayEntryModel toSportDayEntry(TbV3SportTotalModel record) {
        SportDayEntryModel day = new SportDayEntryModel();
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        day.setDevice(PhoneUtil.getInstance().getDeviceId(MelsaviaMyApplication.sharedInstance().getApplicationContext()));
        day.setBand_num(CommonUtil.getDeviceVersion());
        day.setBand_name(CommonUtil.getDeviceModel());
        day.setWeek(record.getWeek());
        day.setMonth(record.getMonth());
        day.setDay(record.getDay());
        day.setYear(record.getYear());

        day.setDistance(record.getSportDistances());
        day.setCalorie(record.getSportCalories());
        day.setSport_type(record.getSportType());
        day.setActivity(record.getActivity_time());
        day.setCount(record.getCount());
        // Steps are truncated toward zero, so 1234.9 becomes 1234.
        day.setSteps(new Double(record.getSportSteps()).intValue());
        // The activity value sent is the one SleepChartHelper returns for this date, uid and
        // device, because this call replaces the activity_time copied from the record above.
        day.setActivity(SleepChartHelper.getInstance().getActivity(record.getDate(), String.valueOf(session.getUid()), session.getBluetoothDeviceId()));
        day.setUid(session.getUid());
        day.setApp(AppInfo.getAppName(MelsaviaMyApplication.sharedInstance()));

        return day;
    }

    /**
     * Activity, distance, steps and count come from the record's detail JSON, the rest from its
     * own fields.
     */
    public SportEntryModel toSportEntry(TbV3SportModel record) {
        SportEntryModel sport = new SportEntryModel();

        String detail = record.getDetail_data();

        try {
            // optInt gives 0 and optDouble gives NaN for a missing key. A detail string that
            // cannot be parsed leaves all four fields unset, and the entry is still built.
            JSONObject jsonObject = new JSONObject(detail);
            sport.setActivity(jsonObject.optInt("activity"));
            sport.setDistance(jsonObject.optDouble("distance"));
            sport.setSteps(jsonObject.optInt("step"));
            sport.setCount(jsonObject.optInt("count"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        sport.setBand_num(CommonUtil.getDeviceVersion());
        sport.setBand_name(CommonUtil.getDeviceModel());


        // Completion progress is truncated to int.
        sport.setProgress((int) record.getComplete_progress());
        sport.setYear(record.getYear());
        sport.setMonth(record.getMonth());
        sport.setDay(record.getDay());
        sport.setWeek(record.getWeek());

        sport.setSport_type(record.getSport_type());
        sport.setCalorie(record.getCalorie());
        sport.setStart_time(record.getStart_time());
        sport.setEnd_time(record.getEnd_time());

        sport.setUid(session.getUid());
        sport.setApp(AppInfo.getAppName(MelsaviaMyApplication.sharedInstance()));

        return sport;
    }


    /**
     * Uploads the profile only when its JSON or the app version differs from what the last
     * successful upload stored. Repeated calls with an unchanged profile therefore send nothing.
     */
    public void uploadUserInfo() {
        if (!isAuthorized()) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                UserEntryModel model = SyncManager2.getInstance().buildUserEntry();
                if (model.getUid() < 1000) {
                    SyncManager2.getInstance().fetchUid();
                    return;
                }
                Log.i("hitneen1", "userUpdate: " + model.toString());
                String banding_tb_name = "UserEntryModel";
                String userInfoBack = PrefsUtil.getString2(MelsaviaMyApplication.sharedInstance(), banding_tb_name, "");
                String version = PrefsUtil.getString2(MelsaviaMyApplication.sharedInstance(), "Version", "");
                if ((!userInfoBack.equals(model.toString())) || !AppInfo.getVersionName(MelsaviaMyApplication.sharedInstance()).equals(version)) {
                    // The JSON is both the body and the tag, so the handler can save exactly what
                    // the server accepted.
                    HttpRequester.getInstance().sendDataWithRetryObject("linksmart_userinfo", model.toString(), model.toString(), 65538, uploadHandler);
                }
            }
        });
    }

    /**
     * Asks the server to clear all data for the current uid. It does not check isAuthorized and
     * does nothing when the uid is 0 or below. Any exception here is swallowed without logging.
     */
    public void cleanUserData() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Session session = MelsaviaMyApplication.sharedInstance().getSession();
                    Log.i("hinteen1","cleanUserData: "+session.getUid());
                    if (session.getUid() > 0) {
                        // Builds the body by hand with the uid as a quoted string, for example
                        // {"Uid":"1234"}. The same string is passed as the tag.
                        String json = "{\"Uid\":\"" + session.getUid() + "" + "\"}";

                        HttpRequester.getInstance().sendDataWithRetryObject("linksmart_clearall", json, json, 1048594, uploadHandler);
                        Log.i("hinteen1","run: "+ json);
                    }
                } catch (Exception e) {
                }
            }
        });


    }


    /**
     * Collects the profile from the session. Height and weight fall back to 170 and 60 when the
     * stored value does not parse.
     */
    public UserEntryModel buildUserEntry() {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        UserEntryModel model = new UserEntryModel();
        model.setUid(session.getUid());
        model.setImei(PhoneUtil.getInstance().getDeviceId(MelsaviaMyApplication.sharedInstance().getApplicationContext()));
        model.setPhoneOs("Android " + android.os.Build.VERSION.RELEASE);
        String height;
        String weight;
        // imperial units are converted before the defaults (170 cm, 60 kg) apply
        if (PreferenceUtil.getBoolean(MelsaviaMyApplication.sharedInstance().getApplicationContext(), MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), "target_yingzhi")) {
            height = "" + CommonUtil.parseDoubleOr(CommonUtil.inchesToCentimeters(session.getEnglishHeight()), 170.0);
            weight = "" + CommonUtil.parseDoubleOr(CommonUtil.poundsToKilograms(session.getEnglishWeight()), 60.0);
        } else {
            height = "" + CommonUtil.parseDoubleOr(session.getHeight(), 170.0);
            weight = "" + CommonUtil.parseDoubleOr(session.getWeight(), 60.0);
        }
        String email = model.getEmail();
        if (!CommonUtil.isNullOrEmpty(email))
            model.setEmail(email);
        // The value is parsed back and truncated, so a height of 175.6 is sent as "175".
        model.setHeight((int) Double.parseDouble(height) + "");
        model.setWeight((int) Double.parseDouble(weight) + "");
        model.setName(session.getNick_name());
        // The stored sex code is shifted up by one, so "0" is sent as "1". A non-numeric value
        // throws NumberFormatException to the caller.
        model.setSex(String.valueOf((Integer.parseInt(session.getSex()) + 1)));

        String birth = session.getBirth();
        // Hyphens are removed, turning YYYY-MM-DD into YYYYMMDD.
        String birthDay = birth.replaceAll("-", "");
        model.setBirth(birthDay);
        model.setApp(AppInfo.getAppName(MelsaviaMyApplication.sharedInstance()));
        model.setUid(session.getUid());
        // This final call sends the email as an empty string, whatever was set above.
        model.setEmail("");
        return model;
    }

    /**
     * Asks the server for a uid tied to this device id. It runs only when the session uid is below
     * 1000 and more than 3000 ms have passed since the last fetch or check, so the many uploads
     * that call it in a row start at most one request.
     */
    public void fetchUid() {
        if (!isAuthorized()) {
            return;
        }
        if (MelsaviaMyApplication.sharedInstance().getSession().getUid() < 1000 && Math.abs(lastCheckTime - System.currentTimeMillis()) > 3000) {
            lastCheckTime = System.currentTimeMillis();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        String oldDeviceId = PhoneUtil.getInstance().getDeviceId(MelsaviaMyApplication.sharedInstance().getApplicationContext());
                        String json = "{\"Device\":\"" + oldDeviceId + "\"}";
                        String resp = HttpRequester.getInstance().postSync("linksmart_uid", json);
                        if (!CommonUtil.isNullOrEmpty(resp)) {

                            Log.i("hinteen1", "getUid : " + resp);
                            JSONObject respObj = new JSONObject(resp);
                            JSONObject dataObj = respObj.getJSONObject("data");
                            int uid = dataObj.getInt("Uid");
                            // A returned uid is adopted only if it is above 1000. uploadUserInfo
                            // is called whenever a response arrives, even if the uid was not
                            // adopted, in which case it finds the uid still below 1000 and calls
                            // back into this method, which its throttle then limits.
                            if (uid > 1000) {
                                Session session = MelsaviaMyApplication.sharedInstance().getSession();
                                session.setUid(uid);
                                MelsaviaMyApplication.sharedInstance().setSession(session);
                            }
                            uploadUserInfo();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    }

    /**
     * Confirms that an existing uid (above 1000) still matches this device, under the same 3000 ms
     * throttle as fetchUid.
     */
    public void checkUid() {
        if (!isAuthorized()) {
            return;
        }
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        if (session.getUid() > 1000 && Math.abs(lastCheckTime - System.currentTimeMillis()) > 3000) {
            lastCheckTime = System.currentTimeMillis();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String oldDeviceId = PhoneUtil.getInstance().getDeviceId(MelsaviaMyApplication.sharedInstance().getApplicationContext());
                        String json = "{\"Device\":\"" + oldDeviceId + "\"}";
                        String resp = HttpRequester.getInstance().postSync(uidCheckKey, json);
                        if (!CommonUtil.isNullOrEmpty(resp)) {
                            Log.i("hinteen1", "checkUid: " + resp);
                            JSONObject obj = new JSONObject(resp);
                            int code = obj.getInt("code");
                            // Response code 1 resets the uid to 0, which makes later uploads drop
                            // their records and call fetchUid. Any other code adopts the server's
                            // uid when it differs.
                            if (code == 1) {
                                Session session = MelsaviaMyApplication.sharedInstance().getSession();
                                session.setUid(0);
                                MelsaviaMyApplication.sharedInstance().setSession(session);
                            } else {
                                int uid = obj.getJSONObject("data").getInt("Uid");
                                if (uid != session.getUid()) {
                                    Session session = MelsaviaMyApplication.sharedInstance().getSession();
                                    session.setUid(uid);
                                    MelsaviaMyApplication.sharedInstance().setSession(session);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

    }

    /**
     * Sends the country, phone model, OS, app name and app version on a new thread, without the
     * authorization check. The reply reaches uploadHandler as code 1048595 and is broadcast from
     * there.
     */
    public void requestIp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String json = "{\"Country\":\"" + Locale.getDefault().getCountry() + "\",\"Phone\":\"" + AppInfo.getPhoneModel()
                        + "\",\"OS\":\"Android " + android.os.Build.VERSION.RELEASE + "\",\"App_name\":\"" + MelsaviaMyApplication.sharedInstance().getResources().getString(R.string.app_name) + "\",\"App_ver\":\"" + AppInfo.getVersionName(MelsaviaMyApplication.sharedInstance()) + "\"}";
                HttpRequester.getInstance().sendDataWithRetry("hitfit_getip", json, 1048595, uploadHandler);
            }
        }).start();
    }
}
