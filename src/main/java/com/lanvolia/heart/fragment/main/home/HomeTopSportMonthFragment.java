/*
 * Shows one month of sport data as a bar chart with one bar per day. initView sets the month and
 * year to today and sends CMD_GET_TOP_SPORT_OR_SLEEP_DATA, which goes to the
 * TopSportOrSleepDataCommand registered in registNotifications. It then draws flat placeholder
 * bars, and the RES_GET_TOP_SPORT_OR_SLEEP_DATA reply replaces them with real values.
 * RES_PROJECT_PUBLIC notifications of type 1048637 or 1048642 change the month, year or sport
 * type, then trigger a new request and redraw 500 ms later. The fields dateType, dateValue, year
 * and sportType are shared state read by each step, and tapping a bar sends the chosen day on and
 * closes the activity.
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
import com.lanvolia.heart.ui.BarChartView;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.SportType;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.Calendar;
import java.util.HashMap;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;

/**
 * 主界面--》顶部（月数据圖表展示）
 */
@ELayout(Layout = R.layout.fragment_home_top_month_sport)
public class HomeTopSportMonthFragment extends IWOWNBaseFragment {

    /**
     * Bars currently handed to barChart; rebuilt on every placeholder draw and every data reply.
     */
    BarChartView.Bar[] tempBars;

    private String dateType = "TAG_DATE_MONTH";
    /**
     * Month number as a string from 1 to 12; it is parsed with Integer.parseInt when drawing, so
     * it must stay numeric.
     */
    private String dateValue = "";
    /**
     * Raw sport key; parseSportType maps "distance", "cal" and "time" and treats anything else as
     * steps.
     */
    private String sportType = "steps";
    private String dataTag = DetailSportAct.TAG_TOP_MONTH_DATA;
    /**
     * Four-digit year string, overwritten with the current year in initView and by later project
     * notifications.
     */
    private String year = "2017";

    @EWidget(id = R.id.chart)
    BarChartView barChart;

