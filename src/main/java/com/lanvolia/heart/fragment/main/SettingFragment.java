/*
 * Shows and edits the settings of the bound Bluetooth device. Each setting is stored per device id
 * through PreferenceUtil, or globally through PrefsUtil for the language, and each change is then
 * sent out as a "CMD_PROJECT_PUBLIC" notification, mostly with command type 1048581.
 * refreshSettings runs on onResume and whenever the fragment is unhidden. It reloads the stored
 * values into the row labels and switch backgrounds, and it sets the Boolean view tags that
 * checkBoxClick reads. Choice dialogs for unit, screen color, language and date format are built
 * once and reused. Other rows open separate activities, and most actions first require
 * checkBluetoothReady to pass.
 */
package com.lanvolia.heart.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.DeviceBindNameAct;
import com.lanvolia.heart.activity.common.DeviceBindNewAct;
import com.lanvolia.heart.activity.common.DeviceInfoAct;
import com.lanvolia.heart.activity.common.DrinkListAct;
import com.lanvolia.heart.activity.common.IWOWNBaseFragment;
import com.lanvolia.heart.activity.common.PushMessageAct;
import com.lanvolia.heart.activity.common.SedentaryAct;
import com.lanvolia.heart.activity.setting.AlarmSettingAct;
import com.lanvolia.heart.activity.setting.ShockAct;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.LoadingDialog;
import com.lanvolia.heart.util.ImageChooserDialog;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONObject;

/**
 * 设置界面
 */
@ELayout(Layout = R.layout.fragment_setting)
public class SettingFragment extends IWOWNBaseFragment implements View.OnClickListener {
    @EWidget(id = R.id.goBack)
    private ImageView goBackBtn;

    @EWidget(id = R.id.title)
    private TextView titleTv;

    @EWidget(id = R.id.tvRight)
    private TextView rightTv;

    @EWidget(id = R.id.bindLayout)
    private RelativeLayout bindLAyout;

    @EWidget(id = R.id.tvBindName)
    private TextView bindNameTv;

    @EWidget(id = R.id.tvBind)
    private TextView bindTv;

    @EWidget(id = R.id.versionInfoLayout)
    private RelativeLayout versionInfoLayout;

    @EWidget(id = R.id.lightLayout)
    private RelativeLayout lightLayout;

    @EWidget(id = R.id.bluetoothTimeLayout)
    private RelativeLayout blueToolthTimeLayout;

    @EWidget(id = R.id.heibaiqiehuanLayout)
    private RelativeLayout heiBaiQieHuan;

    @EWidget(id = R.id.yingzhiLayout)
    private RelativeLayout yingZhiLayout;

    @EWidget(id = R.id.bluetoothMsgLayout)
    private RelativeLayout blueToolthMsgLayout;

    @EWidget(id = R.id.customPushMsgLayout)
    private RelativeLayout pushMsgLayout;

    @EWidget(id = R.id.zhongyingqiehuanlayout)
    private RelativeLayout zhongYingQieHuan;

    @EWidget(id = R.id.jiuZuoLayout)
    private RelativeLayout jiuZuoLayout;

    /**
     * Shows open or close depending on isAlarmEnabled, which reads the per-device week-day bits
     * rather than a boolean preference.
     */
    @EWidget(id = R.id.jiuZuoValueTextView)
    private TextView jiuZuoValueTv;

    @EWidget(id = R.id.alarmLayout)
    private RelativeLayout alarmLayout;

    /**
     * This and the other four switch TextViews hold their current on/off state as a Boolean tag;
     * refreshSettings sets that tag and checkBoxClick reads and flips it.
     */
    @EWidget(id = R.id.fanzhuanCheckBox)
    private TextView fanzhuangCheckBox;

    @EWidget(id = R.id.lightCheckBox)
    private TextView lightCheckBox;

    @EWidget(id = R.id.checkSportCheckBox)
    private TextView checkSportCheckBox;

    @EWidget(id = R.id.sleepCheckBox)
    private TextView sleepCheckBox;

    @EWidget(id = R.id.ShockLayout)
    private RelativeLayout ShockLayout;

    /**
     * The tag mirrors the stored "target_yingzhi" value (true shows english_unit), although
     * nothing in this fragment reads this tag back.
     */
    @EWidget(id = R.id.unitValueTextView)
    private TextView unitValueTv;

    /**
     * The tag mirrors "target_colorscreen": true means white_screen is shown, false means
     * blcak_screen.
     */
    @EWidget(id = R.id.changeColorTextView)
    private TextView changeColorValueTv;

    /**
     * Its text is set in several passes inside refreshSettings and again by the language dialog's
     * click handlers; the last write wins.
     */
    @EWidget(id = R.id.changeLanguageTextView)
    private TextView changeLanguageTv;

    /**
     * Here the tag is the inverse of the stored "TARGET_FORMAT" value: a stored true shows DD_MM
     * with tag false.
     */
    @EWidget(id = R.id.dateFormatTextView)
    private TextView dateFormatTextView;

    @EWidget(id = R.id.dateFormatLayout)
    private RelativeLayout dateFormatLayout;

    @EWidget(id = R.id.checkSportLayout)
    private RelativeLayout checkSportLayout;

    @EWidget(id = R.id.hourCheckBox)
    private TextView hourCheckBox;

    /**
     * The four chooser dialogs are created lazily on first use and then kept. Each show call
     * rebinds their row listeners and texts, so a reused dialog always acts on the current
     * session.
     */
    private ImageChooserDialog unitDialog;
    private ImageChooserDialog colorScreenDialog;
    private ImageChooserDialog languageDialog;
    private ImageChooserDialog dateFormatDialog;
    /**
     * This one dialog is shared by showBindDeviceDialog and showTimeSyncDialog. Each of them
     * resets the message and the confirm listener before showing it, so whichever opened it last
     * decides what confirm does.
     */
    private LoadingDialog confirmDialog;

