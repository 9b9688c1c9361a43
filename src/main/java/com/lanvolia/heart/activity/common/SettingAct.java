/*
 * Hosts SettingFragment in R.id.setting_layout under TAG_SETTING, and neither sends nor handles
 * notifications.
 */
package com.lanvolia.heart.activity.common;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.fragment.main.SettingFragment;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 手环设置：承载 SettingFragment（它自带标题栏，返回时结束本界面）。
 */
@ELayout(Layout = R.layout.activity_setting)
public class SettingAct extends IWOWNBaseAct {

    /**
     * Tag under which the fragment is added and found again after the screen is recreated.
     */
    public static final String TAG_SETTING = "TAG_SETTING";

    @Override
    public void handNotification(INotification note) {

    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        // A restored activity already holds the fragment under the tag.
        if (getSupportFragmentManager().findFragmentByTag(TAG_SETTING) == null) {
            // Without the check, a recreated screen would stack a second SettingFragment over the
            // restored one.
            FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
            fr.add(R.id.setting_layout, new SettingFragment(), TAG_SETTING);
            fr.commit();
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }
}
