/*
 * Draws one day's per-minute heart rate curve with its average, maximum and minimum. requestData
 * sends CMD_GET_BOTTOM_HEART, which HeartDataCmd handles. The RES_GET_BOTTOM_HEART answer is
 * accepted only when it is addressed to this fragment's mediatorName. toMinuteList turns it into
 * 1440 slots and stats summarizes them. tempDate selects the day: it is restored from state or
 * arguments, follows the home day notification and is saved in onSaveInstanceState. An unreadable
 * answer leaves the chart as it was.
 */
package com.lanvolia.heart.fragment.main.home;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.IWOWNBaseFragment;
import com.lanvolia.heart.command.HeartDataCmd;
import com.lanvolia.heart.ui.HeartChart;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.HeartType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;

/**
 * 主界面--》底部（当天心率）：按分钟的心率曲线和平均、最高、最低值（HeartDataCmd，TAG_DATE_DAY）。
 */
@ELayout(Layout = R.layout.fragment_home_bottom_heart)
public class HomeBottomHeartFragment extends IWOWNBaseFragment {

    @EWidget(id = R.id.heartChart)
    HeartChart heartChart;
    @EWidget(id = R.id.tvHeartAvg)
    TextView avgText;
    @EWidget(id = R.id.tvHeartMax)
    TextView maxText;
    @EWidget(id = R.id.tvHeartMin)
    TextView minText;

    private String tempDate = "";
    private String dataTag = "TAG_BOTTOM_HEART";

    /**
     * The day answer of HeartDataCmd ([x, y] with x as "H:M" keys) as 1440 per-minute values, 0
     * where nothing was measured; null if it can't be read.
     */
    public static List<Integer> toMinuteList(Object result) {
        if (!(result instanceof Map)) {
            return null;
        }
        // The answer is keyed by the heart type's text, the same type that requestData sends.
        Object data = ((Map) result).get(HeartType.HEART_HAVE_OXYGEN.toString());
        if (data == null) {
            return null;
        }
        // nCopies returns a fixed list, so it is copied into an ArrayList that set() can change.
        List<Integer> minutes = new ArrayList<>(Collections.nCopies(1440, 0));
        try {
            JSONArray xy = new JSONArray(data.toString());
            // Both elements are themselves JSON array text and are parsed again.
            JSONArray x = new JSONArray(xy.getString(0));
            JSONArray y = new JSONArray(xy.getString(1));
            // Pairs stop at the shorter of x and y.
            for (int i = 0; i < x.length() && i < y.length(); i++) {
                String[] hm = x.getString(i).split(":");
                // "13:25" gives 13 * 60 + 25 = 805, and "13" alone gives 780.
                int index = CommonUtil.parseIntOr(hm[0], 0) * 60 + (hm.length > 1 ? CommonUtil.parseIntOr(hm[1], 0) : 0);
                // Keys outside the day, such as "24:0" at 1440, are dropped.
                if (index >= 0 && index < 1440) {
                    minutes.set(index, y.optInt(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse error discards the whole answer instead of showing part of it.
            return null;
        }
        return minutes;
    }

    /** {average, max, min} of the measured (non-zero) values; all 0 when there are none. */
    public static int[] stats(List<Integer> values) {
        int sum = 0, count = 0, max = 0, min = 0;
        for (int v : values) {
            if (v > 0) {
                sum += v;
                count++;
                max = Math.max(max, v);
                // min == 0 means unset, so the first measured value seeds it.
                min = min == 0 ? v : Math.min(min, v);
            }
        }
        // Integer division truncates: readings 60 and 61 average to 60.
        return new int[]{count == 0 ? 0 : sum / count, max, min};
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state != null) {
            tempDate = CommonUtil.orDefault(state.getString("tempDate"), "");
            dataTag = CommonUtil.orDefault(state.getString("key"), dataTag);
        }
        requestData();
    }

    private void requestData() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("key", "TAG_DATE_DAY");
        map.put("data_value", tempDate);
        map.put("mHeartType", HeartType.HEART_HAVE_OXYGEN);
        sendNotification(new Notification("CMD_GET_BOTTOM_HEART", mediatorName, map));
    }

    private void showHeart(List<Integer> minutes) {
        heartChart.setData(minutes);
        int[] s = stats(minutes);
        avgText.setText(getString(R.string.average_heart_rate, String.valueOf(s[0])));
        maxText.setText(getString(R.string.heart_max_value, String.valueOf(s[1])));
        minText.setText(getString(R.string.heart_min_value, String.valueOf(s[2])));
    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_GET_BOTTOM_HEART".equals(notification.getName())) {
            // Answers addressed to other mediators are ignored.
            List<Integer> minutes = mediatorName.equals(notification.getMediatorName())
                    ? toMinuteList(notification.getObj()) : null;
            if (minutes != null) {
                showHeart(minutes);
            }
        } else if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            if (notification.getType() == 1048637) {
                // HomeFragment's day change carries no "key"; the detail screens' period changes do.
                if (notification.getObj() instanceof Map && !((Map) notification.getObj()).containsKey("key")) {
                    Object date = ((Map) notification.getObj()).get("data_value");
                    if (date != null) {
                        tempDate = date.toString();
                        requestData();
                    }
                }
            } else if (notification.getType() == 1048636 && tempDate.equals(String.valueOf(notification.getObj()))) {
                requestData();
            }
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_GET_BOTTOM_HEART", "RES_PROJECT_PUBLIC"};
    }

    @Override
    public void registNotifications() {
        // Paired with removeNotifications, under the same name.
        registNotification("CMD_GET_BOTTOM_HEART", new HeartDataCmd());
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_GET_BOTTOM_HEART");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("tempDate", tempDate);
        outState.putString("key", dataTag);
        super.onSaveInstanceState(outState);
    }
}