    /**
     * These are stored "target_language" codes. The label switches in refreshSettings map 13 to
     * R.string.romania and 17 to R.string.danish, and setLanguageColors highlights the romaniaTv
     * row for either code.
     */
    final private int romaniaLanguageCode = 13;
    final private int danishLanguageCode = 17;
    /**
     * Persists the chosen language code, highlights the matching dialog row in red and the others
     * in blue_font, then sends command 1048581 with true. The code is written before the switch,
     * so any value is stored, even one with no matching row. Every path, the default one included,
     * sends the command exactly once.
     */
    private void setLanguageColors(int language
            , TextView makePhotoTv
            , TextView chosePhotoTv
            , TextView simpleStyleTv
            , TextView italianStyleTv
            , TextView deStyleTv
            , TextView romaniaTv){
        PrefsUtil.putInt2(MelsaviaMyApplication.sharedInstance(),"target_language",language);
        // Code-to-row mapping: 1 highlights makePhotoTv, 0 chosePhotoTv, 2 italianStyleTv, 5
        // deStyleTv, 255 simpleStyleTv, and 13 or 17 romaniaTv. For example, code 5 leaves five
        // rows blue and deStyleTv red.
        switch (language) {
            case 1:
                makePhotoTv.setTextColor(getResources().getColor(R.color.red));
                chosePhotoTv.setTextColor(getResources().getColor(R.color.blue_font));
                simpleStyleTv.setTextColor(getResources().getColor(R.color.blue_font));
                italianStyleTv.setTextColor(getResources().getColor(R.color.blue_font));
                deStyleTv.setTextColor(getResources().getColor(R.color.blue_font));
                romaniaTv.setTextColor(getResources().getColor(R.color.blue_font));
                break;
            case 0:
                makePhotoTv.setTextColor(getResources().getColor(R.color.blue_font));
                chosePhotoTv.setTextColor(getResources().getColor(R.color.red));
                simpleStyleTv.setTextColor(getResources().getColor(R.color.blue_font));
                italianStyleTv.setTextColor(getResources().getColor(R.color.blue_font));
                deStyleTv.setTextColor(getResources().getColor(R.color.blue_font));
                romaniaTv.setTextColor(getResources().getColor(R.color.blue_font));
                break;
            case 2:
                makePhotoTv.setTextColor(getResources().getColor(R.color.blue_font));
                chosePhotoTv.setTextColor(getResources().getColor(R.color.blue_font));
                simpleStyleTv.setTextColor(getResources().getColor(R.color.blue_font));
                italianStyleTv.setTextColor(getResources().getColor(R.color.red));
                deStyleTv.setTextColor(getResources().getColor(R.color.blue_font));
                romaniaTv.setTextColor(getResources().getColor(R.color.blue_font));
                break;
            case 5:
                makePhotoTv.setTextColor(getResources().getColor(R.color.blue_font));
                chosePhotoTv.setTextColor(getResources().getColor(R.color.blue_font));
                simpleStyleTv.setTextColor(getResources().getColor(R.color.blue_font));
                italianStyleTv.setTextColor(getResources().getColor(R.color.blue_font));
                deStyleTv.setTextColor(getResources().getColor(R.color.red));
                romaniaTv.setTextColor(getResources().getColor(R.color.blue_font));
                break;
            case 255:
                simpleStyleTv.setTextColor(getResources().getColor(R.color.red));
                chosePhotoTv.setTextColor(getResources().getColor(R.color.blue_font));
                makePhotoTv.setTextColor(getResources().getColor(R.color.blue_font));
                italianStyleTv.setTextColor(getResources().getColor(R.color.blue_font));
                deStyleTv.setTextColor(getResources().getColor(R.color.blue_font));
                romaniaTv.setTextColor(getResources().getColor(R.color.blue_font));
                break;
            case romaniaLanguageCode:
            case danishLanguageCode:
                simpleStyleTv.setTextColor(getResources().getColor(R.color.blue_font));
                chosePhotoTv.setTextColor(getResources().getColor(R.color.blue_font));
                makePhotoTv.setTextColor(getResources().getColor(R.color.blue_font));
                italianStyleTv.setTextColor(getResources().getColor(R.color.blue_font));
                deStyleTv.setTextColor(getResources().getColor(R.color.blue_font));
                romaniaTv.setTextColor(getResources().getColor(R.color.red));
                break;
            // An unknown code (for example 7) leaves all row colors as they were, but it is still
            // stored above and still triggers the command.
            default:
                sendProjectCommand(1048581,true);
                return;
        }
        sendProjectCommand(1048581,true);
    }

    /**
     * Wraps the command type and flag in a "CMD_PROJECT_PUBLIC" notification addressed with this
     * fragment's mediatorName. The answers, where there are any, arrive as "RES_PROJECT_PUBLIC" in
     * handNotification.
     */
    private void sendProjectCommand(int cmdType, boolean needCommand) {
        //添加自定义命令
        Notification notification1 = new Notification("CMD_PROJECT_PUBLIC",
                mediatorName, cmdType, needCommand);
        sendNotification(notification1);
    }

    /**
     * Toggles one of the five switch TextViews. It writes the inverted state under the device id,
     * reads it back to pick the on or off drawable, sends command 1048581 with the new state, and
     * finally flips the view's tag. The call must come from onClick, which has already checked the
     * Bluetooth link.
     */
    private void checkBoxClick(View v) {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();

        Log.d("isChecked", "checkBoxClick: " + v.getTag());
        // The tag must already be a Boolean, which refreshSettings sets on every resume or unhide
        // before the user can click. The value is the state before this click.
        Boolean isChecked = (Boolean) v.getTag();
        switch (v.getId()) {
            //翻腕亮屏
            case R.id.fanzhuanCheckBox:
                //保存到文件
                PreferenceUtil.putBoolean(getActivity(), session.getBluetoothDeviceId(), "target_gesture", !isChecked);
                // Both branches send the same command with !isChecked; the stored value only
                // decides which drawable is shown.
                boolean isFanZhuanVisiable = PreferenceUtil.getBoolean(getActivity(), session.getBluetoothDeviceId(), "target_gesture");
                if (isFanZhuanVisiable) {
                    fanzhuangCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
                    sendProjectCommand(1048581, !isChecked);
                } else {
                    fanzhuangCheckBox.setBackgroundResource(R.drawable.ic_switch_off);

                    sendProjectCommand(1048581, !isChecked);
                }
                break;
            case R.id.lightCheckBox:
                //保存到文件
                PreferenceUtil.putBoolean(getActivity(), session.getBluetoothDeviceId(), "target_light", !isChecked);
                boolean isLightVisiable = PreferenceUtil.getBoolean(getActivity(), session.getBluetoothDeviceId(), "target_light");
                if (isLightVisiable) {
                    lightCheckBox.setBackgroundResource(R.drawable.ic_switch_on);

                    sendProjectCommand(1048581, !isChecked);
                } else {
                    lightCheckBox.setBackgroundResource(R.drawable.ic_switch_off);

                    sendProjectCommand(1048581, !isChecked);
                }
                break;
            case R.id.checkSportCheckBox:
                //保存到文件
                PreferenceUtil.putBoolean(getActivity(), session.getBluetoothDeviceId(), "target_check_sport", !isChecked);
                boolean ischeckSportVisiable = PreferenceUtil.getBoolean(getActivity(), session.getBluetoothDeviceId(), "target_check_sport");
                if (ischeckSportVisiable) {
                    checkSportCheckBox.setBackgroundResource(R.drawable.ic_switch_on);

                    sendProjectCommand(1048581, !isChecked);
                } else {
                    checkSportCheckBox.setBackgroundResource(R.drawable.ic_switch_off);

                    sendProjectCommand(1048581, !isChecked);
                }
                break;
            case R.id.sleepCheckBox:
                //保存到文件
                PreferenceUtil.putBoolean(getActivity(), session.getBluetoothDeviceId(), "target_sleep", !isChecked);
                // Unlike the other toggles, the sleep read-back uses a default of true, matching
                // the default refreshSettings uses when it draws this switch.
                boolean issleepVisiable = PreferenceUtil.getBooleanOrDefault(getActivity(), session.getBluetoothDeviceId(), "target_sleep"
                        , true);
                if (issleepVisiable) {
                    sleepCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
                    sendProjectCommand(1048581, !isChecked);
                } else {
                    sleepCheckBox.setBackgroundResource(R.drawable.ic_switch_off);

                    sendProjectCommand(1048581, !isChecked);
                }
                break;
            case R.id.hourCheckBox:
                //保存到文件
                PreferenceUtil.putBoolean(getActivity(), session.getBluetoothDeviceId(), "target_hour", !isChecked);
                boolean ishourVisiable = PreferenceUtil.getBoolean(getActivity(), session.getBluetoothDeviceId(), "target_hour");
                if (ishourVisiable) {
                    hourCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
                    sendProjectCommand(1048581, !isChecked);
                } else {
                    hourCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
                    sendProjectCommand(1048581, !isChecked);
                }
        }
        // Flipping the tag after the write keeps it equal to the stored value. Example: tag false,
        // click, store true, draw on, tag becomes true, and the next click turns it off again.
        v.setTag(!isChecked);
    }

