/*
 * Builds the ECG display payload for one date on a worker thread. Each ECG index row for that date
 * is expanded into its ECG records, and every group with more than 20 records becomes one entry.
 * That entry holds a start time in seconds, the concatenated scaled samples, and a heart rate
 * taken from minute health data. Entries are sorted newest first and wrapped under "data_value".
 * handleCompleted posts the result as RES_ECG_SHOW_DATA to the mediator saved from the incoming
 * notification, so excute must run before it.
 */
package com.lanvolia.heart.command;

import com.lanvolia.heart.dao.EcgDao;
import com.lanvolia.heart.dao.EcgIndexDao;
import com.lanvolia.heart.dao.HealthDataStore;
import com.lanvolia.heart.model.TbV3ECGIndexModel;
import com.lanvolia.heart.model.TbV3ECGModel;
import com.lanvolia.heart.model.TbV3MinHealthModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;
import org.json.JSONException;

public class EcgShowDataCmd extends ComplexCmd {


    /**
     * Saved in excute so that handleCompleted can address the reply to the same mediator.
     */
    private INotification notification;

    /**
     * 提取解析
     * [-34, -38, ]
     */
    private List<Float> parseEcgRawData(String ecgRawData) {
        List<Float> list = new ArrayList<>();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(ecgRawData);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each JSON integer is divided by 2048 as a float, e.g. -34 becomes about -0.0166.
                // A malformed string stops at the exception, and the samples added before it are
                // kept.
                float adc = jsonArray.getInt(i) / 2048f;
                list.add(adc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 解析每条TbV3ECGModel的原始数据，并合并为一个数组
     */
    private List<Float> conditionB(List<TbV3ECGModel> items) {
        List<Float> all = new ArrayList<>();
        for (TbV3ECGModel item : items) {
            String rawData = item.getEcg_raw_data();
            //[-34, -38, ]
            List<Float> floats = parseEcgRawData(rawData);
            // Samples are appended in record order, so the result is one continuous trace per
            // index group.
            if (floats.size() > 0) {
                all.addAll(floats);
            }
        }
        return all;
    }


    @Override
    public void excute(INotification iNotification) {
        notification = iNotification;
        doRunNewThread(iNotification.getObj(), new OnRunInNewThread<Object>() {
            @Override
            public Object run(Object param) {
                String date = (String) param;
                List<Map<String, Object>> data = new ArrayList<>();
                List<TbV3ECGIndexModel> items = EcgIndexDao.getInstance().findByDate(date);
                // Declared outside the loop, so an entry whose minute data has no positive bpm
                // inherits the previous entry's rate, or 70 for the first entry.
                int rate = 70;
                for (TbV3ECGIndexModel item : items) {
                    List<TbV3ECGModel> readDatas = EcgDao.getInstance().findByIndex(item);
                    // Index groups with 20 or fewer records are skipped entirely and produce no
                    // entry.
                    if (readDatas.size() > 20) {
                        TbV3ECGModel itemFirst = readDatas.get(0);
                        TbV3ECGModel startItem = readDatas.get(0);
                        TbV3ECGModel endItem = readDatas.get(readDatas.size() - 1);
                        List<TbV3MinHealthModel> list = HealthDataStore.getInstance().queryMinHealthBetween(startItem, endItem);
                        if (list != null && list.size() > 0) {
                            // Takes the first minute record's average bpm when it is positive,
                            // otherwise the second record's when that is positive.
                            if (list.get(0).getAvg_bpm() > 0) {
                                rate = list.get(0).getAvg_bpm();
                            } else {
                                if (list.size() > 1) {
                                    if (list.get(1).getAvg_bpm() > 0) {
                                        rate = list.get(1).getAvg_bpm();
                                    }
                                }
                            }
                        }

                        Map<String, Object> map = new HashMap<>();
                        // Seconds since midnight of the first record, e.g. 08:15:30 gives 8*3600 +
                        // 15*60 + 30 = 29730. This value is also the sort key.
                        map.put("TIME", itemFirst.getHour() * 60 * 60 + itemFirst.getMin() * 60 + itemFirst.getSecond());
                        List<Float> list1 = conditionB(readDatas);
                        map.put("data_value", list1);
                        map.put("DPM", rate);
                        data.add(map);
                    }

                }
                if (data.size() > 1) {
                    //降序，最新的放在前面
                    Collections.sort(data, new Comparator<Map<String, Object>>() {
                        @Override
                        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                            int time1 = (int) o1.get("TIME");
                            int time2 = (int) o2.get("TIME");
                            // Returning time2 - time1 places larger TIME values first.
                            return time2 - time1;
                        }
                    });
                }
                HashMap<String, Object> map = new HashMap<>();
                map.put("data_value", data);
                return map;
            }
        });
    }

    @Override
    public void handleCompleted(Object o) {
        // Uses the notification stored by excute to route the result back to its mediator.
        addComplexResult(new Notification("RES_ECG_SHOW_DATA", notification.getMediatorName(), o));
    }

}
