/*
 * Queries and edits drink reminder rows for the session's Bluetooth device through the
 * application's FinalDb, and keeps an in-memory list of the enabled ones. refreshCache fills that
 * list from findByEnable(1). The write methods go straight to the database without touching the
 * list, so refreshCache must run again after changes for the list to reflect them.
 */
package com.lanvolia.heart.dao;

import android.util.Log;

import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3DrinkModel;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.aiven.framework.controller.database.FinalDb;

public class DrinkDao {

    private static DrinkDao instance;
    public static DrinkDao getInstance() {
        if (null == instance) {
            instance = new DrinkDao();
        }
        return instance;
    }

    /**
     * Enabled drinks cached by refreshCache; null until its first successful load.
     */
    private List<TbV3DrinkModel>drinks = null;
    private Calendar calendar = null;
    private int toleranceMinutes = 1;
    private String lastTitle = "";

    private FinalDb database() {
        return MelsaviaMyApplication.sharedInstance().getFinalDb();
    }

    /**
     * An enable value of 2 returns every drink for the device; any other value also filters on
     * that enable value. Returns null if reading the session or running the query throws.
     */
    public List<TbV3DrinkModel> findByEnable(int enable) {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();


            String searchSql = enable == 2?" bluetoothDeviceId=" + "\'" + session.getBluetoothDeviceId()+"\'"
                    :" bluetoothDeviceId=" + "\'" + session.getBluetoothDeviceId() + "\'" + " and enable=" + enable;

            List<TbV3DrinkModel> list = database().findAllByWhere(TbV3DrinkModel.class
                    , searchSql);


            Log.d("loadData","loadData888: "+list);
            return  list;
        } catch (Exception e) {

            e.printStackTrace();
        }


        return null;
    }


    public void save(TbV3DrinkModel model) {

        try {


            if (null != database()) {

                database().save(model);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Passes an empty condition to deleteByWhere on the drink table, with no filter by device.
     */
    public void deleteAll() {
        try {
            database().deleteByWhere(TbV3DrinkModel.class, "");
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void update(TbV3DrinkModel model) {
        try {
            database().update(model);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * A null result from findByEnable leaves the previous cache untouched; otherwise the list is
     * replaced in place.
     */
    public void refreshCache() {
        List<TbV3DrinkModel> tb = findByEnable(1);
        if (null != tb) {
            if (null == drinks) {
                drinks = new ArrayList<>();
            }
            drinks.clear();
            drinks.addAll(tb);

        }
    }
    public void delete(TbV3DrinkModel model) {
        try {
            database().delete(model);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
