/*
 * Lets the user create or edit a dated reminder with a time and message text, kept both in a
 * per-device JSON schedule in shared preferences and in the drink database. initView fills the
 * hour, minute and date fields from a passed-in model when the intent has extras, the date and
 * time pickers overwrite those fields, and the save button routes to saveNewDrink or updateDrink
 * by isEdit. Both save paths validate through checkDateTime and the count limits, then call
 * showGuideOverlay, which rewrites the "schedule_json" entry for the current Bluetooth device and
 * broadcasts the alarm, before writing the database and finishing. The hour, minute, year, month,
 * day and content fields are the shared state these methods pass between them.
 */
package com.lanvolia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.dao.DrinkDao;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3DrinkModel;
import com.lanvolia.heart.util.ByteLimitWatcher;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.zenkun.datetimepicker.date.DatePickerDialog;
import com.zenkun.datetimepicker.time.RadialPickerLayout;
import com.zenkun.datetimepicker.time.TimePickerDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加一个喝水计划
 */
@ELayout(Layout = R.layout.activity_add_drink)
public class AddDrinkAct extends IWOWNBaseAct implements View.OnClickListener {
    /**
     * Chooses in showGuideOverlay whether the built alarm is appended to the device's array or
     * written over an existing entry.
     */
    public static enum DrinkType {
        Drink_DELETE, //删除
        Drink_SAVE    //保存
    }

    /**
     * Starts as Drink_SAVE, so showGuideOverlay appends unless this is set to Drink_DELETE before
     * it runs.
     */
    private DrinkType drinkType = DrinkType.Drink_SAVE;

    /**
     * Read only by the replace branch of showGuideOverlay, which matches its id against the stored
     * "id" strings and returns without writing when it is null.
     */
    private TbV3DrinkModel currentModel = null;

