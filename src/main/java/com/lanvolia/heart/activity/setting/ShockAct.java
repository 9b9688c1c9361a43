/*
 * Builds one radio button per shockArrays entry, checks the stored level, and on every change
 * saves the new level for the band and sends it. Button ids are the level plus one, so the checked
 * id alone gives the level.
 */
package com.lanvolia.heart.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.IWOWNBaseAct;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PreferenceUtil;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 震动设置：选中的档位（0 关闭 … 3 强）按设备保存为 "target_shock"，并以 1048647 发给手环。
 */
@ELayout(Layout = R.layout.activity_shock)
public class ShockAct extends IWOWNBaseAct implements RadioGroup.OnCheckedChangeListener {

    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.title)
    private TextView titleText;
    @EWidget(id = R.id.rgShock)
    private RadioGroup shockGroup;

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        titleText.setText(R.string.label_shock);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String deviceId = MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId();
        // A missing or unparsable stored value counts as level 0, the first button.
        int level = CommonUtil.parseIntOr(PreferenceUtil.getString(this, deviceId, "target_shock"), 0);
        String[] levels = getResources().getStringArray(R.array.shockArrays);
        for (int i = 0; i < levels.length; i++) {
            RadioButton button = new RadioButton(this);
            // Ids start at 1; for example, the third entry gets id 3 and stands for level 2.
            button.setId(i + 1);
            button.setText(levels[i]);
            shockGroup.addView(button);
        }
        // Checked before the listener is attached, so showing the stored level neither saves nor
        // sends it again.
        shockGroup.check(level + 1);
        shockGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Fires for each new selection, so every tap both saves and sends; there is no separate
        // confirm step.
        int level = checkedId - 1;
        PreferenceUtil.putDeviceString(this, MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(),
                "target_shock", String.valueOf(level));
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048647, level));
        showToast(R.string.datapicker_act_setting_success);
    }

    @Override
    public void handNotification(INotification notification) {

    }

    @Override
    public String[] listNotificationInterests() {
        // Registers no notification names; handNotification is left empty.
        return new String[0];
    }
}