    /**
     * Goal line for non-step sports. Distance is the step target divided by 2000 in integer
     * division, so 10000 steps gives 5. Calories are 60% of the group's daily calorie goal,
     * truncated to int, so 1000 gives 600. Any other type gets the fixed value 576.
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


    /**
     * Null or unknown keys fall back to SPORT_STEPS.
     */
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
     * The dataTag parameter goes under "key" while the field this.dataTag goes under "TAG"; the
     * year comes from the field, so year must be set before calling.
     */
    private void requestData(String dataTag, String date, SportType mSportType) {
        HashMap<String, Object> mHashMap = new HashMap<>();
        mHashMap.put("key", dataTag);
        mHashMap.put("data_value", date);
        mHashMap.put("TAG", this.dataTag);
        mHashMap.put("sport_type",mSportType);
        mHashMap.put("YEAR",this.year);
        sendNotification(new Notification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA", this.mediatorName, mHashMap));
    }

    /**
     * Copies key, data_value and YEAR unconditionally but keeps the previous sportType when the
     * map has none. The redraw is posted 500 ms later on the main looper and is skipped if the
     * fragment is no longer visible or a date field came back null.
     */
    private void applyResponse(INotification notification) {
        if (null != notification.getObj()) {
            HashMap<String, Object> map = (HashMap<String, Object>) notification.getObj();
            dateType = (String) map.get("key");
            dateValue = (String) map.get("data_value");
            year = (String) map.get("YEAR");
            if (map.get("sport_type") != null) {
                sportType = ((String) map.get("sport_type")).toString();
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isVisible() && dateValue != null && dateType != null) {
                        requestData(dateType, dateValue, parseSportType(sportType));
                        buildBarChart(Integer.parseInt(dateValue));
                    }
                }
            }, 500);
        }
    }

    /**
     * Draws placeholder bars of height 1, labelled "01", "02" and so on. The count is the month's
     * day count from DateUtils.getDaysInMonth with a zero-based month, or today's day of month for
     * the current month, so on the 14th of the current month there are 14 bars.
     */
    private void buildBarChart(int month) {
        //日数据
        long date = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);


        int year1 = Integer.parseInt(this.year);
        // Calendar months are zero-based, so month 3 is passed as 2.
        calendar.set(year1, month - 1, 1);// 首先设置要检测的日期  2 代表3月份
        int bar;
        bar = DateUtils.getDaysInMonth(year1, month-1);
        if (isCurrentMonth(month)) {
            calendar.setTimeInMillis(System.currentTimeMillis());//检测当前日期
            bar = calendar.get(Calendar.DAY_OF_MONTH);
        }
        // A count of -1 from DateUtils means no bars are drawn and no listener is set.
        if(bar==-1) return;
        Session mSession = MelsaviaMyApplication.sharedInstance().getSession();
        tempBars = new BarChartView.Bar[bar];
        for (int j = 0; j < bar; j++) {
            BarChartView.Bar barItem;
            // j < 9 pads single-digit days: j = 0 gives "01", j = 9 gives "10".
            barItem = new BarChartView.Bar(j < 9 ? ("0" + (j + 1)) + "" : (j + 1) + "", (float) 1);
            tempBars[j] = barItem;
        }
        barChart.setItems(tempBars, mSession.getTargetSteps(), false);

        //设置圖表監聽
        barChart.setOnItemSelectListener(new BarChartView.OnItemSelectListener() {
            @Override
            public void onItemSelect(int i) {
                // -1 means no bar was hit.
                if (i != -1) {
                    HashMap<String, Object> mHashMap = new HashMap<>();
                    // Builds a yyyyMMdd string from the year captured when the chart was built,
                    // the dateValue at tap time and the bar index; year 2024, dateValue "3" and i
                    // = 4 give "20240305".
                    String eDate = (year1+"") + (Integer.parseInt(dateValue) < 10 ? ("0" + dateValue) : dateValue) + "" +
                            ((i + 1) < 10 ? ("0" + (i + 1)) : (i + 1)) + "";
                    mHashMap.put("key", "TAG_BOTTOM_SPORT");
                    mHashMap.put("data_value", eDate);
                    mHashMap.put("TAG", dataTag);
                    HomeTopSportMonthFragment.this.sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048641, mHashMap));
                    getActivity().finish();
                }
            }
        });

    }

    /**
     * Only month replies are drawn; any other dateType returns early. The bar count comes from
     * x_point the same way buildBarChart counts days, and each bar value is read from the JSON
     * array in y_point[0]. Any exception, such as the array having fewer entries than days, is
     * caught and printed, leaving the previous bars on screen.
     */
    private void handleTopSportData(INotification notification) {


        try {
            if (null != notification.getObj()) {
                if ((notification.getObj()) instanceof HashMap) {
                    HashMap params = (HashMap) notification.getObj();
                    String xPoint = params.get("x_point").toString();
                    String[] yValus = (String[]) params.get("y_point");
                    SportType mSportType = (SportType) params.get("sport_type");
                    Session mSession = MelsaviaMyApplication.sharedInstance().getSession();
                    JSONArray barValues = new JSONArray(yValus[0].toString());
                    int days=0;
                    Calendar calendar = Calendar.getInstance();
                    if(!dateType.equals("TAG_DATE_MONTH")){

                        return;
                    }else {
                        days = DateUtils.getDaysInMonth(Integer.parseInt(year), Integer.parseInt(xPoint) - 1);
                        // For the current month, days after today are cut off.
                        if(isCurrentMonth(Integer.parseInt(xPoint))){
                            days = getTipDialog();
                        }
                    }

                    tempBars = new BarChartView.Bar[days];
                    for (int j = 0; j < days; j++) {
                        BarChartView.Bar barItem;
                        barItem = new BarChartView.Bar(j < 9 ? ("0" + (j + 1)) + "" : (j + 1) + "", Float.parseFloat(String.valueOf(barValues.get(j))));
                        tempBars[j] = barItem;
                    }
                    // Steps use the session step target with the flag true; other types use
                    // getSportTarget with the flag false.
                    if (mSportType == SportType.SPORT_STEPS) {
                        int stepTarget = (mSession.getTargetSteps());
                        barChart.setItems(tempBars, stepTarget, true);
                    } else {

                        int target = getSportTarget(mSportType);

                        // Keeps the chart from getting a zero target for non-step types.
                        if (target == 0) {
                            target = 1;
                        }
                        barChart.setItems(tempBars, target, false);
                    }
                    barChart.invalidate();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the 1-based month and the year field both match today.
     */
    public boolean isCurrentMonth(int month){
        boolean bool = false;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        if(month==(calendar.get(Calendar.MONTH)+1)&&Integer.parseInt(this.year)==((calendar.get(Calendar.YEAR))+0)) bool = true;
        return bool;
    }

    /**
     * Returns today's day of month.
     */
    public int getTipDialog(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar.get(calendar.DAY_OF_MONTH);
    }

    @Override
    public void handNotification(INotification notification) {
        // Chart data goes to handleTopSportData; project notifications of types 1048637 and
        // 1048642 go to applyResponse, and other types are ignored.
        if ("RES_GET_TOP_SPORT_OR_SLEEP_DATA".equals(notification.getName())) {
            handleTopSportData(notification);
        } else if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            switch (notification.getType()) {
                case 1048637:
                case 1048642:
                    applyResponse(notification);
                    break;
            }
        }
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // Restored or argument values only last for dataTag, dateType and sportType; dateValue and
        // year are replaced below with the current month and year either way.
        if (null != savedInstanceState) {
            dataTag = savedInstanceState.getString("key");
            dateType = savedInstanceState.getString("dateType");
            dateValue = savedInstanceState.getString("dateValue");
            sportType = savedInstanceState.getString("sportType");
        } else {
            dataTag = getArguments().getString("key");
            dateType = (String) getArguments().getSerializable("dateType");
            if (dateType == "TAG_DATE_MONTH") {
                dateValue = getArguments().getString("tempWeek");
            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        dateValue = (calendar.get(Calendar.MONTH) + 1) + "";
        year = calendar.get(Calendar.YEAR) + "";
        // The request is sent before the placeholder is drawn; the reply later replaces the
        // placeholder bars.
        requestData(dateType, dateValue, parseSportType(sportType));
        buildBarChart(calendar.get(Calendar.MONTH) + 1);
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
        // year is not saved; initView resets it to the current year.
        outState.putString("key", dataTag);
        outState.putString("dateType", dateType);
        outState.putString("dateValue", dateValue);
        outState.putString("sportType", sportType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void registNotifications() {
        // Binds the request command name to its handler; removeNotifications undoes it with the
        // same name.
        registNotification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA", new TopSportOrSleepDataCommand());//返回顶部数据
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_GET_TOP_SPORT_OR_SLEEP_DATA");
    }
}
