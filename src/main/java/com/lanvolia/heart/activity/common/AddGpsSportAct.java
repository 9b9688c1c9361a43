/*
 * Hosts the GPS sport screen: it tints the status and navigation bars on KitKat and later, then
 * places one GPSSportFragment into gps_layout. The fragment is looked up by tag first, so after
 * recreation the one the fragment manager restored is kept instead of a second being added.
 */
package com.lanvolia.heart.activity.common;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.fragment.main.GPSSportFragment;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_add_gps_sport)
public class AddGpsSportAct extends IWOWNBaseAct {

    /**
     * Tag under which the fragment is added and later found again.
     */
    public static final String TAG_GPS = "TAG_GPS";
    private GPSSportFragment gpsFragment;

    @Override
    public void handNotification(INotification note) {

    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        // Only on KitKat and later; with fullScreen set, tinting is turned off for both bars and
        // resource 0 is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatusBar(!fullScreen);
            SystemBarTint tintManager = new SystemBarTint(this);
            tintManager.setStatusBarTintEnabled(!fullScreen);
            tintManager.setStatusBarTintResource(fullScreen ? 0 : R.color.color_gps_tip_blue);
            tintManager.setNavigationBarTintEnabled(!fullScreen);
            tintManager.setNavigationBarTintResource(fullScreen ? 0 : R.color.color_gps_tip_blue);
        }

        FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
        gpsFragment = (GPSSportFragment) getSupportFragmentManager().findFragmentByTag(TAG_GPS);
        if (gpsFragment == null) {
            gpsFragment = new GPSSportFragment();
            fr.add(R.id.gps_layout, gpsFragment, TAG_GPS);
        }
        // Committed even when nothing was added, leaving an empty transaction.
        fr.commit();
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }
}
