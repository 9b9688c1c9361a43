/*
 * Shows one month of daily sleep hours as a bar chart, along with the period averages. initView
 * picks the month from saved state, then arguments, then the current month, and takes the year
 * from the host activity. loadData then does two things at once: it sends CMD_GET_SLEEP_STATUS
 * with a fresh request map, whose reply fills the summary through
 * WeeklySleepStatusFragment.showSummary, and it starts a worker thread that reads per-day hours
 * from SleepDataManager and posts the bars back to the main thread. RES_PROJECT_PUBLIC
 * notifications switch the month or reload it, and tapping a bar opens that day through
 * WeeklySleepStatusFragment.openDay.
 */
package com.lanvolia.heart.fragment.main.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.IWOWNBaseFragment;
import com.lanvolia.heart.activity.common.SleepStatusAct;
import com.lanvolia.heart.command.SleepStatusCmd;
import com.lanvolia.heart.dao.SleepDataManager;
import com.lanvolia.heart.ui.BarChartView;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.DateUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 睡眠详情--》月：每天的睡眠时长（小时）柱状图（当月只到今天）和本月平均值。
 * The year is SleepStatusAct.tempYear, since 1048648 carries only the month.
 */
@ELayout(Layout = R.layout.fragment_sleep_month)
public class HomeTopSleepMonthFragment extends IWOWNBaseFragment {

    /**
     * Bar i stands for day i + 1 of the shown month, so the bar count equals the number of days
     * charted.
     */
    @EWidget(id = R.id.chart)
    BarChartView barChart;

    /**
     * Only written to and read back from saved state under "key"; the chart does not read it.
     */
    private String dataTag = SleepStatusAct.TAG_TOP_MONTH_DATA;
    private String dateType = "TAG_DATE_MONTH";
    /** Shown month, 1..12. */
    private String dateValue = "";
    /**
     * Starts as the current year and is replaced by readYear whenever the host activity has a
     * positive tempYear.
     */
    private int year = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * The map sent with the latest command; replies are matched against it by reference, so a
     * reply to an earlier load is ignored.
     */
    private HashMap<String, Object> request;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // Saved state takes precedence, so a recreated fragment keeps the month the user moved to
        // rather than the one it was opened with.
        if (savedInstanceState != null) {
            dataTag = savedInstanceState.getString("key");
            dateType = savedInstanceState.getString("dateType");
            dateValue = savedInstanceState.getString("dateValue");
        } else if (getArguments() != null) {
            dataTag = getArguments().getString("key");
            dateValue = getArguments().getString("tempMonth");
        }
        // Any month that does not parse to at least 1 becomes the current month; Calendar.MONTH is
        // zero-based, so March gives 2 + 1 = 3.
        if (CommonUtil.parseIntOr(dateValue, 0) < 1) {
            dateValue = String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);
        }
        // Must run before loadData, because the day count and the query both use year.
        readYear();
        barChart.setOnItemSelectListener(new BarChartView.OnItemSelectListener() {
            @Override
            public void onItemSelect(int i) {
                if (i != -1) {
                    // Builds yyyyMMdd from the year, the two-digit month and the two-digit day;
                    // for month "3" and bar index 4 the year is followed by "03" and "05".
                    WeeklySleepStatusFragment.openDay(HomeTopSleepMonthFragment.this,
                            year + DateUtils.twoDigits(CommonUtil.parseIntOr(dateValue, 1)) + DateUtils.twoDigits(i + 1));
                }
            }
        });
        loadData();
    }

    private void readYear() {
        if (getActivity() instanceof SleepStatusAct && ((SleepStatusAct) getActivity()).tempYear > 0) {
            year = ((SleepStatusAct) getActivity()).tempYear;
        }
    }

    private void loadData() {
        // A new map on every call is what lets handNotification's reference check recognise only
        // the newest reply.
        request = new HashMap<>();
        request.put("key", "TAG_DATE_MONTH");
        request.put("data_value", dateValue);
        sendNotification(new Notification("CMD_GET_SLEEP_STATUS", mediatorName, request));
        // Month and year are copied into finals so the worker queries the values of this call; the
        // post later compares them with the fields to drop results that a later navigation has
        // made stale.
        final String month = dateValue;
        final int monthYear = year;
        Calendar now = Calendar.getInstance();
        // If today is the 10th of the shown month, days is 10 and the chart has ten bars; any
        // other month gets its full length.
        int m = CommonUtil.parseIntOr(month, 1);
        // The current month ends at today, as in the sport month chart.
        final int days = (m == now.get(Calendar.MONTH) + 1 && monthYear == now.get(Calendar.YEAR))
                ? now.get(Calendar.DAY_OF_MONTH) : DateUtils.getDaysInMonth(monthYear, m - 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts at 0, so days with no record draw as empty bars.
                final float[] hours = new float[days];
                List<HashMap<String, Object>> list = SleepDataManager.getInstance().getSleepDetailChartList("TAG_DATE_MONTH", month, monthYear);
                for (int i = 0; list != null && i < list.size(); i++) {
                    // x_point is a 1-based day of the month; an unparsable value gives 0 - 1 = -1,
                    // and that, like a day past the end of the chart, fails the range check below
                    // and is skipped.
                    int index = CommonUtil.parseIntOr(String.valueOf(list.get(i).get("x_point")), 0) - 1;
                    if (index >= 0 && index < days) {
                        hours[index] = (float) CommonUtil.parseDoubleOr(String.valueOf(list.get(i).get("y_point")), 0);
                    }
                }
                // Views are touched only after this post reaches the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips drawing if the fragment is detached or the user has since moved to
                        // another month or year.
                        if (isAdded() && month.equals(dateValue) && monthYear == year) {
                            BarChartView.Bar[] bars = new BarChartView.Bar[days];
                            for (int j = 0; j < days; j++) {
                                bars[j] = new BarChartView.Bar(DateUtils.twoDigits(j + 1), hours[j]);
                            }
                            // The target line is at least 1 hour; a 30-minute goal gives 30 / 60 =
                            // 0, which is raised to 1.
                            barChart.setItems(bars, Math.max(1, WeeklySleepStatusFragment.sleepTargetHours()), false);
                            barChart.invalidate();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_GET_SLEEP_STATUS".equals(notification.getName())) {
            // showSummary reads the averages back out of the request map, which the reply carries
            // as its object.
            if (request != null && notification.getObj() == request) {
                WeeklySleepStatusFragment.showSummary(getView(), request);
            }
        } else if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            // Only changes tagged TAG_DATE_MONTH apply here; the year is re-read because the month
            // value alone doesn't give it.
            if (notification.getType() == 1048648 && notification.getObj() instanceof Map) {
                Map map = (Map) notification.getObj();
                if ("TAG_DATE_MONTH".equals(map.get("key")) && map.get("data_value") != null) {
                    dateValue = map.get("data_value").toString();
                    readYear();
                    loadData();
                }
            } else if (notification.getType() == 1048625) {
                // Type 1048625 reloads the same month with no change of date.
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
        // Registered and removed in pairs with removeNotifications; the week page registers the
        // same command name with its own SleepStatusCmd.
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
