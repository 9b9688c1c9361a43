/*
 * Stores per-minute GNSS records, each holding a JSON array of position points, and reads them
 * back by minute range or by sequence range. save skips records already present for the same day,
 * seq and device. toGnssJson flattens records into a single JSON array of Lon, Lat, Alt and Time
 * objects, while parseGnssEntities turns a points string into GnssEntity objects.
 */
package com.lanvolia.heart.dao;

import com.lanvolia.heart.model.TbV3GNSSModel;
import com.lanvolia.heart.model.entry.GnssEntity;
import com.lanvolia.heart.model.entry.GpsToolModel;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.List;

import org.aiven.framework.controller.database.FinalDb;
import org.aiven.framework.controller.database.sqlite.DbModel;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GnssDao {

    private static GnssDao instance;

    public static GnssDao getInstance() {
        if (null == instance) {
            instance = new GnssDao();
        }
        return instance;
    }

    private FinalDb database() {
        return MelsaviaMyApplication.sharedInstance().getFinalDb();
    }

    private GnssDao() {

    }


    /**
     * A record is a duplicate when year, month, day, seq and bluetoothDeviceId all match.
     */
    private boolean exists(TbV3GNSSModel tb) {


        String sql = "select * from tb_v3_gnss_data" + " where year=" + tb.getYear() + " and month=" + tb.getMonth() +
                " and day=" + tb.getDay() + " and seq=" + tb.getSeq() + " and bluetoothDeviceId=" + "\'" + tb.getBluetoothDeviceId()+"\'";
        List<DbModel> list = database().findDbModelListBySQL(sql);
        if (null != list && list.size() > 0) {

            return true;
        }
        return false;
    }

    /**
     * Each record's getGnssDataList is parsed as an array of point arrays. Element 0 becomes Lon,
     * element 1 Lat and element 3 Alt, while element 2 is not used. A null or empty input gives
     * "[]", and malformed JSON throws JSONException to the caller.
     */
    public String toGnssJson(List<TbV3GNSSModel> dataList) throws JSONException {
        JSONArray ja = new JSONArray();
        if (null == dataList || 0 >= dataList.size()) {

            return ja.toString();
        }

        for (TbV3GNSSModel gnssModel : dataList) {

            JSONArray jsonArray_ = new JSONArray(gnssModel.getGnssDataList());

            for (int k = 0; k < jsonArray_.length(); k++) {
                // The points are spread evenly through the minute: with 3 points, k = 0, 1, 2 give
                // seconds 0, 20 and 40.
                long time = DateUtils.toTimestamp(gnssModel.getYear(), gnssModel.getMonth(), gnssModel.getDay()
                        , gnssModel.getHour(), gnssModel.getMin(), 60 * k / jsonArray_.length());

                JSONArray subArray = jsonArray_.getJSONArray(k);

                JSONObject jb = new JSONObject();
                jb.put("Lon", subArray.getDouble(0));
                jb.put("Lat", subArray.getDouble(1));
                jb.put("Alt", subArray.getDouble(3));
                // Written as toTimestamp's value divided by 1000 in long arithmetic, so any
                // remainder is dropped.
                jb.put("Time", time / 1000);
                ja.put(jb);
            }

        }

        return ja.toString();
    }


    /**
     * Both minOfDay bounds are inclusive, and the type argument plays no part in the query. Never
     * returns null.
     */
    public List<TbV3GNSSModel> findByDateRange(long date, int timeRange, int secondRange
            , int type, String bluetoothDeviceId) {
        List<TbV3GNSSModel> list = new ArrayList<>();
        String searchSql = " date=" + date + " and minOfDay>=" + timeRange +
                " and minOfDay<=" + secondRange
                + " and bluetoothDeviceId=" + "\'" + bluetoothDeviceId+"\'";
        List<TbV3GNSSModel> List_ = database().findAllByWhere(TbV3GNSSModel.class, searchSql);
        if (null != List_) {

            return List_;
        }

        return list;
    }

    public List<TbV3GNSSModel> findByGpsRange(GpsToolModel gpsModel) {

        // An end above 2047 is reduced by 2047, so 2060 becomes 13. This also changes the caller's
        // gpsModel.
        if (gpsModel.getEnd() > 2047) {
            gpsModel.setEnd(gpsModel.getEnd() - 2047);

        }
        String searchSql = "";
        // When end is at least start, seq runs from start inclusive to end exclusive, so 10 and 40
        // give 10 to 39. Otherwise, with start 2000 and end 13, rows with seq below 13 or from
        // 2000 up are taken.
        if (gpsModel.getEnd() >= gpsModel.getStart()) {


            searchSql = " date=" + gpsModel.getDate() + " and (seq<" + gpsModel.getEnd() + " and seq>="
                    + gpsModel.getStart() + ")"
                    + " and bluetoothDeviceId=" + "\'" + gpsModel.getBluetoothId()+"\'";
        } else {
            // sequence wrapped around: take both ends
            searchSql = " date=" + gpsModel.getDate() + " and (seq<" + gpsModel.getEnd() + " or seq>="
                    + gpsModel.getStart() + ")"
                    + " and bluetoothDeviceId=" + "\'" + gpsModel.getBluetoothId()+"\'";


        }

        List<TbV3GNSSModel> List_ = database().findAllByWhere(TbV3GNSSModel.class, searchSql);

        if (null != List_) {

            return List_;
        }

        return new ArrayList<>();
    }

    /**
     * Each non-empty inner array gives a GnssEntity built from doubles at positions 0 and 1 and
     * ints at positions 2 and 3. Empty input gives an empty list, and a parse error stops the loop
     * but keeps the entities already added.
     */
    public List<GnssEntity> parseGnssEntities(String model) {
        List<GnssEntity> entities = new ArrayList<>();
        if (!CommonUtil.isNullOrEmpty(model)) {

            try {
                JSONArray jsonArray = new JSONArray(model);

                if (jsonArray.length() > 0) {

                    for (int j = 0; j < jsonArray.length(); j++) {

                        JSONArray subArray = jsonArray.getJSONArray(j);
                        if (null != subArray && subArray.length() > 0) {
                            entities.add(new GnssEntity(subArray.getDouble(0), subArray.getDouble(1), subArray.getInt(2), subArray.getInt(3)));
                        }
                    }
                }


            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        return entities;
    }

    public void save(TbV3GNSSModel model){

        try {
            if (!exists(model)) {

                database().save(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
