/*
 * Lists the alarms stored for the connected Bluetooth device and keeps them in step with the
 * device command layer. showGuideOverlay parses the per-device JSON in the "param_json" preference
 * into alermArray, which backs the adapter built in initView. Toggling an alarm calls onCheck,
 * which rewrites that alarm's stored entry and sends it as a CMD_PROJECT_PUBLIC notification. Two
 * RES_PROJECT_PUBLIC types trigger a reload, and tapping a row or the header add text opens
 * AlarmAddAct in delete or save mode.
 */
package com.lanvolia.heart.activity.setting;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.IWOWNBaseAct;
import com.lanvolia.heart.adapter.AlarmListAdapter;
import com.lanvolia.heart.model.AlarmModel;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ELayout(Layout = R.layout.acitivty_alarm_setting)
public class AlarmSettingAct extends IWOWNBaseAct implements View.OnClickListener, AdapterView.OnItemClickListener, AlarmListAdapter.AlarmCheckListener {

    @EWidget(id = R.id.goBack)
    private ImageView goBack;

    @EWidget(id = R.id.title)
    private TextView title;

    @EWidget(id = R.id.listView)
    private ListView alermListView;

    @EWidget(id = R.id.tvRight)
    private TextView tvRight;

    @EWidget(id = R.id.btnAddAlarm)
    private Button btnAddAlarm;


    private AlarmListAdapter adapter;
    /**
     * Alarms for the current device; it must exist before showGuideOverlay clears and fills it and
     * before the adapter is built around it.
     */
    private ArrayList<AlarmModel> alermArray;


    @Override
    public void handleException(SoftException se) {

    }

    @Override
    public void handNotification(INotification iNotification) {
        // Only RES_PROJECT_PUBLIC is acted on, and of it only the two listed type codes reload the
        // list; the first is also the type saveAlarm sends.
        if ("RES_PROJECT_PUBLIC".equals(iNotification.getName())) {
            switch (iNotification.getType()) {
                case 1048583:
                case 1048610:
                    refreshAlarms(iNotification);
                    break;
            }
        }
    }

    @Override
    public void initView(View v, Bundle savedInstanceState) {
        goBack.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        title.setText(R.string.alerm_setting);
        // Created before showGuideOverlay and the adapter; moving it later makes the clear() call
        // in showGuideOverlay throw a NullPointerException.
        alermArray = new ArrayList<>();
        showGuideOverlay();

        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        String deviceId = CommonUtil.orDefault(session.getBluetoothDeviceId(),"");
        // Read with the device id, or the empty string when the session has none, and the key
        // "target_hour", then handed to the adapter.
        boolean bedcheck = PreferenceUtil.getBoolean(MelsaviaMyApplication.sharedInstance(),deviceId,"target_hour");
        adapter = new AlarmListAdapter(this, alermArray,bedcheck, this);
        alermListView.setAdapter(adapter);

        alermListView.setDivider(null);
        alermListView.setDividerHeight(0);
        alermListView.setOnItemClickListener(this);

        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText(R.string.add_alerm);


        // The bottom add button stays hidden; adding goes through the tvRight header text, which
        // onClick routes to openAddAlarm.
        btnAddAlarm.setVisibility(View.GONE);

        Configuration config = getResources().getConfiguration();
        if (config.locale.getLanguage().equals("ro")) {
            title.setTextSize(14);
            tvRight.setTextSize(10);
        }
    }

