/*
 * Builds one bar chart on a worker thread. It sizes a value array for the period, asks
 * SportTotalManager for that period's rows, adds each row's y_point into the slot its x_point
 * names, and writes the array as JSON text. Rows that name no slot are dropped. The notification
 * is kept in a field from excute to handleCompleted so the reply reaches the requesting mediator.
 */
package com.lanvolia.heart.command;

import com.lanvolia.heart.dao.SportTotalManager;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.SportType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;

/**
 * Bar chart values of one week, month or year for the sport type asked ("sport_type", a
 * SportType), from the local day totals. "data_value" is the week's first day (yyyyMMdd) or the
 * month number, "YEAR" the year. The reply RES_GET_TOP_SPORT_OR_SLEEP_DATA holds "y_point" as a
 * String[] whose [0] is a JSON array with one value per day of the week (7) or month, or per
 * month of the year (12), 0 where nothing is stored; "x_point" is the data_value (the year for
 * the year view); the request's "key", "TAG", "sport_type" and "YEAR" come back too.
 */
public class TopSportOrSleepDataCommand extends ComplexCmd {
    private INotification notification;

    @Override
    public void excute(INotification notification) {
        this.notification = notification;
        doRunNewThread(notification.getObj(), new OnRunInNewThread<Object>() {
            @Override
            public Object run(Object obj) {
                Map<?, ?> request = (Map<?, ?>) obj;
                String tag = String.valueOf(request.get("key"));
                String value = String.valueOf(request.get("data_value"));
                String year = String.valueOf(request.get("YEAR"));
                // Cast from the request as it is; a missing sport_type passes on as null.
                SportType type = (SportType) request.get("sport_type");
                Session session = MelsaviaMyApplication.sharedInstance().getSession();
                String uid = String.valueOf(session.getUid());
                String deviceId = session.getBluetoothDeviceId();
                SportTotalManager manager = SportTotalManager.getInstance();

                double[] values;
                // Week and month replies send data_value back as x_point; only the year view
                // replaces it.
                String xPoint = value;
                if ("TAG_DATE_WEEK".equals(tag)) {
                    values = new double[7];
                    ArrayList<String> labels = new ArrayList<String>();
                    for (int i = 0; i < 7; i++) {
                        // Weekday names of the seven days starting at data_value. Week rows are
                        // matched by these names, so a row whose x_point is not one of them gives
                        // index -1 and is skipped.
                        labels.add(DateUtils.formatWeekday(DateUtils.getDateInWeek(value, i)));
                    }
                    for (HashMap<String, Object> row : manager.getWeekChartData(uid, value, type, tag, deviceId)) {
                        add(values, labels.indexOf(String.valueOf(row.get("x_point"))), row);
                    }
                } else if ("TAG_DATE_MONTH".equals(tag)) {
                    // A month that does not parse falls back to 1, and a year that does not parse
                    // falls back to 0.
                    int month = CommonUtil.parseIntOr(value, 1);
                    values = new double[DateUtils.getDaysInMonth(CommonUtil.parseIntOr(year, 0), month - 1)];
                    for (HashMap<String, Object> row : manager.getMonthChartData(year, value, type, tag, deviceId)) {
                        // Month rows carry the day of the month counted from 1: day 15 goes to
                        // index 14, and a day past the month's length is dropped.
                        add(values, CommonUtil.parseIntOr(String.valueOf(row.get("x_point")), 0) - 1, row);
                    }
                } else {
                    // Any tag other than week or month, including a missing one, gets the
                    // twelve-month year view, where x_point 3 goes to index 2.
                    values = new double[12];
                    xPoint = year;
                    for (HashMap<String, Object> row : manager.getYearChartData(year, type, uid, deviceId)) {
                        add(values, CommonUtil.parseIntOr(String.valueOf(row.get("x_point")), 0) - 1, row);
                    }
                }
                JSONArray array = new JSONArray();
                for (double v : values) {
                    // Whole numbers are written as longs, so 120.0 appears as 120 while 2.5 stays
                    // fractional.
                    array.put(v == Math.rint(v) ? (Object) (long) v : (Object) v);
                }
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("x_point", xPoint);
                // The JSON text is wrapped as the only element of a String array.
                result.put("y_point", new String[]{array.toString()});
                result.put("sport_type", type);
                result.put("key", tag);
                result.put("TAG", request.get("TAG"));
                result.put("YEAR", year);
                return result;
            }
        });
    }

    private static void add(double[] values, int index, HashMap<String, Object> row) {
        // Indexes out of range and non-numeric y_point values are ignored, and several rows for
        // the same slot are summed.
        if (index >= 0 && index < values.length && row.get("y_point") instanceof Number) {
            values[index] += ((Number) row.get("y_point")).doubleValue();
        }
    }

    @Override
    public void handleCompleted(Object obj) {
        addComplexResult(new Notification("RES_GET_TOP_SPORT_OR_SLEEP_DATA", notification.getMediatorName(), obj));
    }
}