    @EWidget(id = R.id.tvCustomDate)
    private TextView dateText;
    @EWidget(id = R.id.tvCustomTime)
    private TextView timeText;
    @EWidget(id = R.id.etPushContent)
    private EditText pushContentEdit;
    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.tvRight)
    private TextView saveButton;

    /**
     * Per-device 24-hour preference read once in initView; it sets the label format in formatTime
     * and the mode the time picker opens in.
     */
    private boolean is24Hour;

    /**
     * Date and time fields the save paths read. month is 1-based (1 to 12); the date picker is
     * given it 0-based. A year, month or day of 0 means no date has been chosen, and checkDateTime
     * rejects it.
     */
    int hour = 0;
    int minute = 0;
    int year = 0;
    int month = 0;
    int day = 0;
    /**
     * Midnight of the chosen date and the hour/minute offset, both recomputed on each
     * checkDateTime call; their sum is the reminder instant.
     */
    long dateMillis = 0;
    long timeOffsetMillis = 0;
    /**
     * Message text copied from the edit box just before showGuideOverlay, which stores it in the
     * JSON alarm.
     */
    String content = "";

    /**
     * Model passed in under the "data_value" extra; updateDrink writes the new field values onto
     * it and hands this same object to the database.
     */
    TbV3DrinkModel editModel = null;//当前编辑的对象
    /**
     * Set when the intent carries any extras at all, not only "data_value"; it makes the save
     * button call updateDrink instead of saveNewDrink.
     */
    boolean isEdit = false;

    /**
     * Builds the label for a 0-23 hour. In 24-hour mode hour 9, minute 5 gives "09:05"; otherwise
     * hours 13 to 23 drop by 12 and 0 becomes 12, so 13:05 gives "01:05 PM", 0:30 gives "12:30 AM"
     * and 12:00 gives "12:00 PM".
     */
    private String formatTime(int hour, int minute, boolean is24) {
        if (is24)
            return ((hour < 10) ? ("0" + hour) : (hour + "")) + ":" + ((minute >= 0 && minute < 10) ? ("0" + minute) : (minute + ""));
        else {
            String timeSet = "AM";
            if (hour >= 12) {
                timeSet = "PM";
            }
            // Hour 12 stays 12 here, since 0 is subtracted, while 13 to 23 lose 12.
            if (hour >= 12)
                hour -= (hour == 12 ? 0 : 12);
            if (hour == 0)
                hour = 12;
            return CommonUtil.padTwoDigits(hour) + ":" + CommonUtil.padTwoDigits(minute) + " " + timeSet;
        }
    }

    /**
     * Renames the JSON alarm keys to the keys the notification receiver reads, spelling kept as it
     * stands. The values stay the strings buildScheduleJson stored. If a key is missing, get
     * throws, and the map returned holds only the keys put before it.
     */
    private HashMap<String, Object> toAlarmMap(JSONObject jsonObject) {
        HashMap<String, Object> datas = new HashMap<>();
        try {
            datas.put("ALERM_HOUR", jsonObject.get("hour"));
            datas.put("ALERM_MINUE", jsonObject.get("minute"));
            datas.put("ALERM_MONTH", jsonObject.get("month"));
            datas.put("ALERM_DAY", jsonObject.get("day"));
            datas.put("ALERM_CONTENT", jsonObject.get("content"));
            datas.put("ALERM_YEAR", jsonObject.get("year"));
            datas.put("alermId", jsonObject.get("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return datas;
    }

    /**
     * Writes the current date, time and content into the "schedule_json" preference and sends the
     * alarm out as a notification. The preference holds a JSON object whose keys are Bluetooth
     * device ids and whose values are JSON array strings of alarm objects. With an existing array
     * for this device, Drink_SAVE appends a new alarm and Drink_DELETE replaces the one whose id
     * matches currentModel; with no array, a new one-element array is stored. Nothing is written
     * if checkDateTime fails.
     */
    private void showGuideOverlay() {

        //验证时间和日期
        if (checkDateTime()) {
            JSONArray alerms = null;
            JSONObject rootObject = null;
            String jsonStr = PrefsUtil.getString2(this, "schedule_json", "");
            String deviceBuleJson = null;
            if (!CommonUtil.isNullOrEmpty(jsonStr)) {
                try {
                    rootObject = new JSONObject(jsonStr);
                    // A parse failure leaves rootObject and deviceBuleJson null, so control falls
                    // to the fresh-array branch, which starts a new root object and replaces
                    // whatever the preference held.
                    deviceBuleJson = rootObject.optString(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }


            // Reached only when the preference parsed and already holds a non-empty array string
            // for this device.
            if (!CommonUtil.isNullOrEmpty(jsonStr) && !CommonUtil.isNullOrEmpty(deviceBuleJson)) {//配置文件已存在并且对应蓝牙设备闹钟存在
                if (drinkType == DrinkType.Drink_SAVE) {
                    try {
                        if (rootObject == null)
                            rootObject = new JSONObject();
                        String deviceBuleJsonArry = rootObject.optString(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId());
                        if (rootObject == null || CommonUtil.isNullOrEmpty(deviceBuleJsonArry))
                            return;
                        alerms = new JSONArray(deviceBuleJsonArry);
                        // The new id is the array's current length, so an array of 3 alarms gives
                        // the new one id "3".
                        JSONObject newAlerm = buildScheduleJson(alerms.length() + 0);
                        alerms.put(newAlerm);
                        // The array goes back into the root object as a string, not as a nested
                        // JSON array, matching how it is read with optString.
                        rootObject.put(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), alerms.toString());
                        PrefsUtil.putString2(this, "schedule_json", rootObject.toString());
                        sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                                mediatorName,
                                1048584, toAlarmMap(newAlerm)));
                        showToast(R.string.datapicker_act_setting_success);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                } else {
                    if (currentModel == null) {
                        return;
                    } else {
                        try {
                            if (rootObject == null)
                                rootObject = new JSONObject();
                            String deviceBuleJsonArry = rootObject.optString(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId());
                            if (rootObject == null || CommonUtil.isNullOrEmpty(deviceBuleJsonArry))
                                return;
                            alerms = new JSONArray(deviceBuleJsonArry);
                            // Starts at 0, so if no stored id matches currentModel the first alarm
                            // is the one overwritten.
                            int modelIndex = 0;
                            for (int index = 0, l = alerms.length(); index < l; index++) {
                                JSONObject alerJson = alerms.optJSONObject(index);
                                // Stored ids are strings; one that does not parse counts as 0.
                                if (CommonUtil.parseIntOr(alerJson.optString("id"), 0) == currentModel.getId()) {
                                    modelIndex = index;
                                    break;
                                }
                            }
                            JSONObject newAlerm = buildScheduleJson(currentModel.getId());
                            // put with an index replaces the element at that position instead of
                            // appending.
                            alerms.put(modelIndex, newAlerm);
                            rootObject.put(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), alerms.toString());
                            PrefsUtil.putString2(this, "schedule_json", rootObject.toString());
                            sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                                    mediatorName,
                                    1048584,
                                    toAlarmMap(newAlerm)));
                            showToast(R.string.datapicker_act_setting_success);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                // Either no preference exists or this device has no entry, so the alarm starts a
                // new array and gets id 0.
                try {
                    if (CommonUtil.isNullOrEmpty(deviceBuleJson)) {
                        alerms = new JSONArray();
                    } else {
                        alerms = new JSONArray(deviceBuleJson);
                    }
                    JSONObject newAlerm = buildScheduleJson(0);
                    alerms.put(newAlerm);
                    if (rootObject == null) {
                        rootObject = new JSONObject();
                    }
                    // Without a device id there is no key to store under, so the method returns
                    // before writing or notifying.
                    if (CommonUtil.isNullOrEmpty(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId()))
                        return;
                    rootObject.put(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), alerms.toString());
                    PrefsUtil.putString2(this, "schedule_json", rootObject.toString());
                    sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                            mediatorName,
                            1048584,
                            toAlarmMap(newAlerm)));
                    showToast(R.string.datapicker_act_setting_success);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


        }
    }

    /**
     * Every value is stored as its decimal string without padding, so hour 8 becomes "8"; content
     * is stored as typed, and month is the 1-based field value.
     */
    private JSONObject buildScheduleJson(int id) {
        JSONObject alermJson = new JSONObject();
        try {
            alermJson.put("hour", hour + "");
            alermJson.put("minute", minute + "");
            alermJson.put("month", month + "");
            alermJson.put("day", day + "");
            alermJson.put("content", content);
            alermJson.put("year", year + "");
            alermJson.put("id", id + "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return alermJson;
    }

    /**
     * 检查日期和时间是否合格
     * 要求考虑到一个日期加一个时间在当前时间之后
     */
    private boolean checkDateTime() {
        // Example: a label that parses to midnight, plus hour 8 and minute 30, adds 8*3,600,000 +
        // 30*60,000 = 30,600,000 ms, and the reminder is rejected if that sum is already in the
        // past. The date is taken from the label text; year, month and day are only checked for
        // zero.
        Long curr = (new Date()).getTime();
        dateMillis = DateUtils.parseToMillis(dateText.getText().toString(), "yyyy-MM-dd");
        // int arithmetic is enough here: the largest offset, 23:59, is 86,340,000 ms.
        timeOffsetMillis = hour * 60 * 60 * 1000 + minute * 60 * 1000;//时间的偏移值
        Long alerm = dateMillis + timeOffsetMillis;//闹钟值

        // On a false result each caller shows a second toast of its own after this one.
        if (year == 0 || month == 0 || day == 0) {
            showToast(R.string.choosen_alerm_schedule_date);
            return false;
        } else {
            if (alerm < curr) {
                showToast(R.string.choosen_error_date);
                return false;
            }
        }

        return true;
    }

    /**
     * Does nothing; listNotificationInterests gives no names to subscribe to.
     */
    @Override
    public void handNotification(INotification note) {

    }

    /**
     * Wires the header buttons and pickers, reads the 24-hour preference for the current device,
     * and in edit mode copies the passed model into the labels and the date and time fields.
     */
    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        // Restored hour and minute are kept when edit extras are present.
        if (savedInstanceState != null) {
            hour = savedInstanceState.getInt("hour");
            minute = savedInstanceState.getInt("minute");
        }

        backButton.setOnClickListener(this);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(this);
        saveButton.setVisibility(View.VISIBLE);

        dateText.setOnClickListener(this);
        timeText.setOnClickListener(this);
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        // The preference is looked up under the device id, or under "" when the session has none.
        is24Hour = PreferenceUtil.getBoolean(MelsaviaMyApplication.sharedInstance(), CommonUtil.orDefault(session.getBluetoothDeviceId(), ""), "target_hour");
        Intent intent = getIntent();
        if (null != intent.getExtras()) {
            isEdit = true;
            // The extra must hold a TbV3DrinkModel, since the lines below call its getters without
            // a check.
            editModel = (TbV3DrinkModel) intent.getExtras().get("data_value");
            dateText.setText(editModel.getYear() + "-" + DateUtils.twoDigits(editModel.getMonth()) + "-" + DateUtils.twoDigits(editModel.getDay()));
            timeText.setText(formatTime(editModel.getHour(), editModel.getMinute(), is24Hour));
            pushContentEdit.setText(editModel.getPushContent());

            // On a fresh start the time comes from the model; after recreation the saved hour and
            // minute win and the label is rebuilt from them.
            if (savedInstanceState == null) {
                hour = editModel.getHour();
                minute = editModel.getMinute();
            } else {
                timeText.setText(formatTime(hour, minute, is24Hour));
            }
            // The date fields are reloaded from the model in both cases, since onSaveInstanceState
            // keeps only hour and minute.
            year = editModel.getYear();
            month = editModel.getMonth();
            day = editModel.getDay();

        } else {
            isEdit = false;
        }
        // ByteLimitWatcher receives the edit box, an inner watcher whose callbacks are empty, and
        // 52 as its limit.
        pushContentEdit.addTextChangedListener(new ByteLimitWatcher(pushContentEdit, new TextWatcher() {//限制最大输入长度
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        }, 52));

    }

    @Override
    public String[] listNotificationInterests() {
        // An empty array means this activity subscribes to no notifications.
        return new String[0];
    }

    /**
     * Dispatches on the clicked view's id: back closes the screen, the two labels open pickers,
     * and the header button saves.
     */
    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.goBack) {
            finish();

        } else if (i == R.id.tvCustomDate) {
            pickDate();

        } else if (i == R.id.tvCustomTime) {
            pickTime();

        }else if (i == R.id.tvRight) {
            //save
            if(isEdit){ //更新
                updateDrink();
            }else{ //保存
                saveNewDrink();
            }

        }
    }

    /**
     * Opens the date picker at the current choice and writes the chosen date back into year,
     * month, day and the label. The picker takes a 0-based month: in edit mode the stored 1-based
     * month is lowered by one; otherwise year, month and day are read from the current time while
     * the label shows the placeholder, or from the label, and the month is lowered the same way.
     * It is raised back right after pickerMonth is copied, so stored month 3 opens the picker at 2
     * and leaves the field at 3.
     */
    private void pickDate() {
        if (isEdit) {
            month -= 1;
        } else {
            if (dateText.getText().toString().equals(getResources().getString(R.string.plsase_choosen))) {
                year = DateUtils.getField(System.currentTimeMillis(), 1);
                month = DateUtils.getField(System.currentTimeMillis(), 2) - 1;
                day = DateUtils.getField(System.currentTimeMillis(), 5);
            } else {
                dateMillis = DateUtils.parseToMillis(dateText.getText().toString(), "yyyy-MM-dd");
                year = DateUtils.getField(dateMillis, 1);
                month = DateUtils.getField(dateMillis, 2) - 1;
                day = DateUtils.getField(dateMillis, 5);
            }
        }
        int pickerMonth = month;
        month += 1;
        DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                dialog.dismiss();
                AddDrinkAct.this.year = year;
                AddDrinkAct.this.month = monthOfYear + 1;
                AddDrinkAct.this.day = dayOfMonth;
                String newText = AddDrinkAct.this.year + "-" + CommonUtil.formatTwoDigits(AddDrinkAct.this.month) + "-" + CommonUtil.formatTwoDigits(AddDrinkAct.this.day);

                dateText.setText(newText);

            }
        }, year, pickerMonth, day)
                .show(getSupportFragmentManager(), "pickerDialog");
    }


    /**
     * 保存新的喝水提醒
     */
    private void saveNewDrink() {
        // Checks run in order: non-blank message, a future date and time, fewer than 4 reminders
        // on that date, fewer than 20 overall; the first failure shows a toast and stops.
        if (CommonUtil.isNullOrEmpty(pushContentEdit.getText().toString().trim())) {
            showToast(R.string.input_push_content);
            return;
        }
        if (!checkDateTime()) {
            showToast(R.string.input_push_date_and_time);
            return;
        } else {
            if (isDayLimitReached()) { //判断同一天中是否已经超过4个提醒
                showToast(R.string.maximum_number_of_times);
                return;
            }

            if (isTotalLimitReached()) { //判断提醒总数是否已经超过20个
                showToast(R.string.schedules_total); return;
            }
        }

        // content must be set before showGuideOverlay, which copies it into the JSON alarm.
        content = pushContentEdit.getText().toString();
        showGuideOverlay();

        //存到数据库中
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        // The database row is built from the same fields as the JSON alarm, with 1 as the third
        // argument and an empty string before the message.
        TbV3DrinkModel newModel = new TbV3DrinkModel(String.valueOf(session.getUid()),
                session.getBluetoothDeviceId(),
                1,
                year,
                month,
                day,
                hour,
                minute,
                "", pushContentEdit.getText().toString());
        DrinkDao.getInstance().save(newModel);
        DrinkDao.getInstance().refreshCache();
        finish();
    }

    /**
     * @return 同一天提醒最多4个
     */
    private boolean isDayLimitReached() {
        // Counts the reminders returned by findByEnable(2) whose date, rebuilt as year-MM-dd,
        // equals the label text; month 3 and day 7 become "-03-07". Four or more on that date
        // block the save.
        List<TbV3DrinkModel> models = DrinkDao.getInstance().findByEnable(2);
        int sum = 0;
        for (int index = 0; index < models.size(); index++) {
            TbV3DrinkModel model = models.get(index);
            String curDate = model.getYear() + "-"
                    +(model.getMonth()<10? ("0"+model.getMonth()):model.getMonth()) + "-"
                    + (model.getDay()<10 ? ("0" + model.getDay()) : model.getDay());
            if (dateText.getText().toString().equals(curDate))
                sum++;
        }

        return sum >= 4;
    }


    /**
     * @return 提醒总数最多20个
     */
    private boolean isTotalLimitReached() {
        List<TbV3DrinkModel> models2 = DrinkDao.getInstance().findByEnable(2);
        // Twenty or more reminders from findByEnable(2) block the save.
        return models2.size() >= 20;
    }

    /**
     * 选择时间
     */
    private void pickTime() {
        // Opens at the stored hour and minute in the mode of the is24Hour field. On confirm the
        // raw 0-23 hour and the minute are stored in both modes; only the label differs. The
        // 24-hour preference is read again at that moment, so the label follows the setting
        // current at confirm time.
        TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                               @Override
                               public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                                   Session session = MelsaviaMyApplication.sharedInstance().getSession();
                                   boolean is24Hour = PreferenceUtil.getBoolean(MelsaviaMyApplication.sharedInstance(),
                                           CommonUtil.orDefault(session.getBluetoothDeviceId(), ""),
                                           "target_hour");
                                   if (is24Hour) {
                                       AddDrinkAct.this.hour = hourOfDay;
                                       AddDrinkAct.this.minute = minute;
                                       String newTime = CommonUtil.padTwoDigits(hourOfDay) + ":" + CommonUtil.padTwoDigits(minute);
                                       timeText.setText(newTime);
                                   } else {
                                       AddDrinkAct.this.hour = hourOfDay;
                                       AddDrinkAct.this.minute = minute;
                                       String newTime = "";

                                       String timeSet = "AM";
                                       if (hourOfDay >= 12) {
                                           timeSet = "PM";
                                       }
                                       // Converts the label hour as formatTime does: 0 becomes 12
                                       // AM, 12 stays 12 PM and 13 to 23 lose 12, so 0:15 shows as
                                       // "12:15 AM".
                                       if (hourOfDay >= 12)
                                           hourOfDay -= (hourOfDay == 12 ? 0 : 12);
                                       if (hourOfDay == 0)
                                           hourOfDay = 12;

                                       // Pads a one-digit hour with a leading zero, so 9 shows as
                                       // "09".
                                       if (hourOfDay < 10) {
                                           newTime = "0" + hourOfDay + "";
                                       } else {
                                           newTime = hourOfDay + "";
                                       }
                                       newTime += ":";
                                       newTime += CommonUtil.padTwoDigits(minute) + " " + timeSet;
                                       timeText.setText(newTime);
                                   }
                               }
                           }

                , hour, minute, is24Hour)
                .show(getSupportFragmentManager(), "pickerDialog");

    }


    /**
     * 更新提醒信息
     */
    private void updateDrink() {
        // Runs the message, date and per-day checks of saveNewDrink, then copies the fields onto
        // editModel.
        if (CommonUtil.isNullOrEmpty(pushContentEdit.getText().toString().trim())) {
            showToast(R.string.input_push_content);
            return;
        }
        if (!checkDateTime()) {
            showToast(R.string.input_push_date_and_time);
            return;
        } else {
            if (isDayLimitReached()) { //判断同一天中是否已经超过4个提醒
                showToast(R.string.maximum_number_of_times);
                return;
            }

            if (isTotalLimitReached()) { //判断提醒总数是否已经超过20个
                showToast(R.string.schedules_total);
            }
        }

        // content must be set before notifyAndSave, whose showGuideOverlay call writes it into the
        // JSON alarm.
        content = pushContentEdit.getText().toString();

        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        editModel.setBluetoothDeviceId(session.getBluetoothDeviceId());
        editModel.setDay(day);
        editModel.setEnable(1);
        editModel.setMonth(month);
        editModel.setYear(year);
        editModel.setHour(hour);
        editModel.setMinute(minute);
        editModel.setPushContent(pushContentEdit.getText().toString());
        // Sends the model, then rewrites the schedule preference, both before the database update
        // below.
        notifyAndSave();

        // The database update, cache refresh and finish run on the main thread 300 ms after this
        // method returns.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                //存到数据库中
                DrinkDao.getInstance().update(editModel);
                DrinkDao.getInstance().refreshCache();
                finish();
            }
        }, 300);

    }


    /**
     * Sends editModel itself as the notification body with type 10000, then writes the schedule
     * entry through showGuideOverlay, which runs checkDateTime a second time.
     */
    private void notifyAndSave() {
        sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                mediatorName,
                10000,
                editModel));

        showGuideOverlay();
    }


    /**
     * Only hour and minute survive recreation; the date comes back from the edit model or must be
     * chosen again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("hour", hour);
        outState.putInt("minute", minute);
    }

}