    /**
     * Colors the two rows of a two-option chooser dialog and pushes command 1048581 with the
     * stored flag. Position 1 reads "target_yingzhi" and position 2 reads "target_colorscreen". It
     * runs both when the dialog is opened and after a choice, so opening the unit or color dialog
     * already sends the command once.
     */
    private void refreshOptionSelection(Session session, TextView tvChecked, TextView tvUnchecked, int position) {
        tvChecked.setTextColor(getResources().getColor(R.color.blue_font));
        tvUnchecked.setTextColor(getResources().getColor(R.color.buttom_dialog_text_color));

        boolean isChecked = false;
        // Position 3 reads the "target_language" key as a boolean. Any other position leaves
        // isChecked false, so the colors stay as first set and the flag sent is false.
        switch (position) {
            case 1:
                isChecked = PreferenceUtil.getBoolean(getActivity(), session.getBluetoothDeviceId(), "target_yingzhi");
                break;

            case 2:
                isChecked = PreferenceUtil.getBoolean(getActivity(), session.getBluetoothDeviceId(), "target_colorscreen");
                break;
            case 3:
                isChecked = PreferenceUtil.getBoolean(getActivity(), session.getBluetoothDeviceId(), "target_language");
                break;
        }
        // Callers pass the second row as tvChecked. With a stored true, the first row becomes
        // blue_font and the second buttom_dialog_text_color; with false the order is reversed.
        // Either way, the option not currently stored shows blue_font.
        if (isChecked) {
            tvChecked.setTextColor(getResources().getColor(R.color.buttom_dialog_text_color));
            tvUnchecked.setTextColor(getResources().getColor(R.color.blue_font));
            sendProjectCommand(1048581, true);
        } else {
            sendProjectCommand(1048581, false);
        }
    }

    /**
     * Hides or shows whole rows according to the device model, using isModelSupported against one
     * hard-coded list per row. It is called only from initView, so a model change while the
     * fragment lives is not reflected until the view is rebuilt. Example with "V6": pushMsgLayout
     * and zhongYingQieHuan are visible and the other five rows are gone.
     */
    private void updateItemVisibility(String currentDeviceModel) {
        List<String> categories = new ArrayList<>();
        categories.add("I7S");
        categories.add("I7S2");
        categories.add("I6HR");
        categories.add("Z100");
        categories.add("I5H");
        categories.add("F1");
        categories.add("P1");
        categories.add("P2");
        categories.add("I6H9");
        categories.add("I6NH");

        categories.add("V6");


        List<String> unitAndLangCategories = new ArrayList<>();
        unitAndLangCategories.add("I7S");
        unitAndLangCategories.add("I7S2");
        unitAndLangCategories.add("I6HR");
        unitAndLangCategories.add("Z100");
        unitAndLangCategories.add("I5H");
        unitAndLangCategories.add("F1");
        unitAndLangCategories.add("P1");
        unitAndLangCategories.add("P2");
        unitAndLangCategories.add("I6H9");
        unitAndLangCategories.add("I6NH");
        unitAndLangCategories.add("I5+5");

        HashMap<String, List<String>> specificItems = new HashMap<>();

        List<String> languageEnabledCategories = new ArrayList<>();
        languageEnabledCategories.add("I7S");
        languageEnabledCategories.add("I7S2");
        List<String> unitOnlyCategories = new ArrayList<>();
        unitOnlyCategories.add("I5+5");

        List<String> autoColorCategories = new ArrayList<>();
        autoColorCategories.add("I6HR");
        autoColorCategories.add("Z100");
        autoColorCategories.add("I5H");
        autoColorCategories.add("F1");
        autoColorCategories.add("P1");
        autoColorCategories.add("P2");
        autoColorCategories.add("I6H9");
        autoColorCategories.add("I6NH");

        List<String> noDigitalCategories = new ArrayList<>();
        noDigitalCategories.add("I7S");
        noDigitalCategories.add("I7S2");
        noDigitalCategories.add("I6HR");
        noDigitalCategories.add("Z100");
        noDigitalCategories.add("I5H");
        noDigitalCategories.add("F1");
        noDigitalCategories.add("P1");
        noDigitalCategories.add("P2");
        noDigitalCategories.add("I6H9");
        noDigitalCategories.add("I6NH");
        noDigitalCategories.add("V6");



        List<String> dateSwitchCatogary = new ArrayList<>();
        dateSwitchCatogary.add("I6HR");
        dateSwitchCatogary.add("I6H9");
        dateSwitchCatogary.add("I6NH");
        dateSwitchCatogary.add("P1");
        dateSwitchCatogary.add("P2");
        dateSwitchCatogary.add("F1");
        dateSwitchCatogary.add("Z100");
        dateSwitchCatogary.add("I5H");


        // The mapping is by code, whatever the list names suggest. categories drives
        // pushMsgLayout, unitAndLangCategories drives yingZhiLayout, and languageEnabledCategories
        // (I7S, I7S2) drives heiBaiQieHuan.
        pushMsgLayout.setVisibility(isModelSupported(categories,currentDeviceModel)?View.VISIBLE:View.GONE);
        yingZhiLayout.setVisibility(isModelSupported(unitAndLangCategories,currentDeviceModel)?View.VISIBLE:View.GONE);
        heiBaiQieHuan.setVisibility(isModelSupported(languageEnabledCategories,currentDeviceModel)?View.VISIBLE:View.GONE);

        // lightLayout appears only for "I5+5", since that is the sole entry of unitOnlyCategories.
        // ShockLayout follows autoColorCategories, so it is shown for I6HR, Z100, I5H, F1, P1, P2,
        // I6H9 and I6NH.
        lightLayout.setVisibility(isModelSupported(unitOnlyCategories,currentDeviceModel)?View.VISIBLE:View.GONE);
        ShockLayout.setVisibility(isModelSupported(autoColorCategories,currentDeviceModel)?View.VISIBLE:View.GONE);

        // The language row follows noDigitalCategories, and the date-format row follows
        // dateSwitchCatogary. Example "I7S": language is shown but date format is hidden, because
        // I7S is missing from that last list.
        zhongYingQieHuan.setVisibility(isModelSupported(noDigitalCategories,currentDeviceModel)?View.VISIBLE:View.GONE);

        dateFormatLayout.setVisibility(isModelSupported(dateSwitchCatogary,currentDeviceModel)?View.VISIBLE:View.GONE);

    }

