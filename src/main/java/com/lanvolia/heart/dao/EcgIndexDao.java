/*
 * Saves ECG index records, which mark sequence ranges, once per day, start_index and Bluetooth
 * device, and lists them for a date.
 */
package com.lanvolia.heart.dao;

import com.lanvolia.heart.model.TbV3ECGIndexModel;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.List;

import org.aiven.framework.controller.database.FinalDb;
import org.aiven.framework.controller.database.sqlite.DbModel;

public class EcgIndexDao {

    private static EcgIndexDao instance;

    public static EcgIndexDao getInstance() {
        if (null == instance) {

            instance = new EcgIndexDao();
        }
        return instance;
    }

    private EcgIndexDao() {


    }

    private FinalDb database() {
        return MelsaviaMyApplication.sharedInstance().getFinalDb();
    }


    /**
     * A record is a duplicate when year, month, day, start_index and bluetoothDeviceId all match.
     */
    private boolean exists(TbV3ECGIndexModel tb) {

        String sql = "select * from tb_v3_ecg_index_data" + " where year=" + tb.getYear() + " and month=" + tb.getMonth() +
                " and day=" + tb.getDay() + " and start_index=" + tb.getStart_index() + " and bluetoothDeviceId=" + "\'" + tb.getBluetoothDeviceId() + "\'";
        List<DbModel> list = database().findDbModelListBySQL(sql);
        if (null != list && list.size() > 0) {

            return true;
        }
        return false;
    }

    /**
     * Matches the date only, across every device. The order clause is appended to the where text,
     * so the newest start_index comes first, and an empty list replaces null.
     */
    public List<TbV3ECGIndexModel> findByDate(String date) {

        String searchSql = " date=" + date + " order by start_index desc";
        List<TbV3ECGIndexModel> list = database().findAllByWhere(TbV3ECGIndexModel.class,
                searchSql);

        if (null == list) {

            return new ArrayList<>();
        } else {

            return list;
        }
    }

    /**
     * Inserts only when exists finds no match; errors are printed and swallowed.
     */
    public void save(TbV3ECGIndexModel tbV3ECGIndexModel) {

        try {

            if (!exists(tbV3ECGIndexModel)) {

                database().save(tbV3ECGIndexModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
