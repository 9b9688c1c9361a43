/*
 * Edits the sedentary reminder for the paired device: an on/off switch, a start and end hour, and
 * the repeat days. initView reads the stored per-device JSON into week, startHour and endHour, and
 * showValues renders them. The hour pickers and the day list returned from DataPickerAct change
 * these fields, each followed by showValues. save writes the values back, sends them to the band
 * and closes the screen; nothing is stored or sent before that.
 */
package com.lanvolia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.model.AlarmModel;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.TimeUtil;
import com.zenkun.datetimepicker.time.RadialPickerLayout;
import com.zenkun.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONObject;

/**
 * 久坐提醒：开关、开始/结束小时和重复星期。保存在 "param_jiuzuo_json"（按设备 id 存 JSON 文本，
 * alerm_week_day 第 7 位为开关），并以 1048582 发给手环。
 */
@ELayout(Layout = R.layout.activity_sedentary)
public class SedentaryAct extends IWOWNBaseAct implements View.OnClickListener {

    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.title)
    private TextView titleText;
    @EWidget(id = R.id.tvRight)
    private TextView saveButton;
    @EWidget(id = R.id.cbSedentary)
    private CheckBox switchBox;
    @EWidget(id = R.id.startLayout)
    private RelativeLayout startLayout;
    @EWidget(id = R.id.endLayout)
    private RelativeLayout endLayout;
    @EWidget(id = R.id.repeatLayout)
    private RelativeLayout repeatLayout;
    @EWidget(id = R.id.tvStartHour)
    private TextView startText;
    @EWidget(id = R.id.tvEndHour)
    private TextView endText;
    @EWidget(id = R.id.tvRepeat)
    private TextView repeatText;

    /** Repeat days: bit 0 Sunday ... bit 6 Monday. */
    private int week = 0x7f;
    /**
     * The defaults of 8 and 23 are kept when there is no stored entry or the entry lacks a key.
     */
    private int startHour = 8;
    private int endHour = 23;
    /**
     * Read from the per-device "target_hour" preference; it sets both the displayed time format
     * and the picker's mode.
     */
    private boolean is24Hour;

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        // orDefault keeps the id non-null for the preference and JSON lookups below.
        String deviceId = CommonUtil.orDefault(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), "");
        is24Hour = PreferenceUtil.getBoolean(MelsaviaMyApplication.sharedInstance(), deviceId, "target_hour");
        boolean on = false;
        // Any parse failure leaves the defaults in place with the switch off.
        try {
            String json = PrefsUtil.getString2(this, "param_jiuzuo_json", "");
            // The stored root maps each device id to the alarm as JSON text, so that entry is
            // parsed a second time below.
            String deviceJson = CommonUtil.isNullOrEmpty(json) ? "" : new JSONObject(json).optString(deviceId);
            if (!CommonUtil.isNullOrEmpty(deviceJson)) {
                JSONObject alarm = new JSONObject(deviceJson);
                int weekValue = alarm.optInt("alerm_week_day");
                on = CommonUtil.isBitSet(7, weekValue);
                // Masking with 0x7f keeps only the seven day bits: a stored 0x83 gives week 0x03,
                // with the switch read from bit 7.
                week = weekValue & 0x7f;
                startHour = alarm.optInt("START_HOUR", startHour);
                endHour = alarm.optInt("END_HOUR", endHour);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleText.setText(R.string.label_sedentary);
        switchBox.setChecked(on);
        saveButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        startLayout.setOnClickListener(this);
        endLayout.setOnClickListener(this);
        repeatLayout.setOnClickListener(this);
        showValues();
    }

    private void showValues() {
        // formatClockTime takes minutes, so hour 23 is passed as 1380.
        startText.setText(TimeUtil.formatClockTime(startHour * 60, is24Hour));
        endText.setText(TimeUtil.formatClockTime(endHour * 60, is24Hour));
        String[] days = getResources().getStringArray(R.array.dayArrays);
        StringBuilder text = new StringBuilder();
        // days[i] matches bit 6 - i, the same mapping the day list and handNotification use. With
        // no day set, the text stays empty.
        for (int i = 0; i < days.length; i++) {
            if (CommonUtil.isBitSet(6 - i, week)) {
                text.append(text.length() > 0 ? "," : "").append(days[i]);
            }
        }
        repeatText.setText(text.toString());
    }

    /** Only the hour is used; the band's reminder runs on whole hours. */
    private void pickHour(final boolean start) {
        TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                if (start) {
                    startHour = hourOfDay;
                } else {
                    endHour = hourOfDay;
                }
                showValues();
            }
        }, start ? startHour : endHour, 0, is24Hour).show(getSupportFragmentManager(), "pickerDialog");
    }

    private void save() {
        // A reminder with no repeat day is refused before anything is stored.
        if (week == 0) {
            showToast(R.string.please_setting_repeat_date);
            return;
        }
        String deviceId = MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId();
        // Without a paired device, nothing is stored or sent and the screen stays open without a
        // message.
        if (CommonUtil.isNullOrEmpty(deviceId)) {
            return;
        }
        // The switch travels in bit 7 beside the day bits, so one int carries both.
        int weekValue = switchBox.isChecked() ? CommonUtil.setBit(7, week) : week;
        try {
            JSONObject alarm = new JSONObject();
            alarm.put("alerm_week_day", weekValue);
            alarm.put("START_HOUR", startHour);
            alarm.put("END_HOUR", endHour);
            String json = PrefsUtil.getString2(this, "param_jiuzuo_json", "");
            // Reading the root first and putting only this device's entry keeps other devices'
            // entries.
            JSONObject root = CommonUtil.isNullOrEmpty(json) ? new JSONObject() : new JSONObject(json);
            root.put(deviceId, alarm.toString());
            PrefsUtil.putString2(this, "param_jiuzuo_json", root.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // When storing fails, the band is not sent the values either.
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("alerm_week_day", weekValue);
        map.put("START_HOUR", startHour);
        map.put("END_HOUR", endHour);
        // The band gets the same three values that were stored.
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048582, map));
        showToast(R.string.datapicker_act_setting_success);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                finish();
                break;
            case R.id.tvRight:
                save();
                break;
            case R.id.startLayout:
                pickHour(true);
                break;
            case R.id.endLayout:
                pickHour(false);
                break;
            case R.id.repeatLayout:
                String[] days = getResources().getStringArray(R.array.dayArrays);
                // Builds the full day list, with each day's current checked state, for
                // DataPickerAct.
                ArrayList<AlarmModel> list = new ArrayList<>();
                for (int i = 0; i < days.length; i++) {
                    AlarmModel day = new AlarmModel();
                    day.setDay(days[i]);
                    day.setIsCheck(CommonUtil.isBitSet(6 - i, week));
                    list.add(day);
                }
                Intent intent = new Intent(this, DataPickerAct.class);
                intent.putExtra("key", DataPickerAct.DataType.WEEK_DAY);
                intent.putExtra("dataList", list);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void handNotification(INotification notification) {
        // DataPickerAct returns the whole day list (checked and unchecked) with 1048609.
        if ("RES_PROJECT_PUBLIC".equals(notification.getName()) && notification.getType() == 1048609
                && notification.getObj() instanceof ArrayList) {
            ArrayList<AlarmModel> days = (ArrayList<AlarmModel>) notification.getObj();
            // week is rebuilt from scratch, so unchecked days are cleared; only the first seven
            // entries count.
            week = 0;
            for (int i = 0; i < days.size() && i < 7; i++) {
                if (days.get(i).isCheck()) {
                    week = CommonUtil.setBit(6 - i, week);
                }
            }
            showValues();
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }
}
