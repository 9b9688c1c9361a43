/*
 * Shows one day's sleep summary on the home screen and reloads it when the day changes.
 * reloadSleepData sends CMD_GET_SLEEP_STATUS with a fresh map. SleepStatusCmd is registered in
 * registNotifications and answers with RES_GET_SLEEP_STATUS. handNotification renders the answer
 * only when it carries the map sent last, so replies to older requests are ignored. tempDate is
 * the shared state: it is read from saved state or arguments, replaced by the home day
 * notification, and saved again in onSaveInstanceState.
 */
package com.lanvolia.heart.fragment.main.home;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.IWOWNBaseFragment;
import com.lanvolia.heart.command.SleepStatusCmd;
import com.lanvolia.heart.ui.SleepRoundView;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.TimeUtil;

import java.util.HashMap;
import java.util.Map;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 主界面--》底部（当天睡眠）：总时长、入睡/醒来时间、深睡、浅睡、清醒和评分（SleepStatusCmd）。
 */
@ELayout(Layout = R.layout.fragment_home_bottom_sleep)
public class DailySleepStatusFragment extends IWOWNBaseFragment {

    @EWidget(id = R.id.sleepRound)
    SleepRoundView sleepRound;
    @EWidget(id = R.id.tvSleepTotal)
    TextView totalText;
    @EWidget(id = R.id.tvSleepTime)
    TextView rangeText;
    @EWidget(id = R.id.tvSleepDeep)
    TextView deepText;
    @EWidget(id = R.id.tvSleepLight)
    TextView lightText;
    @EWidget(id = R.id.tvSleepWake)
    TextView wakeText;
    @EWidget(id = R.id.tvSleepPoint)
    TextView pointText;

    /**
     * An empty string until a day arrives; it is sent as data_value unchanged.
     */
    private String tempDate = "";
    /**
     * Only carried through saved state and arguments; the request always uses TAG_DATE_DAY.
     */
    private String dataTag = "TAG_BOTTOM_SLEEP";
    /** The map last sent; SleepStatusCmd answers with that same map. */
    private HashMap<String, Object> request;

    /** "7h30min" for 450 minutes. */
    static String formatMinutes(Context context, int minutes) {
        return context.getString(R.string.hour_value, String.valueOf(minutes / 60))
                + context.getString(R.string.minute_value, String.valueOf(minutes % 60));
    }

    /** A minute of the day as a clock time in the device's 12/24-hour setting. */
    static String formatClock(int minuteOfDay) {
        // The 12/24-hour flag is stored per band under target_hour.
        boolean is24Hour = PreferenceUtil.getBoolean(MelsaviaMyApplication.sharedInstance(),
                CommonUtil.orDefault(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), ""), "target_hour");
        // % 1440 wraps times past midnight, so 1500 shows as minute 60.
        return TimeUtil.formatClockTime(minuteOfDay % 1440, is24Hour);
    }

    static int intValue(Map map, String key) {
        Object value = map.get(key);
        // A missing value gives 0; any other value is parsed from its text.
        return value == null ? 0 : CommonUtil.parseIntOr(value.toString(), 0);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // Saved state wins over arguments, so a recreated fragment keeps the day it last showed.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state != null) {
            tempDate = CommonUtil.orDefault(state.getString("tempDate"), "");
            dataTag = CommonUtil.orDefault(state.getString("key"), dataTag);
        }
        reloadSleepData();
    }

    public void reloadSleepData() {
        // A new map on every call makes the identity check in handNotification match only the
        // latest request.
        request = new HashMap<>();
        request.put("key", "TAG_DATE_DAY");
        request.put("data_value", tempDate);
        sendNotification(new Notification("CMD_GET_SLEEP_STATUS", mediatorName, request));
    }

    private void showSleep(Map result) {
        int total = intValue(result, "DEEPLIGHT");
        int start = intValue(result, "START_TIME");
        int end = intValue(result, "END_TIME");
        totalText.setText(formatMinutes(getActivity(), total));
        // The range is blank when nothing was slept.
        rangeText.setText(total == 0 ? "" : getString(R.string.sleep_range_value, formatClock(start), formatClock(end)));
        deepText.setText(getString(R.string.sleep_deep_value, formatMinutes(getActivity(), intValue(result, "DURING_DEEP_SLEEP_TIME"))));
        lightText.setText(getString(R.string.sleep_light_value, formatMinutes(getActivity(), intValue(result, "DURING_LIGHT_SLEEP_TIME"))));
        wakeText.setText(getString(R.string.sleep_wake_value, formatMinutes(getActivity(), intValue(result, "WAKE"))));
        pointText.setText(getString(R.string.sleep_point_value, String.valueOf(intValue(result, "POINT"))));
        // The ring is a 12-hour dial (0..720): the arc runs from falling asleep for the time slept.
        int from = start % 720;
        // Adding 1440 before % handles sleep across midnight: start 1380 and end 420 give 480
        // minutes.
        int during = (end - start + 1440) % 1440;
        // Start 1380 maps to dial position 660, so the arc runs 660 to 1140. The length is capped
        // at 720, one full turn, and zero sleep draws an empty arc.
        sleepRound.setCurrentArc(from, total == 0 ? from : from + Math.min(during, 720));
    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_GET_SLEEP_STATUS".equals(notification.getName())) {
            // This compares references, not contents: the answer must be the very map in request.
            if (notification.getObj() == request && request != null) {
                showSleep(request);
            }
        } else if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            if (notification.getType() == 1048637) {
                // HomeFragment's day change carries no "key"; the detail screens' period changes do.
                if (notification.getObj() instanceof Map && !((Map) notification.getObj()).containsKey("key")) {
                    // The value becomes tempDate as text.
                    Object date = ((Map) notification.getObj()).get("data_value");
                    if (date != null) {
                        tempDate = date.toString();
                        reloadSleepData();
                    }
                }
            } else if (notification.getType() == 1048625) {
                // Reloads the current day without changing it.
                reloadSleepData();
            }
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_GET_SLEEP_STATUS", "RES_PROJECT_PUBLIC"};
    }

    @Override
    public void registNotifications() {
        // The registration is paired with removeNotifications, under the same name.
        registNotification("CMD_GET_SLEEP_STATUS", new SleepStatusCmd());
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_GET_SLEEP_STATUS");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("tempDate", tempDate);
        outState.putString("key", dataTag);
        super.onSaveInstanceState(outState);
    }
}
