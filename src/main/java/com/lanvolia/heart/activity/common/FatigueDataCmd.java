/*
 * Loads fatigue records for a date string and packages them for display. excute stores the
 * incoming notification and hands a query, plus two passes over its result, to doRunNewThread,
 * which runs them on a new thread. handleCompleted posts its result as RES_FATIGUE_SHOW_DATA to
 * the mediator named in the stored notification, so excute must run before handleCompleted.
 */
package com.lanvolia.heart.activity.common;

import com.lanvolia.heart.dao.HealthDataStore;
import com.lanvolia.heart.model.TbV3MinHealthModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

public class FatigueDataCmd extends ComplexCmd {

    /**
     * Set by excute so that handleCompleted can address the reply; it is null until excute has
     * run.
     */
    private INotification notification;


    /**
     * Keeps the records whose date, converted with "" +, equals the requested string exactly; an
     * empty input gives an empty list.
     */
    private List<TbV3MinHealthModel> filterByDate(String date, List<TbV3MinHealthModel> list) {
        List<TbV3MinHealthModel> filtered = new ArrayList<>();
        if (list.size() > 0) {
            for (TbV3MinHealthModel item : list) {
                if (("" + item.getDate()).equals(date)) {
                    filtered.add(item);
                }
            }
        }
        return filtered;
    }


    /**
     * Splits the list into runs of consecutive records, comparing each record with the first one
     * in the current run, so equal dates that are not adjacent stay apart: dates A, A, B, A give
     * [[A, A], [B], [A]]. An empty input gives no groups.
     */
    private List<List<TbV3MinHealthModel>> groupByDate( List<TbV3MinHealthModel> list) {
        List<List<TbV3MinHealthModel>> grouped = new ArrayList<>();
        List<TbV3MinHealthModel> current = new ArrayList<>();
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                TbV3MinHealthModel item = list.get(i);
                if (current.size() != 0 && item.getDate() != current.get(0).getDate()) {
                    grouped.add(current);
                    current = new ArrayList<>();
                }
                current.add(item);
            }
            if (current.size() > 0) {
                grouped.add(current);
            }
        }
        return grouped;
    }

    @Override
    public void excute(INotification notification) {
        this.notification = notification;
        doRunNewThread(notification.getObj(), new OnRunInNewThread<Object>() {
            @Override
            public Object run(Object obj) {
                String date = ((String) obj);
                List<TbV3MinHealthModel> dataList = HealthDataStore.getInstance().queryFatigueByDate(date);
                //过滤当前日期的数据
                List<TbV3MinHealthModel> filteredData = filterByDate(date,dataList);
                //根据date 分组
                List<List<TbV3MinHealthModel>> groupByDate = groupByDate(dataList);
                // dataList holds the groups built from the whole query result, while data_value
                // holds only the records that match the requested date.
                Map<String, Object> map = new HashMap<>();
                map.put("dataList", groupByDate);
                map.put("data_value", filteredData);
                return map;
            }
        });
    }


    @Override
    public void handleCompleted(Object result) {
        addComplexResult(new Notification("RES_FATIGUE_SHOW_DATA", notification.getMediatorName(), result));
    }
}
