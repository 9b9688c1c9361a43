package com.lanvolia.heart.activity.common;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.fragment.main.home.HomeTopSleepMonthFragment;
import com.lanvolia.heart.fragment.main.home.WeeklySleepStatusFragment;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;

import java.util.Calendar;
import java.util.HashMap;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * Screen with a previous/next date stepper over either a week view or a month view; the mode comes
 * from a notification.
 */
@ELayout(Layout = R.layout.activity_detailsleep)
public class SleepStatusAct extends IWOWNBaseAct implements View.OnClickListener {

    public static String TAG_TOP_MONTH_DATA = "TAG_TOP_MONTH_DATA";
    public static String TAG_TOP_WEEK_DATA = "TAG_TOP_WEEK_DATA";

    @EWidget(id = R.id.title)
    private TextView titleText;
    @EWidget(id = R.id.nextButton)
    private ImageView nextButton;
    @EWidget(id = R.id.preButton)
    private ImageView preButton;
    @EWidget(id = R.id.ivLeft)
    private ImageView leftButton;

    private WeeklySleepStatusFragment weeklyFragment;

    private HomeTopSleepMonthFragment monthFragment;

    /**
     * Not read anywhere in this class.
     */
    private int dateOffset = 0;

    private String currentWeekValue = "";

    private int tempMonth = 0;

    public int tempYear = 0;

    /**
     * Only "TAG_DATE_WEEK" and "TAG_DATE_MONTH" drive the stepper; any other value leaves the
     * buttons with no effect.
     */
    private String dateType = "TAG_DATE_WEEK";


    private String dateValue = "";

    private String defaultTag = TAG_TOP_WEEK_DATA;

    int pendingFlag = 0;

    /**
     * dateType and dateValue are saved here and read back in initView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("8888", "onSaveInstanceState: ");
        super.onSaveInstanceState(outState);
        outState.putString("dateType", dateType);
        outState.putString("dateValue", dateValue);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        Log.d("8888", "initView: ");
        // Runs before the saved state is read, so the week, month and year always restart at the
        // current date even after recreation.
        showGuideOverlay();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            dateType = "TAG_DATE_WEEK";
            dateValue = String.valueOf(currentWeekValue);
        } else {
            monthFragment = (HomeTopSleepMonthFragment) fragmentManager.findFragmentByTag(
                    TAG_TOP_MONTH_DATA);
            weeklyFragment = (WeeklySleepStatusFragment) fragmentManager.findFragmentByTag(
                    TAG_TOP_WEEK_DATA);

            dateType = savedInstanceState.getString("dateType");
            dateValue = savedInstanceState.getString("dateValue");
        }
    }

    @Override
    public String[] listNotificationInterests() {
        Log.d("8888", "listNotificationInterests: ");
        return new String[]{
                "RES_PROJECT_PUBLIC"
        };
    }

    @Override
    public void handNotification(INotification notification) {
        Log.d("8888", "handNotification: ");
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            // Other notification types on this channel are ignored.
            if (notification.getType() == 1048634) {
                handleWeekOrMonth(notification);
            }
        }
    }

    private void showGuideOverlay() {
        // Field 2 is Calendar.MONTH and field 1 is Calendar.YEAR.
        tempMonth = DateUtils.getCalendarField(System.currentTimeMillis(), 2);
        currentWeekValue = DateUtils.getCurrentWeekStart();
        tempYear = DateUtils.getCalendarField(System.currentTimeMillis(), 1);

        preButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // Starts disabled because the view opens on the current period, and there is nothing later
        // to move to.
        nextButton.setEnabled(false);
        leftButton.setOnClickListener(this);

    }

    /**
     * Each fragment is created and given its arguments only once, so later switches reuse the
     * first arguments. The bundle is wasted when the fragment already exists.
     */
    private void commitFragment(String pagerTag) {
        Log.d("8888", "commitFragment: ");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putSerializable("dateType", dateType);
        bundle.putString("tempWeek", String.valueOf(currentWeekValue));
        bundle.putString("tempMonth", String.valueOf(tempMonth));
        if (TAG_TOP_WEEK_DATA.equals(pagerTag)) {
            if (weeklyFragment == null) {
                weeklyFragment = new WeeklySleepStatusFragment();
                bundle.putString("key", TAG_TOP_WEEK_DATA);
                weeklyFragment.setArguments(bundle);
                transaction.add(R.id.topMiddleView, weeklyFragment, TAG_TOP_WEEK_DATA);
            }
            transaction.show(weeklyFragment);
            // Hidden only if it was added; the other fragment may never have been created.
            if (monthFragment != null && monthFragment.isAdded()) {
                transaction.hide(monthFragment);
            }
        } else {
            if (monthFragment == null) {
                monthFragment = new HomeTopSleepMonthFragment();
                bundle.putString("key", TAG_TOP_MONTH_DATA);
                monthFragment.setArguments(bundle);
                transaction.add(R.id.topMiddleView, monthFragment, TAG_TOP_MONTH_DATA);
            }
            transaction.show(monthFragment);
            if (weeklyFragment != null && weeklyFragment.isAdded()) {
                transaction.hide(weeklyFragment);
            }
        }
        transaction.commit();
    }

