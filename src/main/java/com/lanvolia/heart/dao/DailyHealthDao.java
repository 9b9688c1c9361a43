/*
 * Stores one daily health row per day and device, and mirrors each stored change into the sport
 * total table. saveOrUpdate asks compareWithStored whether the row is new, changed or identical,
 * then inserts or updates it and calls syncSportTotal. syncSportTotal builds a sport total row
 * from the same values, inserts or updates it depending on existsSportTotal, and broadcasts a
 * notification carrying the date. Identical data stops before any write or broadcast.
 */
package com.lanvolia.heart.dao;

import com.lanvolia.heart.model.TbV3DailyHealthModel;
import com.lanvolia.heart.model.TbV3SportTotalModel;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.List;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.database.FinalDb;
import org.aiven.framework.controller.database.sqlite.DbModel;
import org.aiven.framework.model.controlMode.imp.Notification;

public class DailyHealthDao {

    private static DailyHealthDao instance;

    public static DailyHealthDao getInstance() {
        if (null == instance) {
            instance = new DailyHealthDao();
        }
        return instance;
    }

    private DailyHealthDao() {



    }

    /**
     * True when a sport total row exists for the model's year, month, day and bluetoothDeviceId.
     * Sport type and uid take no part in the match.
     */
    private boolean existsSportTotal(TbV3SportTotalModel tbV3SportTotalModel) {

        String sql = "select * from tb_v3_sport_total_data" + " where year=" + tbV3SportTotalModel.getYear() +
                " and month=" + tbV3SportTotalModel.getMonth() + " and day=" + tbV3SportTotalModel.getDay() + " and " +
                "bluetoothDeviceId=" + "\'" + tbV3SportTotalModel.getBluetoothDeviceId()+"\'";

        List<DbModel> list_ = database().findDbModelListBySQL(sql);

        if (null != list_ && list_.size() > 0) {

            return true;
        }

        return false;
    }


    private FinalDb database() {


        return MelsaviaMyApplication.sharedInstance().getFinalDb();
    }

    /**
     * 同步TotalSport表
     */
    private void syncSportTotal(TbV3DailyHealthModel dailyHealthModel) {
        // Exceptions here are printed and swallowed, so a failed sync leaves in place the daily
        // row that saveOrUpdate already wrote.
        try {

            TbV3SportTotalModel sportTotalModel = new TbV3SportTotalModel();
            if (null != dailyHealthModel) {
                sportTotalModel.setYear(dailyHealthModel.getYear());
                sportTotalModel.setMonth(dailyHealthModel.getMonth());
                sportTotalModel.setDay(dailyHealthModel.getDay());
                sportTotalModel.setUid(dailyHealthModel.getUid());
                sportTotalModel.setBluetoothDeviceId(dailyHealthModel.getBluetoothDeviceId());

                // The year is followed by DateUtils.padTwoDigits of the month and day. The result
                // is parsed to a long for the date column and passed as text to weekOf and to the
                // notification.
                String date = "" + sportTotalModel.getYear() + DateUtils.padTwoDigits(sportTotalModel.getMonth()) + DateUtils.padTwoDigits(sportTotalModel.getDay());
                sportTotalModel.setDate(Long.parseLong(date));
                sportTotalModel.setWeek(DateUtils.weekOf(date));
                // Total and sport fields are both filled from the same daily steps and calories,
                // with the sport type fixed at 1.
                sportTotalModel.setTotalSteps(dailyHealthModel.getSteps());
                sportTotalModel.setTotalCalories(dailyHealthModel.getCalorie());
                sportTotalModel.setSportCalories(dailyHealthModel.getCalorie());
                sportTotalModel.setSportSteps(dailyHealthModel.getSteps());
                sportTotalModel.setSportDistances(dailyHealthModel.getDistance());
                sportTotalModel.setSportType(1);
                // The update matches on date, sport type, uid and device, while the existence
                // check matched on year, month, day and device.
                if (!existsSportTotal(sportTotalModel)) {
                    SportTotalManager.getInstance().save(sportTotalModel);
                } else {
                    SportTotalManager.getInstance().updateTotal(sportTotalModel, sportTotalModel.getDate(), sportTotalModel.getSportType(),sportTotalModel.getUid(),sportTotalModel.getBluetoothDeviceId());
                }

                // Sent after both the insert and the update paths, with the date string as its
                // payload.
                Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048598, date));
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 判断保存数据库的数据与之前有数据的比较,有数据则判断和之前的数据是否有变化，没数据，则插入数据
     */
    public void saveOrUpdate(TbV3DailyHealthModel tb) {
        try {

            // compareWithStored may run twice here, once for each branch test. A result of 0
            // returns before syncSportTotal, so unchanged data causes no sport total write and no
            // notification.
            if (compareWithStored(tb) == -1) {
                database().save(tb);
            } else if (compareWithStored(tb) == 1) {
                // The update key is year, month, day and bluetoothDeviceId, the same columns the
                // query in compareWithStored uses.
                database().update(tb, " year=" + +tb.getYear() + " and month=" + tb.getMonth() + " and day=" + tb.getDay() + " and " +
                        "bluetoothDeviceId=" + "\'" + tb.getBluetoothDeviceId()+"\'");
            } else {
                return;
            }
            syncSportTotal(tb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断插入的和之前已经插入过的数据：-1 无数据，0 无变化，1 有变化
     */
    private int compareWithStored(TbV3DailyHealthModel tbV3DailyHealthModel) {

        int state = -1;
        String sql = "select * from tb_v3_daily_health_data" + " where year=" + tbV3DailyHealthModel.getYear() +
                " and month=" + tbV3DailyHealthModel.getMonth() + " and day=" + tbV3DailyHealthModel.getDay() + " and bluetoothDeviceId=" + "\'" + tbV3DailyHealthModel.getBluetoothDeviceId()+"\'";
        // Only one stored row is read. Steps, distance and calorie are compared and the other
        // columns are ignored.
        DbModel mode = database().findDbModelBySQL(sql);
        if (null != mode) {
            int aSteps = mode.getInt("steps");
            float aDistance = mode.getFloat("distance");
            float aCalories = mode.getFloat("calorie");

            // The floats are compared exactly, so a stored 1.0 against a new 1.0001 counts as a
            // change.
            if (aSteps == tbV3DailyHealthModel.getSteps() &&
                    aDistance == tbV3DailyHealthModel.getDistance() &&

                    aCalories == tbV3DailyHealthModel.getCalorie()
                    ) {
                state = 0;

            } else {
                state = 1;
            }

        }
        return state;
    }
}
