/*
 * Shows a sport summary (steps, distance, calories, active time) for one week or one month, with
 * previous and next buttons to move the period and a week or month fragment above it. The date
 * state lives in the shared fields dateType, weekDate, month and year. Each period change goes
 * through refreshDateLabel, which redraws the title and calls commitDate to post the period on the
 * CMD_PROJECT_PUBLIC bus. When a RES_PROJECT_PUBLIC of that same type arrives, scheduleDataRequest
 * waits 500 ms and sends CMD_GET_BOTTOM_SPORT_DATA, which the BottomSportDataProxy registered here
 * serves, and showSportSummary draws the RES_GET_BOTTOM_SPORT_DATA reply. Tapping a value tile
 * changes sportType, recolors the tiles and posts the new type with the current period.
 */
package com.lanvolia.heart.activity.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.heart.command.BottomSportDataProxy;
import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.fragment.main.home.HomeTopSportMonthFragment;
import com.lanvolia.heart.fragment.main.home.HomeTopSportWeekFragment;
import com.lanvolia.heart.ui.CustomTextView;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.CommonUtil;

import java.util.Calendar;
import java.util.HashMap;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_detailsport)
public class DetailSportAct extends IWOWNBaseAct implements View.OnClickListener {

    @EWidget(id = R.id.ivLeft)
    private ImageView backButton;

    @EWidget(id = R.id.title)
    TextView titleText;

    @EWidget(id = R.id.tv_avgStep)
    CustomTextView avgStepValue;

    @EWidget(id = R.id.tv_avgTime)
    CustomTextView avgTimeValue;

    @EWidget(id = R.id.total_distance)
    CustomTextView distanceValue;

    @EWidget(id = R.id.total_Calorie)
    CustomTextView calorieValue;

    @EWidget(id = R.id.txt_avgStep)
    TextView avgStepLabel;

    @EWidget(id = R.id.txt_avgTiime)
    TextView avgTimeLabel;

    @EWidget(id = R.id.txt_distance)
    TextView distanceLabel;

    @EWidget(id = R.id.txt_cal)
    TextView calorieLabel;

    @EWidget(id = R.id.ll_time)
    LinearLayout timeLayout;

    @EWidget(id = R.id.tv_avgTimeMin)
    CustomTextView avgTimeMinValue;
    @EWidget(id = R.id.nextButton)
    private ImageView nextButton;
    @EWidget(id = R.id.preButton)
    private ImageView preButton;


    private HomeTopSportWeekFragment weekFragment;

    /**
     * Used as the week fragment's tag in topMiddleView, as its key in the saved-state bundle, and
     * as the default topDataKey.
     */
    public static String TAG_TOP_WEEK_DATA = "TAG_TOP_WEEK_DATA";

    public static final String TAG_BOTTOM_SPORT = "TAG_BOTTOM_SPORT";

    /**
     * Used as the month fragment's tag in topMiddleView and as its key in the saved-state bundle.
     */
    public static String TAG_TOP_MONTH_DATA = "TAG_TOP_MONTH_DATA";

    private HomeTopSportMonthFragment monthFragment;

    /**
     * Month of the shown period, where 0 means unset and refreshDateLabel replaces it with today's
     * month. The next and previous buttons change it, and year is adjusted when it wraps.
     */
    private int month = 0;
    private int year = 2017;
    /**
     * Holds either "TAG_DATE_WEEK" or "TAG_DATE_MONTH" and picks the branch that navigation,
     * labels and requests take. It is saved and restored across recreation.
     */
    private String dateType = "TAG_DATE_WEEK";
    /**
     * Week value handed to the DateUtils week helpers and compared with DateUtils.getCurrentWeek()
     * to tell whether the current week is shown.
     */
    private String weekDate = "";
    private String todayDate = "";
    /**
     * Chooses which top fragment initView shows first; it becomes the month key when the restored
     * state says month.
     */
    private String topDataKey = TAG_TOP_WEEK_DATA;
    /**
     * Selected tile (steps, distance, cal or time), sent with each period and type request and put
     * into the arguments of a newly created top fragment.
     */
    private String sportType = "steps";

