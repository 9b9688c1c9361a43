/*
 * Shows one day's steps, distance, calories and activity time against the step target.
 * reloadSportData reads the day's TbV3SportTotalModel from SportTotalManager on a new thread and
 * posts the result back to the main thread. There showTotal fills the views, showing zeros when
 * there is no total. tempDate is the shared state: restored from saved state or arguments,
 * replaced by the home day notification, captured per load and saved in onSaveInstanceState. It
 * registers no command of its own and listens only to RES_PROJECT_PUBLIC.
 */
package com.lanvolia.heart.fragment.main.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.IWOWNBaseFragment;
import com.lanvolia.heart.dao.SportTotalManager;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3SportTotalModel;
import com.lanvolia.heart.ui.RoundProgressBar;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PreferenceUtil;

import java.util.Map;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 主界面--》底部（当天运动）：步数与目标进度、距离、卡路里、运动时间。
 * The day follows HomeFragment's 1048637; the totals are read again when the band saves that day.
 */
@ELayout(Layout = R.layout.fragment_home_bottom_sport)
public class HomeBottomSportFragment extends IWOWNBaseFragment {

    @EWidget(id = R.id.roundProgressBar)
    RoundProgressBar progressBar;
    @EWidget(id = R.id.tvSteps)
    TextView stepsText;
    @EWidget(id = R.id.tvStepTarget)
    TextView targetText;
    @EWidget(id = R.id.tvDistance)
    TextView distanceText;
    @EWidget(id = R.id.tvCalorie)
    TextView calorieText;
    @EWidget(id = R.id.tvSportTime)
    TextView timeText;

    private String tempDate = "";
    private String dataTag = "TAG_BOTTOM_SPORT";

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state != null) {
            tempDate = CommonUtil.orDefault(state.getString("tempDate"), "");
            dataTag = CommonUtil.orDefault(state.getString("key"), dataTag);
        }
        reloadSportData();
    }

    /**
     * Reads the day total (sport type 1) off the main thread; a reply for a day no longer shown is
     * dropped.
     */
    public void reloadSportData() {
        // The requested day is captured so the result can be checked against tempDate when it is
        // delivered.
        final String date = tempDate;
        // Each call starts its own thread, so overlapping loads may finish in any order. The check
        // before showing the result discards stale ones.
        new Thread(new Runnable() {
            @Override
            public void run() {
                TbV3SportTotalModel total = null;
                try {
                    Session session = MelsaviaMyApplication.sharedInstance().getSession();
                    // The tempDate text is parsed into the yyyyMMdd number the store expects.
                    total = SportTotalManager.getInstance().findTotalByDate(CommonUtil.parseLongOr(date, 0),
                            String.valueOf(session.getUid()), session.getBluetoothDeviceId());
                } catch (Exception e) {
                    // A failed read leaves total null, and the views then show zeros.
                    e.printStackTrace();
                }
                final TbV3SportTotalModel result = total;
                // Views may only be touched on the main thread, hence the post.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the result if the fragment is detached, its views are not bound,
                        // or the day changed meanwhile.
                        if (isAdded() && stepsText != null && date.equals(tempDate)) {
                            showTotal(result);
                        }
                    }
                });
            }
        }).start();
    }

    private void showTotal(TbV3SportTotalModel total) {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        // The casts truncate toward zero.
        int steps = total == null ? 0 : (int) total.getSportSteps();
        double meters = total == null ? 0 : total.getSportDistances();
        int calories = total == null ? 0 : (int) total.getSportCalories();
        int minutes = total == null ? 0 : total.getActivity_time();
        int target = session.getTargetSteps();
        stepsText.setText(String.valueOf(steps));
        targetText.setText(getString(R.string.steps_goal_value, String.valueOf(target)));
        // Integer math: 4500 steps of a 10000 target give 45. The bar is capped at 100, and a
        // target of 0 shows 0 instead of dividing by zero.
        progressBar.setProgress(target > 0 ? Math.min(100, steps * 100 / target) : 0);
        // Meters become kilometers at one decimal, e.g. 3456 gives 3.5.
        String km = String.valueOf(CommonUtil.roundToOneDecimal(meters / 1000d, 0d));
        // The target_yingzhi flag, stored per band, selects the miles conversion.
        if (PreferenceUtil.getBoolean(MelsaviaMyApplication.sharedInstance(), session.getBluetoothDeviceId(), "target_yingzhi")) {
            distanceText.setText(CommonUtil.kmToMiles(km) + getString(R.string.unit_distance_km));
        } else {
            distanceText.setText(getString(R.string.distance, km));
        }
        calorieText.setText(getString(R.string.calerie, String.valueOf(calories)));
        // 95 minutes show as 1 hour and 35 minutes.
        timeText.setText(getString(R.string.hour_value, String.valueOf(minutes / 60))
                + getString(R.string.minute_value, String.valueOf(minutes % 60)));
    }

    @Override
    public void handNotification(INotification notification) {
        if (!"RES_PROJECT_PUBLIC".equals(notification.getName())) {
            return;
        }
        switch (notification.getType()) {
            case 1048637:
                // HomeFragment's day change carries no "key"; the detail screens' period changes do.
                if (notification.getObj() instanceof Map && !((Map) notification.getObj()).containsKey("key")) {
                    Object date = ((Map) notification.getObj()).get("data_value");
                    if (date != null) {
                        tempDate = date.toString();
                        reloadSportData();
                    }
                }
                break;
            // Both types reload the current day without changing it.
            case 1048598:
            case 1048625:
                reloadSportData();
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored before super so the same keys are read back in initView.
        outState.putString("tempDate", tempDate);
        outState.putString("key", dataTag);
        super.onSaveInstanceState(outState);
    }
}
