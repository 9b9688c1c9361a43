/*
 * Reads and writes bracelet device rows through the application's FinalDb, which database()
 * fetches anew on every call. Lookups and updates pick rows by bluetoothDeviceId. Every method
 * catches and prints exceptions instead of throwing, so on failure callers get null or nothing
 * happens.
 */
package com.lanvolia.heart.dao;

import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.List;

import org.aiven.framework.controller.database.FinalDb;

public class BraceletDeviceDao {


    private static BraceletDeviceDao instance;

    public static BraceletDeviceDao getInstance() {
        if (null == instance) {
            instance = new BraceletDeviceDao();
        }
        return instance;
    }

    /**
     * findByDeviceId, updateByDeviceId and findAll check this result for null; delete and save
     * rely on their catch blocks instead.
     */
    private FinalDb database() {
        return MelsaviaMyApplication.sharedInstance().getFinalDb();
    }


    /**
     * The row is matched on bluetoothDeviceId and the first row returned wins. Null comes back
     * when nothing matches, the database is missing or the query throws.
     */
    public TbV3BraceletDeviceModel findByDeviceId(String deviceId, String bluetoothDeviceId) {
        try {
            if (null != database()) {

                List<TbV3BraceletDeviceModel> list = database().findAllByWhere(TbV3BraceletDeviceModel.class
                                , " bluetoothDeviceId=" + "\'" + bluetoothDeviceId+"\'");
                if (null != list && list.size() > 0) {
                    return list.get(0);
                }

            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }


    public void delete(TbV3BraceletDeviceModel tbV3BraceletDeviceModel) {
        try {
            database().delete(tbV3BraceletDeviceModel);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Applies braceletModel to the rows whose bluetoothDeviceId matches the given value.
     */
    public void updateByDeviceId(String deviceId, String bluetoothDeviceId, TbV3BraceletDeviceModel braceletModel) {
        try {

            if (null != database()) {

                database().update(braceletModel, " bluetoothDeviceId=" + "\'" + bluetoothDeviceId+"\'");
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Returns null, not an empty list, when the database is missing or the query throws.
     */
    public List<TbV3BraceletDeviceModel> findAll() {
        try {
            if (null != database()) {

                List<TbV3BraceletDeviceModel> list = database().findAll(TbV3BraceletDeviceModel.class);

                return list;
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }

    public void save(TbV3BraceletDeviceModel tbV3BraceletDeviceModel) {
        try {
            database().save(tbV3BraceletDeviceModel);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