    /**
     * Seeds todayDate, month, weekDate and year from the current clock. initView calls it before
     * refreshDateLabel, which reads these fields.
     */
    private void showGuideOverlay(){

        todayDate = DateUtils.formatTime(System.currentTimeMillis(), "yyyyMMdd");
        month = DateUtils.getTimeField(System.currentTimeMillis(), Calendar.MONTH);
        weekDate = DateUtils.getCurrentWeek();
        year = DateUtils.getTimeField(System.currentTimeMillis(), Calendar.YEAR);

    }

    /**
     * Resets all nine value and label views to white, then paints the three given views deep
     * yellow. The reset must come first, or the previously chosen tile would stay highlighted. The
     * time tile passes its minutes view as secondaryLabel, while the other tiles pass their label
     * twice.
     */
    private void highlightSportTabs(TextView activeValue, TextView primaryLabel, TextView secondaryLabel) {
        avgStepValue.setTextColor(getResources().getColor(R.color.white));
        avgTimeValue.setTextColor(getResources().getColor(R.color.white));
        calorieValue.setTextColor(getResources().getColor(R.color.white));
        distanceValue.setTextColor(getResources().getColor(R.color.white));
        avgStepLabel.setTextColor(getResources().getColor(R.color.white));
        avgTimeLabel.setTextColor(getResources().getColor(R.color.white));
        calorieLabel.setTextColor(getResources().getColor(R.color.white));
        distanceLabel.setTextColor(getResources().getColor(R.color.white));
        avgTimeMinValue.setTextColor(getResources().getColor(R.color.white));
        activeValue.setTextColor(getResources().getColor(R.color.deep_yellow));
        primaryLabel.setTextColor(getResources().getColor(R.color.deep_yellow));
        secondaryLabel.setTextColor(getResources().getColor(R.color.deep_yellow));
    }

    /**
     * Moves the period back to today after a week/month switch. Week mode resets year and
     * weekDate; month mode resets year and a 1-based month, since Calendar.MONTH is 0-based (March
     * gives 2 + 1 = 3).
     */
    private void updateDateFields(String dateTypeKey) {
        Calendar calendar = Calendar.getInstance();
        if ("TAG_DATE_WEEK".equals(dateTypeKey)) {
            year = calendar.get(Calendar.YEAR);
            weekDate = DateUtils.getCurrentWeek();
        } else {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
        }
    }

    /**
     * Builds the CMD_GET_BOTTOM_SPORT_DATA payload from the given period and the current year.
     * YEAR goes in as an Integer here, while commitDate and sendSportTypeRequest put it in as a
     * String.
     */
    private void sendSportDataRequest(String dateTypeKey, String primaryDate) {
        HashMap map = new HashMap();
        map.put("data_value", primaryDate);
        map.put("key", dateTypeKey);
        map.put("YEAR", year);
        sendNotification(new Notification("CMD_GET_BOTTOM_SPORT_DATA", this.mediatorName, map));
    }

    /**
     * Takes the new date type from the notification object; a null object changes nothing. The
     * fragment is switched before the dates are reset, so a newly created fragment gets the old
     * weekDate and month in its arguments. refreshDateLabel then posts the reset period.
     */
    private void handleDateTypeChange(INotification notification) {
        if (notification.getObj() != null) {
            dateType = notification.getObj().toString();

            switchTopFragment("TAG_DATE_WEEK".equals(dateType) ? TAG_TOP_WEEK_DATA : TAG_TOP_MONTH_DATA);
            updateDateFields(dateType);
            refreshDateLabel(dateType);

        }
    }

    private void bindClickListeners() {
        preButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        avgTimeValue.setOnClickListener(this);
        avgStepValue.setOnClickListener(this);
        calorieValue.setOnClickListener(this);
        distanceValue.setOnClickListener(this);
        avgTimeMinValue.setOnClickListener(this);
    }

