/*
 * Shows a week of daily sleep hours and the week's averages, and provides static helpers that the
 * month page also calls. showSummary fills the average text views from a result map, openDay sends
 * the tapped date to the home sleep page and closes the screen, and sleepTargetHours turns the
 * sleep goal into hours. initView works out the week start, and loadData sends
 * CMD_GET_SLEEP_STATUS, draws an all-zero chart right away and starts a worker thread. The worker
 * matches records to the seven days by weekday label and posts the values to the main thread as a
 * JSON array string. RES_PROJECT_PUBLIC notifications move the week or reload it.
 */
package com.lanvolia.heart.fragment.main.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.IWOWNBaseFragment;
import com.lanvolia.heart.activity.common.SleepStatusAct;
import com.lanvolia.heart.command.SleepStatusCmd;
import com.lanvolia.heart.dao.SleepDataManager;
import com.lanvolia.heart.ui.DetailSportChart;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;

/**
 * 睡眠详情--》周：每天的睡眠时长（小时）图表和本周平均值，点击某天回到主界面的睡眠页（1048641）。
 */
@ELayout(Layout = R.layout.fragment_sleep_week)
public class WeeklySleepStatusFragment extends IWOWNBaseFragment {

    /**
     * Fed a JSON array string of seven hour values, one per day starting at the week start, plus
     * the target in hours.
     */
    @EWidget(id = R.id.barchart)
    DetailSportChart barChart;

    private String dataTag = SleepStatusAct.TAG_TOP_WEEK_DATA;
    private String dateType = "TAG_DATE_WEEK";
    /** First day of the shown week, yyyyMMdd. */
    private String dateValue = "";
    /**
     * The map sent with the latest command; the reply is accepted only when its object is this
     * same map.
     */
    private HashMap<String, Object> request;

    /** The period averages of SleepStatusCmd, shown by both sleep pages. */
    static void showSummary(View root, Map result) {
        // getView() is null before the view is created or after it is destroyed, so nothing is
        // filled in then.
        if (root == null) {
            return;
        }
        // When the total is 0 the bed-time range is left blank instead of showing clock times from
        // an empty result.
        int total = DailySleepStatusFragment.intValue(result, "DEEPLIGHT");
        Context c = root.getContext();
        ((TextView) root.findViewById(R.id.tvSleepAvg)).setText(c.getString(R.string.sleep_total_value,
                DailySleepStatusFragment.formatMinutes(c, total)));
        ((TextView) root.findViewById(R.id.tvSleepTime)).setText(total == 0 ? "" : c.getString(R.string.sleep_range_value,
                DailySleepStatusFragment.formatClock(DailySleepStatusFragment.intValue(result, "START_TIME")),
                DailySleepStatusFragment.formatClock(DailySleepStatusFragment.intValue(result, "END_TIME"))));
        ((TextView) root.findViewById(R.id.tvSleepDeep)).setText(c.getString(R.string.sleep_deep_value,
                DailySleepStatusFragment.formatMinutes(c, DailySleepStatusFragment.intValue(result, "DURING_DEEP_SLEEP_TIME"))));
        ((TextView) root.findViewById(R.id.tvSleepLight)).setText(c.getString(R.string.sleep_light_value,
                DailySleepStatusFragment.formatMinutes(c, DailySleepStatusFragment.intValue(result, "DURING_LIGHT_SLEEP_TIME"))));
        ((TextView) root.findViewById(R.id.tvSleepWake)).setText(c.getString(R.string.sleep_wake_value,
                DailySleepStatusFragment.formatMinutes(c, DailySleepStatusFragment.intValue(result, "WAKE"))));
    }

