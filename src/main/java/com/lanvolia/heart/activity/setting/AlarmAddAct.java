/*
 * Edits one alarm for the connected band. The intent extras decide whether it starts blank at the
 * current time or from an existing AlarmModel. The screen state is just hour, minute and the
 * repeat bits in week. The time dialog and the day picker, whose answer comes back as a
 * notification, update that state and redraw the two text rows. Save and delete each read the
 * stored JSON, change one entry by its id, write it back, notify the band and close the screen.
 */
package com.lanvolia.heart.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.DataPickerAct;
import com.lanvolia.heart.activity.common.IWOWNBaseAct;
import com.lanvolia.heart.model.AlarmModel;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.TimeUtil;
import com.zenkun.datetimepicker.time.RadialPickerLayout;
import com.zenkun.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 添加或修改（并可删除）一个闹钟。闹钟存在 "param_json"（按设备 id 存 JSON 数组文本），
 * 每次保存或删除后发送 1048583：手环据此设置闹钟，AlarmSettingAct 据此刷新列表。
 */
@ELayout(Layout = R.layout.activity_alarm_add)
public class AlarmAddAct extends IWOWNBaseAct implements View.OnClickListener {

    /**
     * Passed under the intent key "key"; without it the screen assumes ALARM_SAVE and ignores any
     * data_value extra.
     */
    public static enum AlarmType {
        ALARM_SAVE,  //新建
        ALARM_DELETE //修改或删除已有闹钟
    }

    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.title)
    private TextView titleText;
    @EWidget(id = R.id.tvRight)
    private TextView saveButton;
    @EWidget(id = R.id.timeLayout)
    private RelativeLayout timeLayout;
    @EWidget(id = R.id.repeatLayout)
    private RelativeLayout repeatLayout;
    @EWidget(id = R.id.tvAlarmTime)
    private TextView timeText;
    @EWidget(id = R.id.tvRepeat)
    private TextView repeatText;
    @EWidget(id = R.id.btnDelete)
    private Button deleteButton;

    private AlarmType alarmType = AlarmType.ALARM_SAVE;
    /**
     * Non-null only when editing; it decides the title, whether Delete shows, and whether save
     * keeps an existing id and on/off state.
     */
    private AlarmModel editModel;
    private int hour;
    private int minute;
    /** Repeat days only: bit 0 Sunday ... bit 6 Monday; bit 7 (on/off) is added on save. */
    private int week;
    /**
     * Read once per screen from the band's "target_hour" flag; it drives both the time text format
     * and the picker's mode.
     */
    private boolean is24Hour;

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        if (getIntent().getSerializableExtra("key") != null) {
            alarmType = (AlarmType) getIntent().getSerializableExtra("key");
        }
        if (alarmType == AlarmType.ALARM_DELETE) {
            editModel = (AlarmModel) getIntent().getSerializableExtra("data_value");
        }
        // Saved state wins over the model, so a recreated screen keeps edits not yet saved;
        // alarmType and editModel are re-read from the intent each time.
        if (savedInstanceState != null) {
            hour = savedInstanceState.getInt("hour");
            minute = savedInstanceState.getInt("minute");
            week = savedInstanceState.getInt("week");
        } else if (editModel != null) {
            hour = editModel.getHour();
            minute = editModel.getMinute();
            // Masking with 0x7f drops bit 7, the on/off flag, and keeps only the seven day bits.
            week = editModel.getWeek() & 0x7f;
        } else {
            Calendar now = Calendar.getInstance();
            hour = now.get(Calendar.HOUR_OF_DAY);
            minute = now.get(Calendar.MINUTE);
        }
        // The flag is looked up under the band id, or under an empty id when no band is set.
        is24Hour = PreferenceUtil.getBoolean(MelsaviaMyApplication.sharedInstance(),
                CommonUtil.orDefault(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), ""), "target_hour");
        titleText.setText(editModel == null ? R.string.add_alerm : R.string.alerm_setting);
        saveButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(editModel == null ? View.GONE : View.VISIBLE);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        repeatLayout.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        showTime();
        showRepeat();
    }

    private void showTime() {
        // Passed as minutes since midnight; for example, 7:30 becomes 450.
        timeText.setText(TimeUtil.formatClockTime(hour * 60 + minute, is24Hour));
    }

    private void showRepeat() {
        String[] days = getResources().getStringArray(R.array.dayArrays);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < days.length; i++) {
            // Bit 6 - i follows dayArrays order, Monday first, the same mapping that buildDayList
            // and handNotification use; an empty week shows the choose prompt.
            if (CommonUtil.isBitSet(6 - i, week)) {
                text.append(text.length() > 0 ? "," : "").append(days[i]);
            }
        }
        if (text.length() == 0) {
            repeatText.setText(R.string.plsase_choosen);
        } else {
            repeatText.setText(text.toString());
        }
    }

    /** The weekday list DataPickerAct shows, in R.array.dayArrays order (Monday first). */
    private ArrayList<AlarmModel> buildDayList() {
        String[] days = getResources().getStringArray(R.array.dayArrays);
        ArrayList<AlarmModel> list = new ArrayList<>();
        for (int i = 0; i < days.length; i++) {
            AlarmModel day = new AlarmModel();
            day.setDay(days[i]);
            // One entry per day, checked from the current bits; DataPickerAct sends the whole list
            // back, and handNotification relies on the order staying the same.
            day.setIsCheck(CommonUtil.isBitSet(6 - i, week));
            list.add(day);
        }
        return list;
    }

    private void pickTime() {
        TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minuteOfHour) {
                hour = hourOfDay;
                minute = minuteOfHour;
                showTime();
            }
        }, hour, minute, is24Hour).show(getSupportFragmentManager(), "pickerDialog");
    }

    /**
     * A missing or unparsable store gives an empty object, so the next save writes a root holding
     * only this device's alarms.
     */
    private JSONObject readRoot() {
        try {
            String json = PrefsUtil.getString2(this, "param_json", "");
            return CommonUtil.isNullOrEmpty(json) ? new JSONObject() : new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Each device's alarms are kept as a JSON array serialised to a string inside root, not as a
     * nested array.
     */
    private JSONArray readAlarms(JSONObject root, String deviceId) {
        try {
            String data = root.optString(deviceId);
            return CommonUtil.isNullOrEmpty(data) ? new JSONArray() : new JSONArray(data);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * Ids are stored as strings and parsed here, and an unparsable id counts as 0. Returns the
     * first match, or -1.
     */
    private int indexOf(JSONArray alarms, int id) {
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject item = alarms.optJSONObject(i);
            if (item != null && CommonUtil.parseIntOr(item.optString("id"), 0) == id) {
                return i;
            }
        }
        return -1;
    }

    private void saveAlarm() {
        // An alarm must repeat on at least one day; otherwise nothing is stored or sent.
        if (week == 0) {
            showToast(R.string.please_setting_repeat_date);
            return;
        }
        String deviceId = MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId();
        // With no connected band id there is no key to store under, so the save does nothing and
        // shows nothing.
        if (CommonUtil.isNullOrEmpty(deviceId)) {
            return;
        }
        try {
            JSONObject root = readRoot();
            JSONArray alarms = readAlarms(root, deviceId);
            int id = 0;
            boolean on = true;
            int index;
            // Editing keeps the alarm's id and on/off state; if its entry is no longer in the
            // store, index is -1 and the alarm is appended.
            if (editModel != null) {
                id = editModel.getAlarmId();
                on = editModel.isCheck();
                index = indexOf(alarms, id);
            } else {
                // the smallest id not in use, so ids stay unique after deletions
                while (indexOf(alarms, id) >= 0) {
                    // For example, ids 0, 1 and 3 in use give id 2.
                    id++;
                }
                index = -1;
            }
            // Bit 7 marks the alarm on; for example, Monday and Sunday (week 65) become 193 when
            // on and stay 65 when off.
            int weekValue = on ? CommonUtil.setBit(7, week) : week;
            JSONObject item = new JSONObject();
            // All fields are written as strings, matching how indexOf reads ids back.
            item.put("id", "" + id);
            item.put("hour", "" + hour);
            item.put("minute", "" + minute);
            item.put("week", "" + weekValue);
            // A put at an existing index replaces that entry; a put at length appends.
            alarms.put(index >= 0 ? index : alarms.length(), item);
            // The whole root is written back, so alarms stored for other devices are kept.
            root.put(deviceId, alarms.toString());
            PrefsUtil.putString2(this, "param_json", root.toString());
            // A switched-off alarm goes to the band with time 0:00, as AlarmSettingAct sends it.
            sendAlarm(id, on ? hour : 0, on ? minute : 0, weekValue);
            showToast(R.string.datapicker_act_setting_success);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteAlarm() {
        String deviceId = MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId();
        if (editModel == null || CommonUtil.isNullOrEmpty(deviceId)) {
            return;
        }
        try {
            JSONObject root = readRoot();
            JSONArray alarms = readAlarms(root, deviceId);
            // If the alarm is already gone from the store, the store is rewritten unchanged and
            // the clear is still sent.
            int index = indexOf(alarms, editModel.getAlarmId());
            if (index >= 0) {
                alarms.remove(index);
            }
            root.put(deviceId, alarms.toString());
            PrefsUtil.putString2(this, "param_json", root.toString());
            // Week 0 clears the band's alarm slot.
            sendAlarm(editModel.getAlarmId(), 0, 0, 0);
            showToast(R.string.datapicker_act_setting_success);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendAlarm(int id, int alarmHour, int alarmMinute, int weekValue) {
        // Every value is sent as a string under these keys, whatever number the caller passed.
        HashMap<String, Object> map = new HashMap<>();
        map.put("alermId", "" + id);
        map.put("ALERM_HOUR", "" + alarmHour);
        map.put("ALERM_MINUE", "" + alarmMinute);
        map.put("alerm_week_day", "" + weekValue);
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048583, map));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                finish();
                break;
            case R.id.tvRight:
                saveAlarm();
                break;
            case R.id.timeLayout:
                pickTime();
                break;
            case R.id.repeatLayout:
                // The chosen days do not come back as an activity result but as a 1048609
                // notification, handled below.
                Intent intent = new Intent(this, DataPickerAct.class);
                intent.putExtra("key", DataPickerAct.DataType.WEEK_DAY);
                intent.putExtra("dataList", buildDayList());
                startActivity(intent);
                break;
            case R.id.btnDelete:
                deleteAlarm();
                break;
        }
    }

    @Override
    public void handNotification(INotification notification) {
        // DataPickerAct returns the whole day list (checked and unchecked) with 1048609.
        if ("RES_PROJECT_PUBLIC".equals(notification.getName()) && notification.getType() == 1048609
                && notification.getObj() instanceof ArrayList) {
            // Rebuilt from scratch: entry i sets bit 6 - i, and at most seven entries are read, so
            // bit 7 is never set here.
            ArrayList<AlarmModel> days = (ArrayList<AlarmModel>) notification.getObj();
            week = 0;
            for (int i = 0; i < days.size() && i < 7; i++) {
                if (days.get(i).isCheck()) {
                    week = CommonUtil.setBit(6 - i, week);
                }
            }
            showRepeat();
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the edited values are saved; the mode and the model come back from the intent.
        outState.putInt("hour", hour);
        outState.putInt("minute", minute);
        outState.putInt("week", week);
    }
}