    /**
     * Only updates the bound-device status text from the application's connection flag; despite
     * its name, no dialog is created.
     */
    private void getTipDialog() {
        //设备连接状态
        if (MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
            bindNameTv.setText(R.string.already_bind_connect);
        } else {
            bindNameTv.setText(R.string.already_bind_not_connect);
        }
    }

    /**
     * Reports whether the stored sedentary settings for the current device have bit 7 of
     * "alerm_week_day" set, as judged by CommonUtil.isBitSet(7, value). The preference holds one
     * JSON object whose keys are Bluetooth device ids and whose values are JSON strings of
     * per-device settings.
     */
    private boolean isAlarmEnabled(){
        String jiuZuoJsonStr = PrefsUtil.getString2(getActivity(), "param_jiuzuo_json", "");
        if(CommonUtil.isNullOrEmpty(jiuZuoJsonStr)){
            return false;
        }

        try {
            if(!CommonUtil.isNullOrEmpty(jiuZuoJsonStr)){
                JSONObject jiuzuoJson = new JSONObject(jiuZuoJsonStr);
                String deviceAddress = MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId();
                // For a device id missing from the outer object, optString yields an empty string,
                // so the method returns false.
                String deviceAlarmJsonStr = jiuzuoJson.optString(deviceAddress);
                if(!CommonUtil.isNullOrEmpty(deviceAlarmJsonStr)){
                    JSONObject deviceAlarmJson = new JSONObject(deviceAlarmJsonStr);
                    // A missing "alerm_week_day" gives optInt's 0; as long as isBitSet treats 0 as
                    // having no bits set, the result is false.
                    int alarmWeekDay = deviceAlarmJson.optInt("alerm_week_day");
                    if(CommonUtil.isBitSet(7,alarmWeekDay)){
                        return true;
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reloads every stored setting into the views. It runs on every resume and every unhide, and
     * it sets the Boolean tags that checkBoxClick needs, so it must run before any switch is
     * clicked. When the device is connected, it first sends command 1048618 so that a fresh answer
     * can follow through handNotification.
     */
    private void refreshSettings() {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();

        if(MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()){
            Notification notification1 = new Notification("CMD_PROJECT_PUBLIC",
                    mediatorName, 1048618,null);
            sendNotification(notification1);
        }

        getTipDialog();
        //绑定设备名
        bindTv.setText(CommonUtil.orDefault(session.getBluetoothDeviceName(), getResources()
                .getString(R.string.not_deivice_name)));
        bindTv.setVisibility(View.VISIBLE);

        if(!isAlarmEnabled()){
            jiuZuoValueTv.setText(R.string.close);
        }else{
            jiuZuoValueTv.setText(R.string.open);
        }

        //翻转手腕指示灯
        boolean isFanZhuanVisiable = PreferenceUtil.getBoolean(getActivity(), session.getBluetoothDeviceId(), "target_gesture");
        if (isFanZhuanVisiable) {
            fanzhuangCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            fanzhuangCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
        }
        // Each switch tag is set to exactly the value used to pick the drawable, so the tag, the
        // drawable and the stored preference agree once this method finishes.
        fanzhuangCheckBox.setTag(isFanZhuanVisiable);

        //亮屏时间
        boolean isLightVisiable = PreferenceUtil.getBoolean(getActivity(), session.getBluetoothDeviceId(), "target_light");
        if (isLightVisiable) {
            lightCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            lightCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
        }
        lightCheckBox.setTag(isLightVisiable);

        //checkSport
        boolean ischeckSportVisiable = PreferenceUtil.getBooleanOrDefault(getActivity(), session.getBluetoothDeviceId(), "target_check_sport"
                , true);
        if (ischeckSportVisiable) {
            checkSportCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            checkSportCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
        }
        checkSportCheckBox.setTag(ischeckSportVisiable);

        //sleep
        boolean issleepVisiable = PreferenceUtil.getBooleanOrDefault(getActivity(), session.getBluetoothDeviceId(), "target_sleep"
                , true);
        if (issleepVisiable) {
            sleepCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            sleepCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
        }
        sleepCheckBox.setTag(issleepVisiable);
        //英制/公制 单位
        unitValueTv.setText(R.string.chinese_unit);
        if (PreferenceUtil.getBoolean(getActivity(), session.getBluetoothDeviceId(), "target_yingzhi")) {
            unitValueTv.setText(R.string.english_unit);
            unitValueTv.setTag(true);
        } else {
            unitValueTv.setTag(false);
        }

        //屏幕背景色 黑白切换
        changeColorValueTv.setText(R.string.blcak_screen);
        if (PreferenceUtil.getBoolean(getActivity(), session.getBluetoothDeviceId(), "target_colorscreen")) {
            changeColorValueTv.setText(R.string.white_screen);
            changeColorValueTv.setTag(true);
        } else {
            changeColorValueTv.setTag(false);
        }

        // First pass: the default is 5 for P1J2 models and 255 otherwise. The normalization steps
        // below then rewrite codes the model cannot show. Example on a non-I6, non-P1J2 model with
        // nothing stored: 255 becomes 0.
        int currentLanguage = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance(), "target_language", CommonUtil.isP1J2Model() ? 5 : 255);
        if(!CommonUtil.isI6Model() && currentLanguage == 255){
            currentLanguage = 0;
        }
        // On a P1J2 model, a stored 2 or the default 255 falls back to 0. A 5 survives only on
        // models for which isF1OrPModel is true; otherwise the next check also turns it into 0.
        if (CommonUtil.isP1J2Model() && (currentLanguage == 2 || currentLanguage == 255)){
            currentLanguage = 0;
        }
        if (!(CommonUtil.isF1OrPModel()) && (currentLanguage == 5)){
            currentLanguage = 0;
        }

        // P1J4 and P1J5 models force their own codes, 13 and 17, regardless of the stored value.
        // P1J5 is tested last, so it overrides the 0 set just above.
        if (CommonUtil.isP1J4Model()){
            currentLanguage = romaniaLanguageCode;
        }

        // The literal contains "activefit", so this assignment runs on every call and sets 0
        // before the P1J5 override.
        if ("com.example.heart.activefit".contains("activefit")){
            currentLanguage = 0;
        }

        if (CommonUtil.isP1J5Model()){
            currentLanguage = danishLanguageCode;
        }


        // A code with no matching case leaves the label as it was before this switch.
        switch (currentLanguage) {
            case 1:
                changeLanguageTv.setText(getResources().getString(R.string.Language_chinese));
                break;
            case 0:
                changeLanguageTv.setText(getResources().getString(R.string.Language_english));
                break;
            case 2:
                changeLanguageTv.setText(getResources().getString(R.string.language_italian));
                break;
            case 5:
                changeLanguageTv.setText(getResources().getString(R.string.German));
                break;
            case 255:
                changeLanguageTv.setText(getResources().getString(R.string.simplestyle));
                break;
            case romaniaLanguageCode:
                changeLanguageTv.setText(getResources().getString(R.string.romania));
                break;
            case danishLanguageCode:
                changeLanguageTv.setText(getResources().getString(R.string.danish));
                break;
        }



        // Second pass: the stored value is re-read without normalization, using a model-dependent
        // default (13 for P1J4, 5 for P1J2, 255 otherwise), and it overwrites the label from the
        // first pass whenever it matches a case.
        if (!CommonUtil.isP1J2Model() && !CommonUtil.isP1J4Model()) {
            currentLanguage = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance(), "target_language", 255);
        } else if (CommonUtil.isP1J2Model()){
            currentLanguage = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance(), "target_language", 5);
        }else {
            currentLanguage = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance(), "target_language", romaniaLanguageCode);
        }

        // For P1J5 models the default is 17 instead, replacing whatever the branch above produced.
        if (CommonUtil.isP1J5Model()){
            currentLanguage = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance(), "target_language", danishLanguageCode);
        }

        switch (currentLanguage) {
            case 1:
                changeLanguageTv.setText(getResources().getString(R.string.Language_chinese));
                break;
            case 0:
                changeLanguageTv.setText(getResources().getString(R.string.Language_english));
                break;
            case 2:
                changeLanguageTv.setText(getResources().getString(R.string.language_italian));
                break;
            case 5:
                changeLanguageTv.setText(getResources().getString(R.string.German));
                break;
            case 255:
                changeLanguageTv.setText(getResources().getString(R.string.simplestyle));
                break;
            case romaniaLanguageCode:
                changeLanguageTv.setText(getResources().getString(R.string.romania));
                break;
            case danishLanguageCode:
                changeLanguageTv.setText(getResources().getString(R.string.danish));
                break;
        }

        // As with the earlier literal check, this branch is taken on every call, so the label is
        // English here whatever the two switches chose.
        if ("com.example.heart.activefit".contains("activefit")){
            changeLanguageTv.setText(getResources().getString(R.string.Language_english));
        }

        // Only this block can change the label after the English assignment. On a P1J5 model, a
        // stored 17 (or nothing stored, giving the default 17) shows danish, and any other code
        // shows English.
        if (CommonUtil.isP1J5Model()){
            int language = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance(), "target_language", danishLanguageCode);
            if (language == danishLanguageCode){
                changeLanguageTv.setText(getResources().getString(R.string.danish));
            }else {
                changeLanguageTv.setText(getResources().getString(R.string.Language_english));
            }
        }


