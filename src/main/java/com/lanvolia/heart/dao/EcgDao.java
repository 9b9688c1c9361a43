/*
 * Stores ECG sample rows keyed by day, sequence number and Bluetooth device, skipping duplicates,
 * and reads them back by index range. findByIndex takes its range from an ECG index record.
 * hasEnoughEcgSamples uses the session's device and probes the ends of a range to judge whether
 * its samples are present for a date.
 */
package com.lanvolia.heart.dao;

import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3ECGIndexModel;
import com.lanvolia.heart.model.TbV3ECGModel;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.List;

import org.aiven.framework.controller.database.FinalDb;
import org.aiven.framework.controller.database.sqlite.DbModel;

public class EcgDao {

    private static EcgDao instance;


    public static EcgDao getInstance() {
        if (null == instance) {
            instance = new EcgDao();
        }
        return instance;
    }

    private EcgDao() {


    }


    private FinalDb database() {
        return MelsaviaMyApplication.sharedInstance().getFinalDb();
    }

    /**
     * A row counts as existing when year, month, day, seq and bluetoothDeviceId all match.
     */
    private boolean exists(TbV3ECGModel tb) {


        String sql = "select * from tb_v3_ecg_data" + " where year=" + tb.getYear() + " and month=" + tb.getMonth() +
                " and day=" + tb.getDay() + " and seq=" + tb.getSeq() + " and bluetoothDeviceId=" + "\'" + tb.getBluetoothDeviceId()+"\'";
        List<DbModel> list = database().findDbModelListBySQL(sql);
        if (null != list && list.size() > 0) {

            return true;
        }
        return false;
    }

    /**
     * Selects seq from start_index inclusive to end_index exclusive for the index's date and
     * device, so 100 and 110 give seq 100 to 109. seq is passed as the ordering column, and the
     * method never returns null.
     */
    public List<TbV3ECGModel> findByIndex(TbV3ECGIndexModel indexModel) {

        String sql = " seq>=" + indexModel.getStart_index() + " and seq<" + indexModel.getEnd_index() + " and date=" +
                indexModel.getDate() +" and bluetoothDeviceId=" + "\'" + indexModel.getBluetoothDeviceId()+"\'";
        List<TbV3ECGModel> list = database().findAllByWhere(TbV3ECGModel.class,
                sql, "seq");
        if (null == list) {

            return new ArrayList<>();
        } else {

            return list;
        }
    }

    /**
     * Rows that exists already finds are dropped without notice; errors are printed and swallowed.
     */
    public void save(TbV3ECGModel tbV3ECGModel){
        try{
            if (!exists(tbV3ECGModel)) {

                database().save(tbV3ECGModel);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Checks whether enough ECG samples are stored for the given range and date.
     * @param start start
     * @param end end
     * @param date date
     * @return true if there is no minute health data for the date, or at least two of the checked samples exist
     */
    public boolean hasEnoughEcgSamples(int start, int end,  String date){

        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        String sql="select * from tb_v3_min_health_data where bluetoothDeviceId="+"\'"+session.getBluetoothDeviceId()+"\'"+" and date= "+date;
        List<DbModel> list_ = database().findDbModelListBySQL(sql);
        // When the date has no minute health rows, the range is treated as complete.
        if (null == list_ || list_.size() == 0) {

            return true;
        }
        // Probes three sequence numbers: start, end-1 and end-2. Start 0 and end 50 check 0, 49
        // and 48, and finding two or more counts as enough.
        sql = "select * from tb_v3_ecg_data" + " where (seq="+ start+" or seq=" + (end-1) +
                " or seq=" + (end-2)+") and date="+date +" and bluetoothDeviceId=" + "\'" + session.getBluetoothDeviceId()+"\'";
        int size = database().findDbModelListBySQL(sql).size();

        if (size >= 2) {

            return true;
        } else {

            return false;
        }
    }

}
