/*
 * Shows heart-rate data for the day, week, month or year around one date, with the time spent in
 * each heart-rate zone. initView settles dateType and day, wires the tabs, arrows and bar taps,
 * then calls refresh. step and the tab clicks change that state and call refresh again. refresh
 * requests the main series with CMD_GET_BOTTOM_HEART, and loadZones reads zone minutes on a worker
 * thread; outside the day view it also sends one request per other zone. All answers return as
 * RES_GET_BOTTOM_HEART to handNotification, which either stores a zone average or passes the map
 * to showHeart.
 */
package com.lanvolia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.command.HeartDataCmd;
import com.lanvolia.heart.dao.HeartRateDao;
import com.lanvolia.heart.fragment.main.home.HomeBottomHeartFragment;
import com.lanvolia.heart.ui.BarChartView;
import com.lanvolia.heart.ui.HeartChart;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.HeartType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;

/**
 * 心率详情：按日（每分钟曲线）、周、月、年（每天/每月平均值柱状图）查看，数据来自 HeartDataCmd；
 * 各心率区间的时长（及周、月、年的区间平均心率）；可打开当天的心电和疲劳界面。返回时主界面回到打开时的那天的心率页（1048641）。
 */
@ELayout(Layout = R.layout.activity_detail_heart)
public class DetailHeartAct extends IWOWNBaseAct implements View.OnClickListener {

    /**
     * Sent as the "key" in backToHome so Home knows which page the date belongs to.
     */
    public static final String TAG_BOTTOM_HEART = "TAG_BOTTOM_HEART";

    @EWidget(id = R.id.ivLeft)
    private ImageView backButton;
    @EWidget(id = R.id.preButton)
    private ImageView preButton;
    @EWidget(id = R.id.nextButton)
    private ImageView nextButton;
    @EWidget(id = R.id.title)
    private TextView titleText;
    @EWidget(id = R.id.tvDay)
    private TextView dayTab;
    @EWidget(id = R.id.tvWeek)
    private TextView weekTab;
    @EWidget(id = R.id.tvMonth)
    private TextView monthTab;
    @EWidget(id = R.id.tvYear)
    private TextView yearTab;
    @EWidget(id = R.id.heartChart)
    private HeartChart heartChart;
    @EWidget(id = R.id.barChart)
    private BarChartView barChart;
    @EWidget(id = R.id.tvHeartAvg)
    private TextView avgText;
    @EWidget(id = R.id.tvHeartMax)
    private TextView maxText;
    @EWidget(id = R.id.tvHeartMin)
    private TextView minText;
    @EWidget(id = R.id.tvHeartZones)
    private TextView zonesText;
    @EWidget(id = R.id.tvEcg)
    private TextView ecgText;
    @EWidget(id = R.id.tvFatigue)
    private TextView fatigueText;