    /**
     * Draws the title for the current period, hides the next button once the period reaches
     * today's, and posts the period through commitDate. A tag that is neither date type returns
     * before anything is posted.
     */
    private void refreshDateLabel(String tag) {
        String savedDate = "";

        if (tag.equals("TAG_DATE_MONTH")) {

                int todayMonth = 0;
                int todayYear = DateUtils.getTimeField(System.currentTimeMillis(), Calendar.YEAR);;

                todayMonth = DateUtils.getTimeField(System.currentTimeMillis(), Calendar.MONTH);

                // A month of 0 means not yet set, so today's month is used.
                if (month == 0) {
                    month = todayMonth;
                }

                // Clamps the month to today's within the current year, so the title never shows a
                // future month and no further forward step is offered.
                if (month >= todayMonth && todayYear == year) {
                    month = todayMonth;
                    nextButton.setVisibility(View.GONE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }

                // Pads single digits: month 3 in year 2024 gives "03.2024", and month 11 gives
                // "11.2024".
                titleText.setText((month > 9 ? month+"" : "0" + month) + "." + year);

            // For months the committed value is the month number alone; commitDate sends the year
            // separately.
            savedDate = month + "";
        } else if (tag.equals("TAG_DATE_WEEK")) {

            if(DateUtils.getCurrentWeek().equals(weekDate)) {
                nextButton.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }

            // The title joins the first and last day of weekDate's week with " - ".
            StringBuilder weekLabel = new StringBuilder();

            if ("com.lanvolia.heart.activefit".contains("active")){
                weekLabel.append(DateUtils.formatWithPattern(DateUtils.convertDate(DateUtils.getWeekFirstDay(weekDate)),"dd.MMM"));
                weekLabel.append(" - ");
                weekLabel.append(DateUtils.formatWithPattern(DateUtils.convertDate(DateUtils.getWeekLastDay(weekDate)),"dd.MMM"));
            }else {
                weekLabel.append(DateUtils.convertDate(DateUtils.getWeekFirstDay(weekDate)));
                weekLabel.append(" - ");
                weekLabel.append(DateUtils.convertDate(DateUtils.getWeekLastDay(weekDate)));
            }

            titleText.setText(weekLabel.toString());

            savedDate = String.valueOf(weekDate);
        } else {
            return;
        }

        // A refresh with a known tag always ends here, so moving the period also starts the
        // request chain.
        commitDate(tag, savedDate);
    }

    /**
     * Reads the four totals from the reply map, parsing each with parseDoubleOr (fallback 0) and
     * truncating to int. A null or non-map object leaves all four at 0, so zeros are displayed.
     */
    private void showSportSummary(INotification notification) {
        int stepCount = 0;
        int distanceCount = 0;
        int calorieCount = 0;
        int durationInMinutes = 0;

        if (notification.getObj() != null && notification.getObj() instanceof HashMap) {
            HashMap data = (HashMap) notification.getObj();

            stepCount = (int) CommonUtil.parseDoubleOr(data.get("TOTAL_STEP").toString(), 0);
            distanceCount = (int) CommonUtil.parseDoubleOr(data.get("TOTAL_DISTANCE").toString(), 0);
            calorieCount = (int) CommonUtil.parseDoubleOr(data.get("TOTAL_CAL").toString(), 0);
            durationInMinutes = (int) CommonUtil.parseDoubleOr(data.get("TOTAL_TIME").toString(), 0);
        }

        // The unit choice is a per-device boolean stored under the connected band's id.
        final boolean isProUnit = PreferenceUtil.getBoolean(MelsaviaMyApplication.sharedInstance(), MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), "target_yingzhi");

        avgStepValue.setText(getSpannableOfView("" + CommonUtil.formatThousandsSeparator(stepCount), "", 27, 20));


        // Distance arrives in metres: 2345 becomes 2.345, which this branch passes through
        // kmToMiles before roundToOneDecimal.
        if (isProUnit){
            double var = CommonUtil.roundToOneDecimal((float)(CommonUtil.parseDoubleOr(CommonUtil.kmToMiles(distanceCount/1000d+""), 0d)), 0d);
            distanceValue.setText(getSpannableOfView(var+"", getString(R.string.unit_distance_km), 27, 20));
        }else{
            // In the metric branch, metres are divided by 1000, so 2345 gives 2.345 before
            // roundToOneDecimal.
            double var = CommonUtil.roundToOneDecimal(distanceCount/1000d, 0d);
            distanceValue.setText(getSpannableOfView(var+"", getString(R.string.distance, " "), 27, 20));
        }

            calorieValue.setText(getSpannableOfView(calorieCount+"", getString(R.string.calerie, " "), 27, 20));

            // A duration over 60 minutes is split into hours and remaining minutes, so 135 gives 2
            // and 15. Otherwise hours show 0 and all minutes go to the minutes view, so 45 gives 0
            // and 45.
            if(durationInMinutes > 60){
                avgTimeValue.setText(getSpannableOfView((durationInMinutes/60)+"", getString(R.string.hour_value, " "), 27, 20));
                avgTimeMinValue.setText(getSpannableOfView((durationInMinutes%60)+"", getString(R.string.minute_value, " "), 27, 20));
            }else {
                avgTimeValue.setText(getSpannableOfView("0", getString(R.string.hour_value, " "), 27, 20));
                avgTimeMinValue.setText(getSpannableOfView(durationInMinutes+"", getString(R.string.minute_value, " "), 27, 20));
            }

    }

