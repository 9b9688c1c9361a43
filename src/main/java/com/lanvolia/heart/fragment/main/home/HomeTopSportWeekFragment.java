/*
 * Shows one week of sport data in a DetailSportChart. initView takes its state from the saved
 * bundle or the fragment arguments, sends CMD_GET_TOP_SPORT_OR_SLEEP_DATA through the registered
 * TopSportOrSleepDataCommand and draws an all-zero placeholder week. The
 * RES_GET_TOP_SPORT_OR_SLEEP_DATA reply passes the JSON string in y_point[0] straight to the chart
 * with a goal value and a current-week flag. RES_PROJECT_PUBLIC notifications of types 1048642 and
 * 1048637 replace the date, sport type and year and re-request after 500 ms. Tapping a day sends
 * that date on and closes the activity.
 */
package com.lanvolia.heart.fragment.main.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lanvolia.heart.command.TopSportOrSleepDataCommand;
import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.DetailSportAct;
import com.lanvolia.heart.activity.common.IWOWNBaseFragment;
import com.lanvolia.heart.dao.SportGroupManager;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.ui.DetailSportChart;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.SportType;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.HashMap;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 主界面--》顶部（周数据圖表展示）
 */
@ELayout(Layout = R.layout.fragment_home_top_week_sport)
public class HomeTopSportWeekFragment extends IWOWNBaseFragment {


    private String dateType = "TAG_DATE_WEEK";
    /**
     * Week identifier compared with DateUtils.getCurrentWeek and passed to
     * DateUtils.getDateInWeek, so it must use the same format those calls use.
     */
    private String dateValue = "";
    private String sportType = "steps";
    private String dataTag = DetailSportAct.TAG_TOP_WEEK_DATA;
    private String year = "2017";

    @EWidget(id = R.id.barchart)
    DetailSportChart barChart;

    /**
     * Same goal rules as the month view. Distance is the step target / 2000 in integer division,
     * calories are 60% of the group daily calorie goal truncated to int, and any other non-step
     * type gets 576.
     */
    private int getSportTarget(SportType mSportType) {

        int defaultTarget = MelsaviaMyApplication.sharedInstance().getSession().getTargetSteps();

        Session mSession = MelsaviaMyApplication.sharedInstance().getSession();
        int defaultCalTargetForThree = (int) SportGroupManager.getInstance().totalDailyGoalCalorie(String.valueOf(mSession.getUid()), mSession.getBluetoothDeviceId());

        if (mSportType == SportType.SPORT_DISTANCE) {
            return defaultTarget / 2000;
        } else if (mSportType == SportType.SPORT_CALORIE) {
            return (int) (defaultCalTargetForThree * 0.6);
        } else {
            return 16 * 36;
        }
    }

    // draws an empty week chart
    private void showPlaceholderChart(String strWeek) {
        boolean isCurrentWeek = isCurrentWeek(strWeek);
        // Seven zeros with target 1, so the chart has a nonzero goal before real data arrives.
        barChart.setChartData("[0,0,0,0,0,0,0]", 1, isCurrentWeek, true);
    }