    private void handleWeekOrMonth(INotification notification) {
        Log.d("8888", "handleWeekOrMonth: ");
        if (notification != null) {
            // getObj() must be non-null. Any value other than "TAG_DATE_WEEK" selects the month
            // fragment.
            dateType = notification.getObj().toString();
            if (dateType.equals("TAG_DATE_WEEK")) {
                commitFragment(TAG_TOP_WEEK_DATA);
                currentWeekValue = DateUtils.getCurrentWeekStart();

            } else {
                commitFragment(TAG_TOP_MONTH_DATA);
                tempMonth = DateUtils.getCalendarField(System.currentTimeMillis(), 2);

            }
            tempYear = DateUtils.getCalendarField(System.currentTimeMillis(), 1);
            refreshDateLabel(dateType);
        }
    }

    private void moveToPrevious() {
        if (dateType.equals("TAG_DATE_MONTH")) {
            tempMonth = DateUtils.getPreviousMonth(tempMonth, tempYear);
            // Stepping back from month 1 gives 12, so the year is decremented.
            if (tempMonth == 12) {
                tempYear = tempYear - 1;
            }
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setEnabled(true);

        } else if (dateType.equals("TAG_DATE_WEEK")) {
            // The day before the current week start lies in the previous week, so this moves back
            // exactly one week.
            currentWeekValue = DateUtils.getWeekStart(DateUtils.getPreviousDay(currentWeekValue));
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setEnabled(true);

        }
        refreshDateLabel(dateType);
    }


    private void refreshDateLabel(String type) {
        if (type.equals("TAG_DATE_WEEK")) {
            // Hides next once the shown week is the current week. The button stays enabled but
            // cannot be tapped.
            if (currentWeekValue.equals(DateUtils.getCurrentWeekStart())) {
                nextButton.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }
            titleText.setText(
                    DateUtils.formatShortDate(DateUtils.getWeekStart(currentWeekValue)) + " - " + DateUtils.formatShortDate(
                            DateUtils.getWeekEnd(currentWeekValue)));
            dateValue = String.valueOf(currentWeekValue);
        } else if (type.equals("TAG_DATE_MONTH")) {
            int currentMonth = DateUtils.getCalendarField(System.currentTimeMillis(), Calendar.MONTH);
            // Zero means the month was never set, so the current month is used.
            if (tempMonth == 0) {
                tempMonth = currentMonth;
            }
            titleText.setText(
                    (tempMonth > 9 ? tempMonth : "0" + tempMonth) + "." + tempYear);
            dateValue = String.valueOf(tempMonth);
        } else {
            // Unknown types return early and send no commitDate.
            return;
        }
        commitDate(type, dateValue);
    }

    private void moveToNext() {
        if (dateType.equals("TAG_DATE_MONTH")) {
            tempMonth = DateUtils.getNextMonth(tempMonth, tempYear);
            // Wrapping from 12 to 1 means the year is incremented.
            if (tempMonth == 1) {
                tempYear++;
            }
            // Stops at the current month and year, so the user cannot step into the future.
            if (tempMonth == Calendar.getInstance().get(Calendar.MONTH) + 1
                    && tempYear == Calendar.getInstance().get(Calendar.YEAR)) {
                nextButton.setEnabled(false);
                nextButton.setVisibility(View.GONE);
            }
        } else if (dateType.equals("TAG_DATE_WEEK")) {
            // The day after the week end starts the next week, so this advances exactly one week.
            currentWeekValue = DateUtils.getWeekStart(DateUtils.getNextDay(DateUtils.getWeekEnd(currentWeekValue)));

        }
        refreshDateLabel(dateType);
    }



    private void sendDateValue() {
        HashMap<String, String> bundle = new HashMap<>();
        // The "datevalue" extra is forwarded only when it is non-empty. Otherwise nothing is sent
        // on leaving.
        String datevalue = getIntent().getStringExtra("datevalue");
        if (!CommonUtil.isNullOrEmpty(datevalue)) {
            bundle.put("data_value", datevalue);
            Facede.getInstance().sendNotification(
                    new Notification("CMD_PROJECT_PUBLIC", "",
                            1048637, bundle));
        }
    }

    @Override
    public void onBackPressed() {
        sendDateValue();
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        super.onDestroy();

    }


    /**
     * Sent on every label refresh, carrying the mode under "key" and the shown value under
     * "data_value".
     */
    public void commitDate(String dateType, String dateValue) {
        Log.d("8888", "commitDate: ");
        HashMap<String, String> map = new HashMap<>();
        map.put("key", dateType);
        map.put("data_value", dateValue);
        this.sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                mediatorName, 1048648,
                map));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nextButton:
                moveToNext();
                break;
            case R.id.preButton:
                moveToPrevious();
                break;
            case R.id.ivLeft:
                sendDateValue();
                finish();
                break;
        }
    }
}