    /** A tapped day takes Home to its sleep page and closes the detail screen. */
    static void openDay(IWOWNBaseFragment fragment, String date) {
        // The map carries the TAG_BOTTOM_SLEEP key and the tapped date in yyyyMMdd form.
        HashMap<String, Object> map = new HashMap<>();
        map.put("key", "TAG_BOTTOM_SLEEP");
        map.put("data_value", date);
        fragment.sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048641, map));
        // The notification is sent even if the fragment is detached; only finishing the activity
        // needs a host.
        if (fragment.getActivity() != null) {
            fragment.getActivity().finish();
        }
    }

    /** Target line of the charts: the sleep goal (minutes) in whole hours. */
    static int sleepTargetHours() {
        // Integer division rounds down, so 450 minutes gives 7 and 30 minutes gives 0; the month
        // page raises that to 1, but this page passes it on as it is.
        return MelsaviaMyApplication.sharedInstance().getSession().getTargetSleep() / 60;
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            dataTag = savedInstanceState.getString("key");
            dateType = savedInstanceState.getString("dateType");
            dateValue = savedInstanceState.getString("dateValue");
        } else if (getArguments() != null) {
            dataTag = getArguments().getString("key");
            dateValue = getArguments().getString("tempWeek");
        }
        // A null or empty week falls back to the start of the current week.
        if (CommonUtil.isNullOrEmpty(dateValue)) {
            dateValue = DateUtils.getCurrentWeekStart();
        }
        barChart.setOnItemSelectListener(new DetailSportChart.OnItemSelectListener() {
            @Override
            public void onItemSelect(int i) {
                if (i != -1) {
                    // i is the day's offset from the week start, 0 to 6.
                    openDay(WeeklySleepStatusFragment.this, DateUtils.getDateInWeek(dateValue, i));
                }
            }
        });
        loadData();
    }

    private void loadData() {
        request = new HashMap<>();
        request.put("key", "TAG_DATE_WEEK");
        request.put("data_value", dateValue);
        sendNotification(new Notification("CMD_GET_SLEEP_STATUS", mediatorName, request));
        final String week = dateValue;
        // Drawing seven zeros at once clears the previous week's bars while the worker reads the
        // new one; the last argument is true only for the current week.
        barChart.setChartData("[0,0,0,0,0,0,0]", sleepTargetHours(), false, week.equals(DateUtils.getCurrentWeek()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                final double[] hours = new double[7];
                List<String> labels = new ArrayList<>();
                // Each slot's label is its formatted weekday, and records are placed by an exact
                // match between x_point and that label, so x_point must use the same formatWeekday
                // text or the record is dropped.
                for (int i = 0; i < 7; i++) {
                    labels.add(DateUtils.formatWeekday(DateUtils.getDateInWeek(week, i)));
                }
                List<HashMap<String, Object>> list = SleepDataManager.getInstance().getSleepDetailChartList("TAG_DATE_WEEK", week);
                for (int i = 0; list != null && i < list.size(); i++) {
                    int index = labels.indexOf(String.valueOf(list.get(i).get("x_point")));
                    if (index >= 0) {
                        // If two records share a label, the later one overwrites the earlier.
                        hours[index] = CommonUtil.parseDoubleOr(String.valueOf(list.get(i).get("y_point")), 0);
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the result if the fragment is detached or another week was chosen
                        // while the worker ran.
                        if (isAdded() && week.equals(dateValue)) {
                            // Each value is stored as a string, so hours of 7.5 and 0 produce
                            // ["7.5","0.0",...].
                            JSONArray values = new JSONArray();
                            for (double h : hours) {
                                values.put(String.valueOf(h));
                            }
                            barChart.setChartData(values.toString(), sleepTargetHours(), false, week.equals(DateUtils.getCurrentWeek()));
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_GET_SLEEP_STATUS".equals(notification.getName())) {
            if (request != null && notification.getObj() == request) {
                showSummary(getView(), request);
            }
        } else if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            // SleepStatusAct.commitDate: {"key": dateType, "data_value": week start or month}
            if (notification.getType() == 1048648 && notification.getObj() instanceof Map) {
                Map map = (Map) notification.getObj();
                // Only changes tagged TAG_DATE_WEEK apply, and data_value becomes the new week
                // start.
                if ("TAG_DATE_WEEK".equals(map.get("key")) && map.get("data_value") != null) {
                    dateValue = map.get("data_value").toString();
                    loadData();
                }
            } else if (notification.getType() == 1048625) {
                // Type 1048625 reloads the same week with no change of date.
                loadData();
            }
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_GET_SLEEP_STATUS", "RES_PROJECT_PUBLIC"};
    }

    @Override
    public void registNotifications() {
        registNotification("CMD_GET_SLEEP_STATUS", new SleepStatusCmd());
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_GET_SLEEP_STATUS");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones initView reads when it restores state.
        outState.putString("key", dataTag);
        outState.putString("dateType", dateType);
        outState.putString("dateValue", dateValue);
        super.onSaveInstanceState(outState);
    }
}
