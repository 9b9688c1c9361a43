/*
 * Builds a column of checkboxes: one close-all switch and one per app in APP_KEYS. Each change is
 * saved at once to preferences under the paired device's id and the switch's key. initView adds
 * the switches in order, and addSwitch wires each one to its stored value. The screen sends and
 * handles no notifications; the full app list opens in another screen.
 */
package com.lanvolia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PreferenceUtil;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 消息推送开关：按设备保存 MyNotificationListenerService 读取的 CLOSE_ALL（默认关）和各应用开关
 * （默认开）；其他应用在 APPListActivity 里单独设置。
 */
@ELayout(Layout = R.layout.activity_push_message)
public class PushMessageAct extends IWOWNBaseAct implements View.OnClickListener {

    /** Same order as R.array.pushAppNames. */
    private static final String[] APP_KEYS = {"FACEBOOK", "TWITTER", "WHATAPP", "SKYPE", "QQ", "WECHAT", "GMAIL"};

    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.title)
    private TextView titleText;
    @EWidget(id = R.id.pushLayout)
    private LinearLayout pushLayout;
    @EWidget(id = R.id.tvAppList)
    private TextView appListText;

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        titleText.setText(R.string.label_push);
        backButton.setOnClickListener(this);
        appListText.setOnClickListener(this);
        // Close-all starts off and every app switch starts on, until the user changes them for
        // this device.
        addSwitch("CLOSE_ALL", getString(R.string.push_close_all), false);
        // names[i] is read for each key, so R.array.pushAppNames must have at least as many
        // entries as APP_KEYS.
        String[] names = getResources().getStringArray(R.array.pushAppNames);
        for (int i = 0; i < APP_KEYS.length; i++) {
            addSwitch(APP_KEYS[i], names[i], true);
        }
    }

    private void addSwitch(final String key, String label, boolean def) {
        // The device id is read once, when the switch is built; later writes from that switch go
        // to the same device's entries.
        final String deviceId = MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId();
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setPadding(0, 24, 0, 24);
        box.setChecked(PreferenceUtil.getBooleanOrDefault(this, deviceId, key, def));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is written immediately; there is no separate save step.
                PreferenceUtil.putBoolean(PushMessageAct.this, deviceId, key, isChecked);
            }
        });
        pushLayout.addView(box);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                finish();
                break;
            case R.id.tvAppList:
                startActivity(new Intent(this, APPListActivity.class));
                break;
        }
    }

    @Override
    public void handNotification(INotification notification) {

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }
}