    /**
     * Sends the bottom-data reply to showSportSummary. Of the RES_PROJECT_PUBLIC types, one
     * carries a new date type; the other, the same type commitDate posts, carries a period to
     * load. Any other type is ignored.
     */
    @Override
    public void handNotification(INotification notification) {

        if ("RES_GET_BOTTOM_SPORT_DATA".equals(notification.getName())) {
            showSportSummary(notification);
        } else if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {

            switch (notification.getType()) {
                case 1048634:

                    handleDateTypeChange(notification);
                    break;
                case 1048637:

                    scheduleDataRequest(notification);

                    break;

                default:
                    break;
            }

        }


    }

    /**
     * Shows the fragment for the given tag and hides the other one, but only if that one is
     * already added. Each fragment is created and added to topMiddleView once, and the bundle is
     * attached only at creation, so later calls do not change its arguments.
     */
    private void switchTopFragment(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Bundle bundle = new Bundle();
        // 该方法用于向fragment传递数据
        bundle.putSerializable("dateType", dateType);
        bundle.putString("tempWeek", String.valueOf(weekDate));
        bundle.putString("tempMonth", String.valueOf(month));
        bundle.putString("sportType", sportType);

        if (TAG_TOP_WEEK_DATA.equals(tag)) {

            // Fragments restored in initView are non-null here, so they are reused rather than
            // added a second time.
            if (weekFragment == null) {
                weekFragment = new HomeTopSportWeekFragment();

                bundle.putString("key", TAG_TOP_WEEK_DATA);
                weekFragment.setArguments(bundle);

                transaction.add(R.id.topMiddleView, weekFragment, TAG_TOP_WEEK_DATA);

            }

            transaction.show(weekFragment);
            if(monthFragment != null && monthFragment.isAdded())
                transaction.hide(monthFragment);
        } else {

            if (monthFragment == null) {
                monthFragment = new HomeTopSportMonthFragment();


                bundle.putString("key", TAG_TOP_MONTH_DATA);
                monthFragment.setArguments(bundle);

                transaction.add(R.id.topMiddleView, monthFragment, TAG_TOP_MONTH_DATA);

            }

            transaction.show(monthFragment);
            if(weekFragment != null && weekFragment.isAdded())
                transaction.hide(weekFragment);
        }

        transaction.commit();
    }