    /**
     * Sends the passed tag as "key" and the field dataTag as "TAG"; the year comes from the field.
     */
    private void requestData(String dataTag, String date, SportType mSportType) {
        System.out.println("mHomeTopSportWeekFragment: loadData " + mSportType);
        HashMap<String, Object> mHashMap = new HashMap<>();
        mHashMap.put("key", dataTag);
        mHashMap.put("data_value", date);
        mHashMap.put("TAG", this.dataTag);
        mHashMap.put("sport_type", mSportType);
        mHashMap.put("YEAR", this.year);
        sendNotification(new Notification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA", this.mediatorName, mHashMap));
    }

    /**
     * Overwrites the date fields from the map; prepending "" turns a missing data_value into the
     * string "null". The request goes out 500 ms later on the main looper, only if the fragment is
     * still visible. The chart is redrawn only when the reply arrives.
     */
    private void applyResponse(INotification notification) {
        if (null != notification.getObj()) {
            HashMap<String, Object> map = (HashMap<String, Object>) notification.getObj();
            dateType = (String) map.get("key");
            dateValue = "" + (String) map.get("data_value");
            sportType = ((String) map.get("sport_type")).toString();
            this.year = (String) map.get("YEAR");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        requestData(dateType, dateValue, parseSportType(sportType));

                    }
                }
            }, 500);

        }
    }

    /**
     * Works like applyResponse except data_value and sport_type are stored as they come. A missing
     * sport_type leaves sportType null, and parseSportType then falls back to steps.
     */
    private void handleTopSportData(INotification notification) {

        if (null != notification.getObj()) {
            HashMap<String, Object> map = (HashMap<String, Object>) notification.getObj();
            dateType = (String) map.get("key");
            dateValue = (String) map.get("data_value");
            sportType = (String) map.get("sport_type");
            this.year = (String) map.get("YEAR");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        requestData(dateType, dateValue, parseSportType(sportType));

                    }
                }
            }, 500);
        }
    }

    //判断是否是当前周
    private boolean isCurrentWeek(String currentWeek) {
        // Plain string equality with the value from DateUtils.getCurrentWeek().
        if (currentWeek.equals(DateUtils.getCurrentWeek())) {
            return true;
        } else {
            return false;
        }
    }

    private SportType parseSportType(String sportType) {
        if (null != sportType) {
            if (sportType.equals("distance")) {
                return SportType.SPORT_DISTANCE;
            } else if (sportType.equals("cal")) {
                return SportType.SPORT_CALORIE;
            } else if (sportType.equals("time")) {
                return SportType.SPORT_TIME;
            }
        }
        return SportType.SPORT_STEPS;
    }

    /**
     * The current-week flag is recomputed from dateValue when the reply arrives. Any cast, index
     * or parse error is caught and printed, leaving the chart as it was.
     */
    private void handleChartData(INotification notification) {
        try {
            if (null != notification.getObj()) {
                if ((notification.getObj()) instanceof HashMap) {
                    HashMap params = (HashMap) notification.getObj();
                    String xPoint = params.get("x_point").toString();
                    String[] yValus = (String[]) params.get("y_point");
                    SportType mSportType = (SportType) params.get("sport_type");
                    Session mSession = MelsaviaMyApplication.sharedInstance().getSession();

                    // Steps use the session step target with the third argument true; other types
                    // use getSportTarget with false.
                    if (mSportType == SportType.SPORT_STEPS) {
                        int stepTarget = (mSession.getTargetSteps());
                        barChart.setChartData(yValus[0].toString(), stepTarget, true, isCurrentWeek(dateValue));
                    } else {

                        int target = getSportTarget(mSportType);
                        barChart.setChartData(yValus[0].toString(), target, false, isCurrentWeek(dateValue));
                    }
                    barChart.invalidate();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void handNotification(INotification notification) {
        if ("RES_GET_TOP_SPORT_OR_SLEEP_DATA".equals(notification.getName())) {
            handleChartData(notification);
        } else if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            // Type 1048642 goes to applyResponse and 1048637 to handleTopSportData; both end in a
            // delayed re-request. Other types are ignored.
            switch (notification.getType()) {
                case 1048642:
                    applyResponse(notification);
                    break;
                case 1048637:
                    handleTopSportData(notification);
                    break;
            }
        }
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // A saved bundle restores all four string fields. Otherwise dateValue is taken from the
        // "tempWeek" argument only when the dateType branch is taken, and it keeps the empty
        // default if not.
        if (null != savedInstanceState) {
            dataTag = savedInstanceState.getString("key");
            dateType = savedInstanceState.getString("dateType");
            dateValue = savedInstanceState.getString("dateValue");
            sportType = savedInstanceState.getString("sportType");
        } else {
            dataTag = getArguments().getString("key");
            dateType = (String) getArguments().getSerializable("dateType");
            if (dateType == "TAG_DATE_WEEK") {
                dateValue = getArguments().getString("tempWeek");
            }
        }
        // The request goes out before the placeholder is drawn; the reply then replaces the zeros.
        requestData(dateType, dateValue, parseSportType(sportType));
        showPlaceholderChart(dateValue);

        //设置圖表監聽
        barChart.setOnItemSelectListener(new DetailSportChart.OnItemSelectListener() {
            @Override
            public void onItemSelect(int i) {
                // -1 means no bar was hit; otherwise the index is passed with dateValue to
                // DateUtils.getDateInWeek to get the tapped day's date.
                if (i != -1) {
                    String eDate = DateUtils.getDateInWeek(dateValue, i);
                    HashMap<String, Object> mHashMap = new HashMap<>();
                    mHashMap.put("data_value", eDate);
                    mHashMap.put("key", "TAG_BOTTOM_SPORT");
                    // Unlike the month view, no "TAG" entry is included in this map.
                    HomeTopSportWeekFragment.this.sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048641, mHashMap));
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "RES_GET_TOP_SPORT_OR_SLEEP_DATA",//返回顶部数据
                "RES_PROJECT_PUBLIC",//其他
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // year is not saved, so after a restore it keeps its field default until a project
        // notification sets it.
        outState.putString("key", dataTag);
        outState.putString("dateType", dateType);
        outState.putString("dateValue", dateValue);
        outState.putString("sportType", sportType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void registNotifications() {
        // Pairs with removeNotification in removeNotifications under the same command name.
        registNotification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA", new TopSportOrSleepDataCommand());//返回顶部数据
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA");
    }
}