        boolean hourVisibility = PreferenceUtil.getBoolean(getActivity(), session.getBluetoothDeviceId(), "target_hour");
        if (hourVisibility) {
            hourCheckBox.setBackgroundResource(R.drawable.ic_switch_on);
        } else {
            hourCheckBox.setBackgroundResource(R.drawable.ic_switch_off);
        }
        hourCheckBox.setTag(hourVisibility);

        // "TARGET_FORMAT" defaults to true, which shows DD_MM. The tag is stored inverted, so
        // DD_MM gets tag false and MM_DD gets tag true.
        if (PreferenceUtil.getBooleanOrDefault(getActivity(),session.getBluetoothDeviceId(),"TARGET_FORMAT",true)){
            dateFormatTextView.setText(getString(R.string.DD_MM));
            dateFormatTextView.setTag(false);
        }else {
            dateFormatTextView.setText(getString(R.string.MM_DD));
            dateFormatTextView.setTag(true);
        }



    }

    /**
     * Handles replies to the commands sent through sendProjectCommand. Types 1048599 and 1048626
     * refresh the connection text and then send an app-wide broadcast; every other type and every
     * other notification name is ignored.
     */
    @Override
    public void handNotification(INotification notification) {
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            int type = notification.getType();
            switch (type) {
                case 1048599:
                case 1048626:
                    getTipDialog();

                    //发送广播
                    Intent intent = new Intent();
                    intent.setAction("com.hinteen.time.broadcast");
                    getActivity().sendBroadcast(intent);
                    break;
            }

        }
    }

    @Override
    public void handleException(SoftException e) {

    }

    /**
     * Wires click handling once the views are bound. Every clickable row and switch routes to
     * onClick, the toolbar is set up, and the model-dependent rows are shown or hidden.
     */
    @Override
    public void initView(View v, Bundle savedInstanceState) {
        lightCheckBox.setOnClickListener(this);
        fanzhuangCheckBox.setOnClickListener(this);
        checkSportCheckBox.setOnClickListener(this);
        sleepCheckBox.setOnClickListener(this);

        yingZhiLayout.setOnClickListener(this);
        heiBaiQieHuan.setOnClickListener(this);
        zhongYingQieHuan.setOnClickListener(this);
        hourCheckBox.setOnClickListener(this);

        alarmLayout.setOnClickListener(this);
        jiuZuoLayout.setOnClickListener(this);

        pushMsgLayout.setOnClickListener(this);
        bindLAyout.setOnClickListener(this);
        blueToolthTimeLayout.setOnClickListener(this);
        blueToolthMsgLayout.setOnClickListener(this);
        versionInfoLayout.setOnClickListener(this);
        goBackBtn.setOnClickListener(this);

        ShockLayout.setOnClickListener(this);

        titleTv.setText(R.string.tv_setting);
        rightTv.setVisibility(View.GONE);

        // The model is read once here. updateItemVisibility is not repeated in refreshSettings, so
        // row visibility is fixed for the life of this view.
        updateItemVisibility(CommonUtil.getCurrentDeviceModel());

        dateFormatLayout.setOnClickListener(this);

        // The check-sport row is visible only on I6 models, independent of the lists in
        // updateItemVisibility.
        checkSportLayout.setVisibility(CommonUtil.isI6Model()?View.VISIBLE:View.GONE);
    }

    /**
     * Only "RES_PROJECT_PUBLIC" is subscribed, which is the single name handNotification checks.
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    /**
     * Dispatches all clicks by view id. Rows that talk to the device return early with a toast
     * when checkBluetoothReady fails. Rows that open an activity set cls and fall through to the
     * single changeView call at the end, while the others finish their work and return.
     */
    @Override
    public void onClick(View v) {
        Class cls = null;
        switch (v.getId()) {
            //报警提醒
            case R.id.alarmLayout:
                // The same guard is repeated for each device-bound row. Only bluetoothMsgLayout,
                // versionInfoLayout, goBack, dateFormatLayout and tvRight run without it.
                if (!checkBluetoothReady()) {
                    showToast(R.string.try_aglin_connect_device);
                    return;
                }
                openAlarmSetting();
                return;

            //亮屏时间
            case R.id.lightCheckBox:
            // All five switch ids share checkBoxClick, which tells them apart by id again.
            case R.id.sleepCheckBox:
            case R.id.fanzhuanCheckBox:
            case R.id.checkSportCheckBox:
            case R.id.hourCheckBox:
                if (!checkBluetoothReady()) {
                    showToast(R.string.try_aglin_connect_device);
                    return;
                }
                checkBoxClick(v);
                return;

            case R.id.yingzhiLayout:
                if (!checkBluetoothReady()) {
                    showToast(R.string.try_aglin_connect_device);
                    return;
                }
                showUnitDialog();
                return;

            case R.id.bindLayout:
                if (!checkBluetoothReady()) {
                    showToast(R.string.try_aglin_connect_device);
                    return;
                }
                cls = DeviceBindNameAct.class;
                break;

            case R.id.jiuZuoLayout:
                if (!checkBluetoothReady()) {
                    showToast(R.string.try_aglin_connect_device);
                    return;
                }
                openSedentarySetting();
                return;

            case R.id.heibaiqiehuanLayout:
                if (!checkBluetoothReady()) {
                    showToast(R.string.try_aglin_connect_device);
                    return;
                }
                showColorScreenDialog();
                return;

            // rightTv is hidden in initView and is not given this listener there, so this case
            // runs only if some other code makes it clickable.
            case R.id.tvRight:
                showBindDeviceDialog();
                return;

            case R.id.bluetoothTimeLayout:
                if (!checkBluetoothReady()) {
                    showToast(R.string.try_aglin_connect_device);
                    return;
                }
                showTimeSyncDialog();

                return;

            // Push-message settings open even when the device is not reachable.
            case R.id.bluetoothMsgLayout:
                cls = PushMessageAct.class;
                break;

            case R.id.customPushMsgLayout:
                if (!checkBluetoothReady()) {
                    showToast(R.string.try_aglin_connect_device);
                    return;
                }
                cls = DrinkListAct.class;
                break;

            case R.id.versionInfoLayout:
                cls = DeviceInfoAct.class;
                break;

            case R.id.goBack:
                getActivity().finish();
                return;

            case R.id.zhongyingqiehuanlayout:
                if (!checkBluetoothReady()) {
                    showToast(R.string.try_aglin_connect_device);
                    return;
                }
                showLanguageDialog();
                return;

            // The date-format dialog is opened without a connection check. Its choice is still
            // stored and sent as command 1048581.
            case R.id.dateFormatLayout:
                showDateFormatDialog();
                return;

            case R.id.ShockLayout:
                if (!checkBluetoothReady()) {
                    showToast(R.string.try_aglin_connect_device);
                    return;
                }
                cls = ShockAct.class;
        }

        // cls stays null for every case that already returned, and for ids not listed here, so
        // unknown ids do nothing.
        if (cls != null) {
            changeView(cls);
        }
    }

    /**
     * Opens the alarm screen through the base class's changeView, the same path used for the other
     * cls targets.
     */
    private void openAlarmSetting() {
        changeView(AlarmSettingAct.class);
    }

    /**
     * Opens the sedentary screen with a plain explicit Intent instead of changeView.
     */
    private void openSedentarySetting() {
        Intent intent = new Intent(getActivity(), SedentaryAct.class);
        startActivity(intent);
    }

    /**
     * Asks for confirmation before rebinding a device. On confirm, it drops a live connection and
     * sends command 1048612, stores 284280 under "from_where" in PrefsUtil, and opens
     * DeviceBindNewAct 200 ms later.
     */
    private void showBindDeviceDialog() {
        if (confirmDialog == null && getActivity() != null) {
            confirmDialog = new LoadingDialog(getActivity(), R.style.Dialog);
        }
        confirmDialog.setMessage(getResources().getString(R.string.is_aglin_bind_device));
        confirmDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // The connection flag is cleared before the command is sent, so later isConnect
                // checks see the device as disconnected at once.
                if(MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()){
                    MelsaviaMyApplication.sharedInstance().getStateModel().setConnect(false);
                    Notification notification1 = new Notification("CMD_PROJECT_PUBLIC",
                            mediatorName, 1048612,null);
                    sendNotification(notification1);
                }
                if (getActivity() != null) {
                    PrefsUtil.putInt2(getActivity(), "from_where", 284280);
                }
                // The Handler is bound to the looper of the thread running this click listener.
                // The delayed changeView runs 200 ms later and is not cancelled if the fragment
                // goes away in between.
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeView(DeviceBindNewAct.class);
                    }
                }, 200);
            }
        });
        // Show is skipped while the activity is missing or finishing; the message and listener are
        // still replaced.
        if (getActivity() != null && !getActivity().isFinishing()) {
            confirmDialog.show();
        }
    }

    /**
     * Asks before syncing the device clock. On confirm, it sends command 1048579 and toasts
     * success only while connected; when disconnected, confirm just closes the dialog without any
     * message.
     */
    private void showTimeSyncDialog() {
        if (confirmDialog == null && getActivity() != null) {
            confirmDialog = new LoadingDialog(getActivity(), R.style.Dialog);
        }
        confirmDialog.setMessage(getResources().getString(R.string.is_asyc_bluetooth_device_and_mobile_time));
        confirmDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                if(MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()){
                    Notification notification1 = new Notification("CMD_PROJECT_PUBLIC",
                            mediatorName, 1048579,null);
                    sendNotification(notification1);
                    showToast(R.string.time_async_success);
                }
            }
        });
        if (getActivity() != null && !getActivity().isFinishing()) {
            confirmDialog.show();
        }
    }

    /**
     * Builds the metric or imperial chooser. The first row stores "target_yingzhi" as false and
     * the second as true; either choice updates the row label and calls refreshOptionSelection,
     * which recolors the rows and sends command 1048581.
     */
    private void showUnitDialog() {
        if (unitDialog == null) {
            unitDialog = new ImageChooserDialog(getActivity(), R.layout.ui_ios_dialog);
        }
        // The session is captured once when the dialog opens, so a click writes under the device
        // id current at that moment.
        final Session session = MelsaviaMyApplication.sharedInstance().getSession();
        final Window window = unitDialog.getWindow();
        final TextView tv_photo1 = (TextView) window.findViewById(R.id.make_photo);
        final TextView tv_photo2 = (TextView) window.findViewById(R.id.chosen_photo);

        tv_photo1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissDialog(unitDialog);
                PreferenceUtil.putBoolean(getActivity(), session.getBluetoothDeviceId(), "target_yingzhi", false);
                unitValueTv.setText(R.string.chinese_unit);
                // The listener passes the rows in the same order as the opening call, so the
                // colors after a choice follow the newly stored value.
                refreshOptionSelection(session, tv_photo2, tv_photo1, 1);
            }
        });
        tv_photo1.setText(R.string.chinese_unit);
        tv_photo2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissDialog(unitDialog);
                PreferenceUtil.putBoolean(getActivity(), session.getBluetoothDeviceId(), "target_yingzhi", true);
                unitValueTv.setText(R.string.english_unit);
                refreshOptionSelection(session, tv_photo2, tv_photo1, 1);
            }
        });
        tv_photo2.setText(R.string.english_unit);
        final TextView tv_cancel = (TextView) window.findViewById(R.id.cancel);
        // This call sends command 1048581 with the stored unit flag as soon as the dialog opens,
        // before the user picks anything.
        refreshOptionSelection(session, tv_photo2, tv_photo1, 1);
        tv_cancel.setTextColor(getResources().getColor(R.color.blue_font));

        showDialog(unitDialog);
    }

    /**
     * Builds the date-format chooser. The first row stores "TARGET_FORMAT" false (MM_DD) and the
     * second stores true (DD_MM), matching how refreshSettings reads it. Each choice sends command
     * 1048581 with true; row colors are not refreshed here.
     */
    private void showDateFormatDialog() {

        if (dateFormatDialog == null) {
            dateFormatDialog = new ImageChooserDialog(getActivity(), R.layout.ui_ios_dialog);
        }
        final Session session = MelsaviaMyApplication.sharedInstance().getSession();
        final Window window = dateFormatDialog.getWindow();
        final TextView tv_photo1 = (TextView) window.findViewById(R.id.make_photo);
        final TextView tv_photo2 = (TextView) window.findViewById(R.id.chosen_photo);

        tv_photo1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismissDialog(dateFormatDialog);
                PreferenceUtil.putBoolean(getActivity(), session.getBluetoothDeviceId(), "TARGET_FORMAT", false);
                dateFormatTextView.setText(getString(R.string.MM_DD));
                sendProjectCommand(1048581, true);
            }
        });
        tv_photo1.setText(getString(R.string.MM_DD));
        tv_photo2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismissDialog(dateFormatDialog);
                PreferenceUtil.putBoolean(getActivity(), session.getBluetoothDeviceId(), "TARGET_FORMAT", true);
                dateFormatTextView.setText(getString(R.string.DD_MM));
                sendProjectCommand(1048581, true);
            }
        });
        tv_photo2.setText(getString(R.string.DD_MM));
        final TextView tv_cancel = (TextView) window.findViewById(R.id.cancel);
        tv_cancel.setTextColor(getResources().getColor(R.color.blue_font));

        showDialog(dateFormatDialog);
    }

    /**
     * Builds the screen color chooser. The first row stores "target_colorscreen" false
     * (blcak_screen) and the second stores true (white_screen), each followed by recoloring and
     * command 1048581 through refreshOptionSelection with position 2.
     */
    private void showColorScreenDialog() {
        if (colorScreenDialog == null) {
            colorScreenDialog = new ImageChooserDialog(getActivity(), R.layout.ui_ios_dialog);
        }
        final Session session = MelsaviaMyApplication.sharedInstance().getSession();
        final Window window = colorScreenDialog.getWindow();
        final TextView tv_photo1 = (TextView) window.findViewById(R.id.make_photo);
        final TextView tv_photo2 = (TextView) window.findViewById(R.id.chosen_photo);

        tv_photo1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissDialog(colorScreenDialog);
                PreferenceUtil.putBoolean(getActivity(), session.getBluetoothDeviceId(), "target_colorscreen", false);
                changeColorValueTv.setText(R.string.blcak_screen);
                refreshOptionSelection(session, tv_photo2, tv_photo1, 2);
            }
        });
        tv_photo1.setText(R.string.blcak_screen);
        tv_photo2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissDialog(colorScreenDialog);
                PreferenceUtil.putBoolean(getActivity(), session.getBluetoothDeviceId(), "target_colorscreen", true);
                changeColorValueTv.setText(R.string.white_screen);
                refreshOptionSelection(session, tv_photo2, tv_photo1, 2);
            }
        });
        tv_photo2.setText(R.string.white_screen);
        final TextView tv_cancel = (TextView) window.findViewById(R.id.cancel);
        // As in the unit dialog, opening it already sends the stored color flag to the device.
        refreshOptionSelection(session, tv_photo2, tv_photo1, 2);
        tv_cancel.setTextColor(getResources().getColor(R.color.blue_font));

        showDialog(colorScreenDialog);
    }

    //选择言语
    private void showLanguageDialog() {
        // Builds the language chooser. It highlights the stored code, shows the rows this model
        // supports, and binds one listener per row that updates changeLanguageTv and stores the
        // code through setLanguageColors. Because setLanguageColors also persists and sends,
        // opening this dialog writes the current code back and sends command 1048581 two or three
        // times.
        if (languageDialog == null) {
            languageDialog = new ImageChooserDialog(getActivity(), R.layout.ui_ios_dialog);
        }
        final Window window = languageDialog.getWindow();

        final TextView tv_chinese = (TextView) window.findViewById(R.id.make_photo);
        final TextView tv_buttomLine = (TextView) window.findViewById(R.id.view_line_buttom);
        final TextView tv_english = (TextView) window.findViewById(R.id.chosen_photo);

        final TextView tv_simple = (TextView) window.findViewById(R.id.simpleStyle);
        final TextView tv_simpleLine = (TextView) window.findViewById(R.id.line_simple);
        final TextView tv_italianLine = (TextView) window.findViewById(R.id.italian_line);
        final TextView tv_de_line = (TextView) window.findViewById(R.id.line_de);

        final TextView tv_italian = (TextView) window.findViewById(R.id.italian_text);
        final TextView tv_DeStyle = (TextView) window.findViewById(R.id.deStyle);
        final TextView tv_romania = (TextView) window.findViewById(R.id.tv_romania);
        final View view_lineRomania = (View) window.findViewById(R.id.view_lineRomania);
        // With nothing stored, 255 is read and immediately written back by setLanguageColors, so
        // the default becomes a stored value.
        int currentLanguage = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance(), "target_language", 255);
        setLanguageColors(currentLanguage,tv_chinese,tv_english,tv_simple,tv_italian,tv_DeStyle,tv_romania);
        // On P1J5 models, any stored code other than 0 is replaced by 17 and highlighted, so the
        // danish row starts selected unless English was chosen.
        if(CommonUtil.isP1J5Model()&& PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance(), "target_language", danishLanguageCode)!= 0){
            setLanguageColors(danishLanguageCode,tv_chinese,tv_english,tv_simple,tv_italianLine,tv_DeStyle,tv_romania);
        }

        tv_italianLine.setVisibility(View.VISIBLE);
        tv_italian.setVisibility(View.VISIBLE);
        tv_italian.setText(getString(R.string.language_italian));


        // Baseline visibility: I6 models offer Italian and simple style but not Chinese, and every
        // other model offers Chinese instead. The German row starts hidden for all models and is
        // re-enabled only for P1J2 and P1J4 below.
        if (CommonUtil.isI6Model()) {
            tv_italian.setVisibility(View.VISIBLE);
            tv_italianLine.setVisibility(View.VISIBLE);
            tv_simple.setVisibility(View.VISIBLE);
            tv_simpleLine.setVisibility(View.VISIBLE);
            tv_chinese.setVisibility(View.GONE);
            tv_buttomLine.setVisibility(View.GONE);
            tv_de_line.setVisibility(View.GONE);
        } else {
            tv_italianLine.setVisibility(View.GONE);
            tv_italian.setVisibility(View.GONE);
            tv_simple.setVisibility(View.GONE);
            tv_simpleLine.setVisibility(View.GONE);
            tv_chinese.setVisibility(View.VISIBLE);
            tv_buttomLine.setVisibility(View.VISIBLE);
            tv_de_line.setVisibility(View.GONE);
        }

        tv_DeStyle.setVisibility(View.GONE);
        // I5H models are reduced to the English row and the German row's separator state; Chinese,
        // Italian and simple style are all removed.
        if (CommonUtil.isI5HModel()) {
            tv_italianLine.setVisibility(View.GONE);
            tv_italian.setVisibility(View.GONE);
            tv_chinese.setVisibility(View.GONE);
            tv_buttomLine.setVisibility(View.GONE);
            tv_simple.setVisibility(View.GONE);
            tv_simpleLine.setVisibility(View.GONE);
        }

        // The model checks run in the order P1J2, P1J4, P1J5, and only the first match applies.
        // P1J2 offers German, P1J4 adds Romanian, Italian, German and Chinese, and P1J5 reuses the
        // Romanian row relabelled as danish.
        if (CommonUtil.isP1J2Model()){
            tv_italianLine.setVisibility(View.GONE);
            tv_italian.setVisibility(View.GONE);
            tv_chinese.setVisibility(View.GONE);
            tv_buttomLine.setVisibility(View.GONE);
            tv_simple.setVisibility(View.GONE);
            tv_de_line.setVisibility(View.VISIBLE);
            tv_DeStyle.setVisibility(View.VISIBLE);
        }else if (CommonUtil.isP1J4Model()){
            tv_italianLine.setVisibility(View.VISIBLE);
            tv_italian.setVisibility(View.VISIBLE);
            tv_simple.setVisibility(View.GONE);
            tv_de_line.setVisibility(View.VISIBLE);
            tv_DeStyle.setVisibility(View.VISIBLE);

            tv_romania.setVisibility(View.VISIBLE);
            view_lineRomania.setVisibility(View.VISIBLE);
            tv_chinese.setVisibility(View.VISIBLE);
            tv_buttomLine.setVisibility(View.VISIBLE);
        }else if (CommonUtil.isP1J5Model()){
            tv_italianLine.setVisibility(View.GONE);
            tv_italian.setVisibility(View.GONE);
            tv_chinese.setVisibility(View.GONE);
            tv_buttomLine.setVisibility(View.GONE);
            tv_simple.setVisibility(View.GONE);
            tv_de_line.setVisibility(View.GONE);
            tv_DeStyle.setVisibility(View.GONE);
            tv_romania.setVisibility(View.VISIBLE);
            view_lineRomania.setVisibility(View.VISIBLE);
            tv_romania.setText(getResources().getString(R.string.danish));
        }

        // This literal check passes on every call, so the Italian row and its line end up hidden
        // after the model branches above, whatever they set.
        if ("com.example.heart.activefit".contains("activefit")) {
            tv_italianLine.setVisibility(View.GONE);
            tv_italian.setVisibility(View.GONE);
        }

        // The shared row stores 17 on P1J5 models and 13 on the others, with the label text to
        // match. Both paths dismiss the dialog before the store and the send.
        tv_romania.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtil.isP1J5Model()){
                    dismissDialog(languageDialog);
                    setLanguageColors(danishLanguageCode,tv_chinese,tv_english,tv_simple,tv_italianLine,tv_DeStyle,tv_romania);
                    changeLanguageTv.setText(R.string.danish);
                }else {
                    dismissDialog(languageDialog);
                    changeLanguageTv.setText(R.string.romania);
                    setLanguageColors(romaniaLanguageCode,tv_chinese,tv_english,tv_simple,tv_italian,tv_DeStyle,tv_romania);
                }
            }
        });

        tv_simple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismissDialog(languageDialog);
                changeLanguageTv.setText(R.string.simplestyle);
                setLanguageColors(255,tv_chinese,tv_english,tv_simple,tv_italian,tv_DeStyle,tv_romania);
            }
        });
        tv_simple.setText(R.string.simplestyle);

        tv_chinese.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissDialog(languageDialog);
                changeLanguageTv.setText(R.string.Language_chinese);
                setLanguageColors(1,tv_chinese,tv_english,tv_simple,tv_italian,tv_DeStyle,tv_romania);
            }
        });

        tv_chinese.setText(R.string.Language_chinese);

        tv_english.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissDialog(languageDialog);
                changeLanguageTv.setText(R.string.Language_english);
                setLanguageColors(0,tv_chinese,tv_english,tv_simple,tv_italian,tv_DeStyle,tv_romania);
            }
        });

        tv_italian.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dismissDialog(languageDialog);
                changeLanguageTv.setText(R.string.language_italian);
                setLanguageColors(2,tv_chinese,tv_english,tv_simple,tv_italian,tv_DeStyle,tv_romania);

            }
        });

        tv_DeStyle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                dismissDialog(languageDialog);
                changeLanguageTv.setText(R.string.German);
                setLanguageColors(5,tv_chinese,tv_english,tv_simple,tv_italian,tv_DeStyle,tv_romania);

            }
        });
        // The stored code is re-read after the P1J5 adjustment and applied once more, so the final
        // highlight reflects what is stored when the dialog appears.
        currentLanguage = PrefsUtil.getInt2(MelsaviaMyApplication.sharedInstance(), "target_language", 255);
        setLanguageColors(currentLanguage,tv_chinese,tv_english,tv_simple,tv_italian,tv_DeStyle,tv_romania);
        tv_english.setText(R.string.Language_english);


        final TextView tv_cancel = (TextView) window.findViewById(R.id.cancel);
        tv_cancel.setTextColor(getResources().getColor(R.color.blue_font));
        showDialog(languageDialog);
    }

    /**
     * Decides whether a model string belongs to a list. Models containing "P1", "P2" or "I5H"
     * match on that substring, checked in that order, while all others need an exact entry.
     * currentModel must be non-null because contains is called on it.
     */
    boolean isModelSupported(List<String> categories, String currentModel){
        // Example: "P1J4" contains "P1", so only the presence of "P1" in the list matters. "I5H2"
        // reduces to "I5H", but "I5+5" falls through to the exact comparison.
        if (currentModel.contains("P1")) {
            if (categories.contains("P1")) {
                return true;
            } else {
                return false;
            }

        } else if (currentModel.contains("P2")) {
            if (categories.contains("P2")) {
                return true;
            } else {
                return false;
            }
        } else if (currentModel.contains("I5H")) {
            if (categories.contains("I5H")) {
                return true;
            } else {
                return false;
            }
        }else {
            // An exact, case-sensitive list lookup; "i7s", for instance, does not match the "I7S"
            // entry.
            if (categories.contains(currentModel)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here re-reads the preferences each time the screen returns from one of the
        // activities opened by onClick.
        refreshSettings();
    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fragments switched with hide and show do not get onResume, so unhiding triggers the same
        // refresh to keep the labels and switch tags current.
        if (!hidden) {
            refreshSettings();
        }
    }
}
