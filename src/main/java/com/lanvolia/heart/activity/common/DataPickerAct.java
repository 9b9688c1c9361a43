/*
 * Lets the user tick days of the week for an alarm and sends the resulting list back. The list
 * comes from the saved state on recreation, or else from the launching intent. When the list is
 * missing or empty, it is filled with one unchecked entry per day from R.array.dayArrays. Row taps
 * toggle each entry's check flag, and saving posts the whole list in a notification, but only if
 * at least one day is checked.
 */
package com.lanvolia.heart.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.model.AlarmModel;
import com.lanvolia.heart.adapter.DayPickerAdapter;

import java.util.ArrayList;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_datapicker)
public class DataPickerAct extends IWOWNBaseAct implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * 返回按钮
     */
    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    /**
     * 日期界面标题
     */
    @EWidget(id = R.id.title)
    private TextView titleText;
    /**
     * 日期界面ListView
     */
    @EWidget(id = R.id.listView)
    private ListView listView;
    /**
     * 日期界面保存按钮
     */
    @EWidget(id = R.id.btnSave)
    private Button saveButton;

    /**
     * A DayPickerAdapter over alarms, so changes made to alarms show after notifyDataSetChanged.
     */
    private BaseAdapter adapter;

    private String[] days;
    private DataType dataType;

    /**
     * Null until initView, which always leaves it non-null, either taken from extras or state or
     * newly built.
     */
    private ArrayList<AlarmModel> alarms = null;

    @Override
    public void handleException(SoftException se) {

    }

    @Override
    public void handNotification(INotification notification) {

    }

    /**
     * Appends one unchecked AlarmModel per entry in days, in array order. It needs days loaded and
     * alarms non-null, which initView ensures before calling it.
     */
    private void showGuideOverlay() {
        for (int i = 0; i < days.length; i++) {
            AlarmModel alarm = new AlarmModel();
            alarm.setIsCheck(false);
            alarm.setDay(days[i]);
            alarms.add(alarm);
        }
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        /** 得到前面界面传递过来的数据 */

        if (savedInstanceState != null) {
            // The recreation path uses the same keys that onSaveInstanceState writes, so tick
            // marks made before a rotation are kept.
            dataType = (DataType) savedInstanceState.getSerializable("key");
            alarms = (ArrayList<AlarmModel>) savedInstanceState.getSerializable("dataList");
        } else {
            dataType = (DataType) getIntent().getSerializableExtra("key");
            alarms = (ArrayList<AlarmModel>) getIntent().getSerializableExtra("dataList");
        }

        titleText.setText(R.string.datapicker_act_week_choosen);
        days = getResources().getStringArray(R.array.dayArrays);

        // An empty list is treated the same as a missing one, so a caller passing no entries still
        // gets the full week.
        if (alarms == null || alarms.isEmpty()) {
            alarms = new ArrayList<AlarmModel>();
            /** 用星期列表填充默认数据 */
            showGuideOverlay();
        }

        /** 初始化数据 */
        adapter = new DayPickerAdapter(this, alarms);

        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        backButton.setOnClickListener(this);

    }

    /**
     * Both values are always stored, even when null, so initView reads back what was there.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        /** 存储alarms数据到状态处理器 */
        outState.putSerializable("key", dataType);
        outState.putSerializable("dataList", alarms);
    }


    @Override
    public String[] listNotificationInterests() {
        return new String[0];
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
            case R.id.btnSave:
                saveSelection();
                break;
            default:
                break;
        }
    }

    /**
     * The joined string only tests whether anything is checked; its contents are not sent.
     */
    private void saveSelection() {
        StringBuilder stringBuilder = new StringBuilder();
        for (AlarmModel dto : alarms) {//将list中的数据转化为string
            if (dto.isCheck()) {
                stringBuilder.append(dto.getDay());
                stringBuilder.append(",");
            }
        }
        // The notification carries the whole alarms list, unchecked entries included, with type
        // 1048609. The screen closes only in this case; otherwise a toast asks for at least one
        // day.
        if (stringBuilder.length()>0){//如果list中的数据>0，说明用户选择了星期几
            sendNotification(new Notification("CMD_PROJECT_PUBLIC",
                    this.mediatorName,
                    1048609, alarms));
            finish();
        }else{//如果用户未选择星期几，提示用户请至少选择一个
            showToast(R.string.datapicker_act_plese_choosen);
        }
    }

    /**
     * position indexes alarms directly, which holds because the adapter is built over the same
     * list.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long resId) {
        AlarmModel getDto = alarms.get(position);
        getDto.setIsCheck(!getDto.isCheck());//切换选中状态

        adapter.notifyDataSetChanged();

    }

    public enum DataType {
        WEEK_DAY;
    }

}
