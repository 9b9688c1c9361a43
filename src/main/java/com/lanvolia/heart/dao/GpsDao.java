/*
 * Saves GPS track points and loads them either by activity id or by timestamp range, copying each
 * row's columns into a TbV3GpsModel by hand. saveWithActivity tags a batch with one activity id,
 * then saves each point through save.
 */
package com.lanvolia.heart.dao;

import com.lanvolia.heart.model.TbV3GpsModel;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.List;

import org.aiven.framework.controller.database.FinalDb;
import org.aiven.framework.controller.database.sqlite.DbModel;

public class GpsDao {

    private static GpsDao instance;

    public static GpsDao getInstance() {
        if (null == instance) {
            instance = new GpsDao();
        }
        return instance;
    }

    private FinalDb database() {
        return MelsaviaMyApplication.sharedInstance().getFinalDb();
    }

    /**
     * A non-zero activityId queries by activity alone. The timestamp range, inclusive at both
     * ends, is used when activityId is 0 or when that query returns null; an empty activity result
     * does not fall back to the range.
     */
    public List<TbV3GpsModel> findGpsRecords(long startTime, long endTime, int activityId) {
        List<TbV3GpsModel> list = new ArrayList<>();

        String sql = "select * from tb_v3_gps_data where activityId=" + +activityId;
        String rangeSql = "select * from tb_v3_gps_data where timestamp >= " + startTime +
                " and timestamp <= " + endTime;
        List<DbModel> list_ = null;
        if (0 != activityId) {
            list_ = database().findDbModelListBySQL(sql);
        }
        if (null == list_) {
            list_ = database().findDbModelListBySQL(rangeSql);
        }
        for (DbModel dbModel : list_) {
            TbV3GpsModel tb = new TbV3GpsModel();
            tb.setSportId(dbModel.getInt("sportId"));
            tb.setYear(dbModel.getInt("year"));
            tb.setMonth(dbModel.getInt("month"));
            tb.setDay(dbModel.getInt("day"));
            tb.setWeek(dbModel.getInt("week"));
            tb.setLatitude(dbModel.getString("latitude"));
            tb.setLongitude(dbModel.getString("longitude"));
            tb.setSpeed(dbModel.getDouble("speed"));
            tb.setDate(dbModel.getLong("date"));
            tb.setPace(dbModel.getDouble("pace"));
            tb.setSpan_time(dbModel.getLong("span_time"));
            tb.setTimestamp(dbModel.getLong("timestamp"));
            tb.setSteps(dbModel.getInt("steps"));
            tb.setCalorie(dbModel.getDouble("calorie"));
            tb.setDistance(dbModel.getDouble("distance"));
            tb.setAltitude(dbModel.getDouble("Altitude"));
            tb.setActivityId(dbModel.getInt("ActivityId"));
            // The stored state integer becomes a boolean: true for any non-zero value.
            boolean uploadState = dbModel.getInt("state") != 0;
            tb.setState(uploadState);
            list.add(tb);

        }


        return list;
    }

    public void save(TbV3GpsModel tbV3GpsModel) {
        try {
            if (null != database()) {

                database().save(tbV3GpsModel);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }


    /**
     * Overwrites activityId on each passed model before saving it; a null list does nothing.
     */
    public void saveWithActivity(List<TbV3GpsModel> models, int activityId) {
        if (null != models) {
            for (TbV3GpsModel gpsModel : models) {
                gpsModel.setActivityId(activityId);
                save(gpsModel);
            }
        }
    }


}