   // load the alarms of the current device from the preferences
     private void showGuideOverlay(){
         // The preference holds one JSON object keyed by Bluetooth device id, each value a JSON
         // array string of alarm objects with string fields id, hour, minute and week. A missing
         // preference or device entry leaves the list empty.
         String jsonGsonString = PrefsUtil.getString2(this, "param_json", "");
         // Clearing first lets refreshAlarms call this again without duplicating rows.
         alermArray.clear();
         if (!CommonUtil.isNullOrEmpty(jsonGsonString)) {
             try {
                 JSONObject newGson = new JSONObject(jsonGsonString);
                 String dataJson = newGson.optString(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId());
                 if (CommonUtil.isNullOrEmpty(dataJson)) {
                     return;
                 }
                 JSONArray jsonArray = new JSONArray(dataJson);
                 int n=jsonArray.length();
                 for (int i = 0; i < n; i++) {
                     JSONObject jsonObj = jsonArray.optJSONObject(i);
                     // Entries that are not JSON objects are skipped rather than added as blank
                     // alarms.
                     if (jsonObj == null) continue;
                     AlarmModel alermBean = new AlarmModel();
                     // Each number is parsed from its string form, with 0 passed to parseIntOr as
                     // the fallback.
                     alermBean.setAlarmId(CommonUtil.parseIntOr(jsonObj.optString("id"), 0));
                     alermBean.setHour(CommonUtil.parseIntOr(jsonObj.optString("hour"), 0));
                     alermBean.setMinute(CommonUtil.parseIntOr(jsonObj.optString("minute"), 0));
                     int weekHex = CommonUtil.parseIntOr(jsonObj.optString("week"), 0);
                     //第7位表示闹钟是否开启
                     alermBean.setIsCheck(isDayChecked(weekHex));
                     alermBean.setDay(weekDaysText(weekHex));
                     alermBean.setWeek(weekHex);
                     alermArray.add(alermBean);
                 }
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }

     }

    // save alerm
     private void saveAlarm(AlarmModel alermBean){
         // Finds the stored entry whose id matches the alarm's id, overwrites that slot with the
         // alarmToJson form, saves the object back under the device id and sends the command.
         // Nothing happens for a null alarm or a device with no stored array; an exception stops
         // at its step, so the toast appears only when every step completes.
         try{
             String jsonGsonString = PrefsUtil.getString2(this, "param_json", "");
             JSONObject newGson=null;
             if (!CommonUtil.isNullOrEmpty(jsonGsonString)) {
                 newGson = new JSONObject(jsonGsonString);
             }
             if (alermBean==null)  return;
             String dataJson = newGson.optString(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId());
             if (CommonUtil.isNullOrEmpty(dataJson)) {
                 return;
             }
             JSONArray alermJsonArray = new JSONArray(dataJson);
             int alarmId=alermBean.getAlarmId();
             int j=0;
             int n=alermJsonArray.length();
             for(int i=0;i<n;i++){
                 JSONObject jobj=alermJsonArray.optJSONObject(i);
                 int idJobj=CommonUtil.parseIntOr(jobj.optString("id"), 0);
                 if(idJobj==alarmId){
                     j=i;
                     break;
                 }
             }
             JSONObject jsonItem = alarmToJson(alermBean);
             // put at an existing index replaces that element, so the array length stays the same.
             alermJsonArray.put(j, jsonItem);
             newGson.put(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), alermJsonArray.toString());
             PrefsUtil.putString2(this, "param_json", newGson.toString());

             // The stored JSON is written before the command goes out, so a later refreshAlarms
             // reads the new state.
             Notification n1 = new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048583, buildNotificationParams(jsonItem ,alermBean));
             sendNotification(n1);
             showToast(R.string.datapicker_act_setting_success);
         }catch (Exception e){
             e.printStackTrace();
         }

     }

   /**
    * Builds the command parameters from the JSON form, so every value is a string. An enabled
    * alarm sends its real hour and minute; a disabled one keeps id and week, with the enable flag
    * cleared by alarmToJson, but sends hour and minute as "0".
    */
   private HashMap<String,Object> buildNotificationParams(JSONObject jsonItem,AlarmModel alermBean){
        HashMap<String, Object> map = new HashMap<String, Object>();

      try{
          if (alermBean.isCheck()) {
              map.put("alermId", jsonItem.optString("id"));
              map.put("ALERM_HOUR", jsonItem.optString("hour"));
              map.put("ALERM_MINUE", jsonItem.optString("minute"));
              map.put("alerm_week_day", jsonItem.optString("week"));
          } else {
              map.put("alermId", jsonItem.optString("id"));
              map.put("ALERM_HOUR", "0");
              map.put("ALERM_MINUE", "0");
              map.put("alerm_week_day", jsonItem.optString("week"));
          }
      }catch (Exception e){
          e.printStackTrace();
      }
       return map;
   }

    /**
     * Rereads storage into the list given to the adapter and asks it to redraw; the notification
     * itself is not inspected.
     */
    private void refreshAlarms(INotification iNotification) {

        showGuideOverlay();
        adapter.notifyDataSetChanged();
    }

    /**
     * True when nothing is stored for the current device: no preference string, no device id, no
     * entry under it, or an empty array. A string that fails to parse lands in the catch and
     * yields false.
     */
    private boolean isAlarmDataEmpty(String jsonString) {
        if (CommonUtil.isNullOrEmpty(jsonString)) {
            return true;
        }
        if (CommonUtil.isNullOrEmpty(MelsaviaMyApplication.sharedInstance().getSession()
                .getBluetoothDeviceId())) {
            return true;
        }
        try {
            JSONObject newGson = new JSONObject(jsonString);
            String dataJson = newGson.optString(MelsaviaMyApplication.sharedInstance().getSession()
                    .getBluetoothDeviceId());
            if (CommonUtil.isNullOrEmpty(dataJson)) {
                return true;
            }
            if (new JSONArray(dataJson).length() == 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // alerm to jsonObject
    private JSONObject alarmToJson(AlarmModel item)
            throws JSONException {
        // Fields are written as strings, matching how showGuideOverlay and buildNotificationParams
        // read them.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("hour", "" + item.getHour());
        jsonObj.put("minute", "" + item.getMinute());

        int hexWeek=0;
        // Index 7 of the week value carries the enable state, set or cleared from isCheck; the
        // other bits pass through as stored.
        if(item.isCheck()){
            hexWeek=CommonUtil.setBit(7,item.getWeek());
        }else{
            hexWeek=CommonUtil.clearBit(7,item.getWeek());
        }
        jsonObj.put("week", "" + hexWeek);
        jsonObj.put("id", "" + item.getAlarmId());
        return jsonObj;
    }

    /**
     * Opens AlarmAddAct in save mode unless six or more alarms are stored; with no data it opens
     * directly, five stored opens it, six shows the alerm_more toast. A JSON error does nothing.
     */
    private void openAddAlarm() {
        String jsonString = PrefsUtil.getString2(this, "param_json", "");
        boolean b =isAlarmDataEmpty(jsonString);
        if(b){
            Intent intent=new Intent(this,AlarmAddAct.class);
            intent.putExtra("key", AlarmAddAct.AlarmType.ALARM_SAVE);
            startActivity(intent);
        }else{
            try {
                JSONObject newGson = new JSONObject(jsonString);
                String dataJson = newGson.optString(MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId());
                if (CommonUtil.isNullOrEmpty(dataJson)) {
                    return;
                }
                int n=new JSONArray(dataJson).length();
                if(n>=6){
                    showToast(R.string.alerm_more);
                }else{
                    Intent intent=new Intent(this,AlarmAddAct.class);
                    intent.putExtra("key", AlarmAddAct.AlarmType.ALARM_SAVE);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Despite the name this tests index 7, the enable flag alarmToJson writes, not a weekday.
     */
    private boolean isDayChecked(int data) {
        return CommonUtil.isBitSet(7,data);
    }


    private String weekDaysText(int data) {
        StringBuffer s = new StringBuffer();
        if(CommonUtil.isBitSet(7,data)){
            s.append("");
        }
        // Weekdays map from index 0 as Sunday up to index 6 as Monday, so labels appear in that
        // order, each followed by a comma.
        if (CommonUtil.isBitSet(0,data)) {
            s.append(getResources().getString(R.string.sunday) + ",");
        }
        if (CommonUtil.isBitSet(1,data)) {
            s.append(getResources().getString(R.string.saturday) + ",");
        }
        if (CommonUtil.isBitSet(2,data)) {
            s.append(getResources().getString(R.string.friday) + ",");
        }
        if (CommonUtil.isBitSet(3,data)) {
            s.append(getResources().getString(R.string.thursday) + ",");
        }
        if (CommonUtil.isBitSet(4,data)) {
            s.append(getResources().getString(R.string.wednesday) + ",");
        }
        if (CommonUtil.isBitSet(5,data)) {
            s.append(getResources().getString(R.string.tuesday) + ",");
        }
        if (CommonUtil.isBitSet(6,data)) {
            s.append(getResources().getString(R.string.monday) + ",");
        }
        // The final comma is dropped: with only Sunday and Monday set the text is "Sunday,Monday"
        // in the current language; with none set it is empty.
        if (s.length() > 0) {
            return s.toString().substring(0, s.length() - 1);
        } else {
            return s.toString();
        }

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                finish();
                break;
            case R.id.tvRight:
                openAddAlarm();
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens AlarmAddAct in delete mode with the tapped model as "data_value"; putExtra accepts
        // it only because AlarmModel is Serializable or Parcelable.
        AlarmModel object = (AlarmModel) parent.getItemAtPosition(position);
        if (null != object) {
            Intent intent = new Intent(AlarmSettingAct.this, AlarmAddAct.class);
            intent.putExtra("key", AlarmAddAct.AlarmType.ALARM_DELETE);
            intent.putExtra("data_value", object);
            startActivity(intent);
        }
    }

    @Override
    public void onCheck(AlarmModel model) {
        // Adapter callback for a toggled switch; saveAlarm persists the new state and sends it as
        // a command.
        saveAlarm(model);
    }

}