    /**
     * Reads key, YEAR and data_value from the map. YEAR must be a numeric String, since
     * Integer.parseInt throws otherwise. The period value is captured now, but the runnable reads
     * the dateType field when it runs, so a change during the 500 ms delay alters the key that is
     * sent.
     */
    private void scheduleDataRequest(INotification notification) {
        if (notification.getObj() != null) {
            HashMap dateMap = (HashMap) notification.getObj();


            dateType = (String) dateMap.get("key");
            year = Integer.parseInt((String) dateMap.get("YEAR"));
            final String data = (String) dateMap.get("data_value");

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
             @Override
             public void run() {
                 sendSportDataRequest(dateType, data);
             }
            }, 500);
        }
    }

    /**
     * Moves forward one month or one week. In month mode a getNextMonth result of 1 is treated as
     * a wrap into January, so the year goes up. The month is then capped at today's within the
     * current year, which also hides next. Week mode takes the day after the week's last day and
     * the first day of that week. Previous ends up visible in both modes.
     */
    private void onNextDate(){

        if(dateType.equals("TAG_DATE_MONTH")){

            month = DateUtils.getNextMonth(month, year);
            if(month == 1) {
                year = year+1;
            }

            if (month >= DateUtils.getTimeField(System.currentTimeMillis(), Calendar.MONTH) && DateUtils.getTimeField(System.currentTimeMillis(), Calendar.YEAR) == year) {
                month = DateUtils.getTimeField(System.currentTimeMillis(), Calendar.MONTH);
                nextButton.setVisibility(View.GONE);
            } else  if(nextButton.getVisibility() == View.GONE){
                nextButton.setVisibility(View.VISIBLE);
            }

            if(preButton.getVisibility() == View.GONE)
                preButton.setVisibility(View.VISIBLE);

        } else if(dateType.equals("TAG_DATE_WEEK")){

            weekDate = DateUtils.getWeekFirstDay(DateUtils.getNextDay(DateUtils.getWeekLastDay(weekDate)));


            if(weekDate.equals(DateUtils.getCurrentWeek())) {
                nextButton.setVisibility(View.GONE);
            } else if(nextButton.getVisibility() == View.GONE){
                nextButton.setVisibility(View.VISIBLE);
            }

            if(preButton.getVisibility() == View.GONE)
            preButton.setVisibility(View.VISIBLE);
        }

        refreshDateLabel(dateType);
    }

    /**
     * Posts the chosen sport type with the current period: the month number in month mode,
     * otherwise weekDate, with the year as a String.
     */
    private void sendSportTypeRequest(String sportType) {
        HashMap map = new HashMap();
        map.put("key", dateType);
        map.put("data_value", "TAG_DATE_MONTH".equals(dateType) ? month + "" : weekDate);
        map.put("sport_type", sportType);
        map.put("YEAR", year+"");
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", this.mediatorName, 1048642, map));
    }

    /**
     * Moves back one month or one week. A month result of 12 is treated as a wrap out of January,
     * so the year goes down. Going back always leaves a later period, so next becomes visible.
     * Week mode takes the day before weekDate and the first day of that week.
     */
    private void onPreviousDate(){

        if(dateType.equals("TAG_DATE_MONTH")){

            month = DateUtils.getPreviousMonth(month, year);
            if(month == 12) {
                year = year-1;
            }
            if(month < 1)
                preButton.setVisibility(View.GONE);

            nextButton.setVisibility(View.VISIBLE);

        } else if(dateType.equals("TAG_DATE_WEEK")){

            weekDate = DateUtils.getWeekFirstDay(DateUtils.getPreviousDay(weekDate));
            nextButton.setVisibility(View.VISIBLE);
        }

        refreshDateLabel(dateType);
    }

    /**
     * Runs on resume because today's week or month may have moved while the screen was paused.
     * Next is hidden when the shown week or month is today's and shown otherwise; an unknown
     * dateType leaves it untouched.
     */
    private void updateNextButtonVisibility() {
        if ("TAG_DATE_WEEK".equals(dateType)) {
            DateUtils.getToday();
            DateUtils.getTimeField(System.currentTimeMillis(), Calendar.YEAR);

            if (weekDate.equals(DateUtils.getCurrentWeek())) {
                nextButton.setVisibility(View.GONE);
                return;
            }
        } else if ("TAG_DATE_MONTH".equals(dateType)) {
            int todayMonth = DateUtils.getTimeField(System.currentTimeMillis(), Calendar.MONTH);
            int todayYear = DateUtils.getTimeField(System.currentTimeMillis(), Calendar.YEAR);

            if (month >= todayMonth && todayYear == year) {
                nextButton.setVisibility(View.GONE);
                return;
            }
        } else {
            return;
        }

        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only when the launching intent carried a "datevalue" extra: it posts that value back
     * under TAG_BOTTOM_SPORT with an empty mediator name.
     */
    private void sendInitialSportRequest() {

        if (!CommonUtil.isNullOrEmpty(getIntent().getStringExtra("datevalue"))) {
            HashMap map = new HashMap();
            map.put("data_value", getIntent().getStringExtra("datevalue"));
            map.put("key", TAG_BOTTOM_SPORT);
            sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048641, map));
        }
    }

    /**
     * Posts the period, the year as a String and sportType on the public bus. The matching
     * RES_PROJECT_PUBLIC is what scheduleDataRequest turns into a data request.
     */
    public void commitDate(String key, String date) {
        HashMap map = new HashMap();
        map.put("key", key);
        map.put("data_value", date);
        map.put("YEAR", year+"");
        map.put("sport_type", sportType);
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", this.mediatorName, 1048637, map));
    }


    /**
     * On recreation the fragments are fetched back from the saved bundle so switchTopFragment
     * reuses them, and dateType and the first fragment follow the saved date type. A fresh start
     * uses week mode. The date fields are seeded before refreshDateLabel reads them, and that call
     * also starts the first data load. The steps tile starts highlighted, matching the default
     * sportType.
     */
    @Override
    public void initView(View rootView, Bundle savedInstanceState) {

        setGuideMode(R.drawable.guide_sp);

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState != null) {
            // "restore" の場合
            topDataKey = "TAG_DATE_MONTH".equals(savedInstanceState.getString("dateType")) ? TAG_TOP_MONTH_DATA : TAG_TOP_WEEK_DATA;
            // "restore" の場合の処理
            monthFragment = (HomeTopSportMonthFragment) fm.getFragment(savedInstanceState, TAG_TOP_MONTH_DATA);
            weekFragment = (HomeTopSportWeekFragment) fm.getFragment(savedInstanceState, TAG_TOP_WEEK_DATA);
            dateType = savedInstanceState.getString("dateType");
        } else {
        	dateType = "TAG_DATE_WEEK";
        }

        showGuideOverlay();
        bindClickListeners();

        switchTopFragment(topDataKey);
        refreshDateLabel(dateType);

        avgStepValue.setTextColor(getResources().getColor(R.color.deep_yellow));

        // The duration row is hidden when CommonUtil.isI3Model() is true.
        timeLayout.setVisibility(CommonUtil.isI3Model() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void registNotifications() {
        // Registers the proxy that serves CMD_GET_BOTTOM_SPORT_DATA; removeNotifications drops the
        // same name.
        registNotification("CMD_GET_BOTTOM_SPORT_DATA", new BottomSportDataProxy());

    }

    @Override
    public void removeNotifications() {

        removeNotification("CMD_GET_BOTTOM_SPORT_DATA");

    }

    @Override
    public String[] listNotificationInterests() {
        // Only these two reply names reach handNotification.
        return new String[]{"RES_GET_BOTTOM_SPORT_DATA", "RES_PROJECT_PUBLIC"};
    }

    /**
     * Saves only the fragments currently added, so getFragment in initView returns null for one
     * that was never shown. dateType and sportType are stored as well.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        FragmentManager fm = getSupportFragmentManager();
        // home_top_week
        if (weekFragment != null && weekFragment.isAdded()) {
            // The instance of TopWeekFragment found in this FragmentManager
            fm.putFragment(outState, TAG_TOP_WEEK_DATA, weekFragment);
        }
        if (monthFragment != null && monthFragment.isAdded()) {
            fm.putFragment(outState, TAG_TOP_MONTH_DATA, monthFragment);
        }
        outState.putString("dateType", dateType);
        outState.putString("sportType", sportType);

    }

    /**
     * A tile click sets sportType, recolors the tiles and posts the type, and both time views
     * select the same time tile. Back posts the initial date value and then finishes; the arrows
     * move the period.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_avgStep:
               sportType = "steps";
                highlightSportTabs(avgStepValue, avgStepLabel, avgStepLabel);
                sendSportTypeRequest(sportType);
                break;
            case R.id.total_distance:
               sportType = "distance";
                highlightSportTabs(distanceValue, distanceLabel, distanceLabel);
                sendSportTypeRequest(sportType);
                break;
            case R.id.total_Calorie:
               sportType = "cal";
                highlightSportTabs(calorieValue, calorieLabel, calorieLabel);
                sendSportTypeRequest(sportType);
                break;
            case R.id.tv_avgTime:
            case R.id.tv_avgTimeMin:
               sportType = "time";
                highlightSportTabs(avgTimeValue, avgTimeLabel, avgTimeMinValue);
                sendSportTypeRequest(sportType);
                break;
            case R.id.ivLeft:
                sendInitialSportRequest();
                finish();
                break;
            case R.id.nextButton:
                onNextDate();
                break;
            case R.id.preButton:
                onPreviousDate();
                break;


            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        sendInitialSportRequest();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateNextButtonVisibility();
    }

    /**
     * Builds one text with the digits at digitSize and the unit at unitSize, both passed through
     * CommonUtil.dpToSp. For example, digits "12" and unit "km" size characters 0–2 and 2–4. An
     * empty unit gives an empty second span.
     */
    public  Spannable getSpannableOfView(String digitText, String unitText, float digitSize, float unitSize){

        Spannable span = new SpannableString( digitText + unitText);

        span.setSpan(new AbsoluteSizeSpan(CommonUtil.dpToSp(this, digitSize)), 0, digitText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(CommonUtil.dpToSp(this, unitSize)), digitText.length(), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;

    }

}