    /** TAG_DATE_DAY, TAG_DATE_WEEK, TAG_DATE_MONTH or TAG_DATE_YEAR. */
    private String dateType = "TAG_DATE_DAY";
    /** The day (yyyyMMdd) whose day, week, month or year is shown; never after today. */
    private String day;
    /** Per zone (HeartType order): minutes in it, expected minutes, average rate (0: none). */
    private final int[][] zones = new int[HeartType.values().length][3];

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        // The intent's "datevalue" is also what the back arrow and back key later return to Home,
        // whatever day is shown by then.
        day = getIntent().getStringExtra("datevalue");
        // Saved state wins over the intent, so a recreated screen keeps its tab and date.
        if (savedInstanceState != null) {
            dateType = savedInstanceState.getString("dateType");
            day = savedInstanceState.getString("day");
        }
        // A missing, unparsable or future date falls back to today, so day is never after today.
        // Fixed-width yyyyMMdd strings compare as text in calendar order, and this check and the
        // later compareTo checks rely on that.
        if (CommonUtil.isNullOrEmpty(day) || DateUtils.parseDate(day) == null || day.compareTo(DateUtils.getToday()) > 0) {
            day = DateUtils.getToday();
        }
        for (View v : new View[]{backButton, preButton, nextButton, dayTab, weekTab, monthTab, yearTab, ecgText, fatigueText}) {
            v.setOnClickListener(this);
        }
        // Maps a tapped bar back to a date. The year view leaves date null, so its month bars do
        // nothing. An index of -1 or a future day is ignored too.
        barChart.setOnItemSelectListener(new BarChartView.OnItemSelectListener() {
            @Override
            public void onItemSelect(int index) {
                String date = null;
                if ("TAG_DATE_WEEK".equals(dateType)) {
                    date = DateUtils.getDateInWeek(DateUtils.getWeekFirstDay(day), index);
                } else if ("TAG_DATE_MONTH".equals(dateType)) {
                    // Bar index 0 is the first of the month: index + 1 is written as two digits
                    // after day's yyyyMM, so index 8 gives day "09".
                    date = day.substring(0, 6) + DateUtils.twoDigits(index + 1);
                }
                // A tapped day is shown on Home's heart page.
                if (index != -1 && date != null && date.compareTo(DateUtils.getToday()) <= 0) {
                    backToHome(date);
                }
            }
        });
        refresh();
    }

    /**
     * Reduces a date to the key of the period the current tab shows: the week's first day, yyyyMM,
     * yyyy or the day itself. Two dates in the same period therefore get equal keys.
     */
    private String periodKey(String date) {
        if ("TAG_DATE_WEEK".equals(dateType)) {
            return DateUtils.getWeekFirstDay(date);
        } else if ("TAG_DATE_MONTH".equals(dateType)) {
            return date.substring(0, 6);
        } else if ("TAG_DATE_YEAR".equals(dateType)) {
            return date.substring(0, 4);
        }
        return date;
    }

    private void refresh() {
        TextView[] tabs = {dayTab, weekTab, monthTab, yearTab};
        String[] types = {"TAG_DATE_DAY", "TAG_DATE_WEEK", "TAG_DATE_MONTH", "TAG_DATE_YEAR"};
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(getResources().getColor(types[i].equals(dateType) ? R.color.deep_yellow : R.color.colorglay));
        }
        // value is the period sent as data_value: the week's first day, the month number without
        // its leading zero ("03" becomes "3", or 1 if unreadable), the year, or the day.
        String value;
        if ("TAG_DATE_WEEK".equals(dateType)) {
            value = DateUtils.getWeekFirstDay(day);
            titleText.setText(DateUtils.formatShortDate(value) + " - " + DateUtils.formatShortDate(DateUtils.getWeekLastDay(value)));
        } else if ("TAG_DATE_MONTH".equals(dateType)) {
            value = String.valueOf(CommonUtil.parseIntOr(day.substring(4, 6), 1));
            titleText.setText(day.substring(4, 6) + "." + day.substring(0, 4));
        } else if ("TAG_DATE_YEAR".equals(dateType)) {
            value = day.substring(0, 4);
            titleText.setText(value);
        } else {
            value = day;
            titleText.setText(DateUtils.formatDay(day));
        }
        // The next arrow shows only while the shown period lies before today's. In the month view,
        // a day in the current month gives equal keys and hides the arrow.
        nextButton.setVisibility(periodKey(day).compareTo(periodKey(DateUtils.getToday())) < 0 ? View.VISIBLE : View.GONE);
        boolean isDay = "TAG_DATE_DAY".equals(dateType);
        heartChart.setVisibility(isDay ? View.VISIBLE : View.GONE);
        barChart.setVisibility(isDay ? View.GONE : View.VISIBLE);
        // The main request always asks for HEART_HAVE_OXYGEN, and its answer is the one
        // handNotification passes to showHeart.
        HashMap<String, Object> map = new HashMap<>();
        map.put("key", dateType);
        map.put("data_value", value);
        map.put("mHeartType", HeartType.HEART_HAVE_OXYGEN);
        sendNotification(new Notification("CMD_GET_BOTTOM_HEART", mediatorName, map));
        loadZones(value);
    }

    /**
     * Time in each heart-rate zone (HeartRateDao, whose week rows are keyed by week number) against
     * its expected time; outside the day view also each zone's average rate from HeartDataCmd.
     */
    private void loadZones(String value) {
        // The tab is captured so that DAO results arriving after a tab switch are dropped by the
        // check below.
        final String tag = dateType;
        // For the week, the key is day's week number rather than the first day passed in, and the
        // zone requests below send this key as well.
        final String key = "TAG_DATE_WEEK".equals(tag) ? String.valueOf(DateUtils.getWeekOfDate(day)) : value;
        // Averages are cleared first so old ones are not shown. The day view sends no zone
        // requests, so its zone lines never carry a rate.
        for (int[] zone : zones) {
            zone[2] = 0;
        }
        // The DAO sums run off the UI thread. Results go into a local array and are copied into
        // zones inside runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Column 0 holds the minutes spent in the zone and column 1 the expected minutes.
                final int[][] minutes = new int[zones.length][2];
                for (HeartType type : HeartType.values()) {
                    minutes[type.ordinal()][0] = HeartRateDao.getInstance().sumTime(tag, key, type);
                    minutes[type.ordinal()][1] = HeartRateDao.getInstance().estimateDuration(tag, key, type);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tag.equals(dateType)) {
                            for (int i = 0; i < zones.length; i++) {
                                zones[i][0] = minutes[i][0];
                                zones[i][1] = minutes[i][1];
                            }
                            showZones();
                        }
                    }
                });
            }
        }).start();
        // Outside the day view, one request is sent per zone other than HEART_HAVE_OXYGEN. Each
        // answer is keyed by its type and lands in zones[type][2].
        for (HeartType type : HeartType.values()) {
            if (!"TAG_DATE_DAY".equals(tag) && type != HeartType.HEART_HAVE_OXYGEN) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("key", tag);
                map.put("data_value", key);
                map.put("mHeartType", type);
                sendNotification(new Notification("CMD_GET_BOTTOM_HEART", mediatorName, map));
            }
        }
    }

    private void showZones() {
        // Names are indexed by zone ordinal, so R.array.heartZones needs an entry for every
        // HeartType.
        String[] names = getResources().getStringArray(R.array.heartZones);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < zones.length; i++) {
            text.append(i == 0 ? "" : "\n").append(getString(R.string.heart_zone_value, names[i],
                    String.valueOf(zones[i][0]), String.valueOf(zones[i][1])));
            // A zone's rate is appended only once a positive average has arrived.
            if (zones[i][2] > 0) {
                text.append(getString(R.string.heart_zone_bpm, String.valueOf(zones[i][2])));
            }
        }
        zonesText.setText(text);
    }

    /** The values of a JSON array answer, 0 where unreadable. */
    private static List<Integer> values(Object data) {
        List<Integer> values = new ArrayList<>();
        try {
            // Text that is not a JSON array throws here and leaves the list empty. Inside the
            // loop, optDouble gives 0 for non-numeric entries, and rounding turns 71.6 into 72.
            JSONArray y = new JSONArray(String.valueOf(data));
            for (int i = 0; i < y.length(); i++) {
                values.add((int) Math.round(y.optDouble(i, 0)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Moves day by one unit of the current tab. Calendar.MONTH keeps the day of month where it can
     * and otherwise lands on the month's last day.
     */
    private void step(int direction) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.parseDate(day));
        if ("TAG_DATE_WEEK".equals(dateType)) {
            c.add(Calendar.DAY_OF_MONTH, 7 * direction);
        } else if ("TAG_DATE_MONTH".equals(dateType)) {
            c.add(Calendar.MONTH, direction);
        } else if ("TAG_DATE_YEAR".equals(dateType)) {
            c.add(Calendar.YEAR, direction);
        } else {
            c.add(Calendar.DAY_OF_MONTH, direction);
        }
        day = DateUtils.toDayValue(c.getTime());
        // Stepping forward from the last period can overshoot, for example three days before today
        // plus seven in the week view. Clamping to today keeps day out of the future.
        if (day.compareTo(DateUtils.getToday()) > 0) {
            day = DateUtils.getToday();
        }
        refresh();
    }

    /** Day view: the per-minute curve. Other views: one bar per day (week, month) or month (year). */
    private void showHeart(Map result) {
        List<Integer> values;
        List<String> labels = new ArrayList<>();
        if ("TAG_DATE_DAY".equals(dateType)) {
            values = HomeBottomHeartFragment.toMinuteList(result);
            // If toMinuteList returns null, the chart and stats keep their old content.
            if (values == null) {
                return;
            }
            heartChart.setData(values);
        } else {
            Object data = result.get(HeartType.HEART_HAVE_OXYGEN.toString());
            values = new ArrayList<>();
            try {
                JSONArray y = new JSONArray(String.valueOf(data));
                if ("TAG_DATE_MONTH".equals(dateType)) {
                    // the month answer is [x, y]
                    y = new JSONArray(y.getString(1));
                }
                for (int i = 0; i < y.length(); i++) {
                    values.add((int) Math.round(y.optDouble(i, 0)));
                    // Week bars are labelled with weekday names counted from the week's first day.
                    // Month and year bars use the 1-based index as two digits, "01" for the first.
                    labels.add("TAG_DATE_WEEK".equals(dateType)
                            ? DateUtils.formatWeekday(DateUtils.getDateInWeek(DateUtils.getWeekFirstDay(day), i))
                            : DateUtils.twoDigits(i + 1));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A malformed answer returns before the bars or stats change.
                return;
            }
            BarChartView.Bar[] bars = new BarChartView.Bar[values.size()];
            for (int i = 0; i < bars.length; i++) {
                bars[i] = new BarChartView.Bar(labels.get(i), values.get(i));
            }
            barChart.setItems(bars, 0, false);
        }
        // The three stats are shown as average, maximum and minimum, taken from the same values as
        // the chart.
        int[] s = HomeBottomHeartFragment.stats(values);
        avgText.setText(getString(R.string.average_heart_rate, String.valueOf(s[0])));
        maxText.setText(getString(R.string.heart_max_value, String.valueOf(s[1])));
        minText.setText(getString(R.string.heart_min_value, String.valueOf(s[2])));
    }

    /** Home goes to that day's heart page and this screen closes. */
    private void backToHome(String date) {
        // A null or empty date only closes the screen without telling Home.
        if (!CommonUtil.isNullOrEmpty(date)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("data_value", date);
            map.put("key", TAG_BOTTOM_HEART);
            sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048641, map));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivLeft:
                // Back goes to the date this screen was opened with, not the one stepped to; a
                // tapped bar passes its own date instead.
                backToHome(getIntent().getStringExtra("datevalue"));
                break;
            case R.id.preButton:
                step(-1);
                break;
            case R.id.nextButton:
                step(1);
                break;
            case R.id.tvDay:
            case R.id.tvWeek:
            case R.id.tvMonth:
            case R.id.tvYear:
                // Only the tab changes, so refresh shows the new tab's period that contains the
                // current day.
                dateType = v.getId() == R.id.tvDay ? "TAG_DATE_DAY" : v.getId() == R.id.tvWeek ? "TAG_DATE_WEEK"
                        : v.getId() == R.id.tvMonth ? "TAG_DATE_MONTH" : "TAG_DATE_YEAR";
                refresh();
                break;
            case R.id.tvEcg:
            case R.id.tvFatigue:
                Intent intent = new Intent(this, v.getId() == R.id.tvEcg ? ECGShowAct.class : FatigueAct.class);
                // The ECG and fatigue screens get the day currently shown, not the opening date.
                intent.putExtra("data_date", day);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        backToHome(getIntent().getStringExtra("datevalue"));
    }

    @Override
    public void handNotification(INotification notification) {
        // Only answers addressed to this screen's mediator that carry a Map are handled.
        if ("RES_GET_BOTTOM_HEART".equals(notification.getName())
                && mediatorName.equals(notification.getMediatorName()) && notification.getObj() instanceof Map) {
            Map result = (Map) notification.getObj();
            // A zone answer is recognised by its type's key. The first non-oxygen key found sets
            // that zone's average and stops, and any map without such a key is treated as the main
            // series.
            for (HeartType type : HeartType.values()) {
                if (type != HeartType.HEART_HAVE_OXYGEN && result.containsKey(type.toString())) {
                    zones[type.ordinal()][2] = HomeBottomHeartFragment.stats(values(result.get(type.toString())))[0];
                    showZones();
                    return;
                }
            }
            showHeart(result);
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_GET_BOTTOM_HEART"};
    }

    @Override
    public void registNotifications() {
        // Binds the command for this screen's lifetime; removeNotifications undoes it.
        registNotification("CMD_GET_BOTTOM_HEART", new HeartDataCmd());
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_GET_BOTTOM_HEART");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // initView reads these two values back when the screen is recreated.
        outState.putString("dateType", dateType);
        outState.putString("day", day);
    }
}
