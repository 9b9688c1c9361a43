/*
 * Walks the start flows with assertions. Each test launches, grants the permissions asked for and
 * idles 2000 before it checks the first screen, then next() checks each following screen in turn.
 * The first test runs through the intro, log-in and the guide steps into the frame and its tabs.
 * The second presets the guide-done preference, so the frame is the first screen to follow.
 */
package com.lanvolia.heart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.DeviceBindNewAct;
import com.lanvolia.heart.activity.common.GuideAct;
import com.lanvolia.heart.activity.common.LoginAct;
import com.lanvolia.heart.activity.common.NewFrameAct;
import com.lanvolia.heart.activity.setting.GuideAgeSettingAct;
import com.lanvolia.heart.activity.setting.GuideDoneSettingAct;
import com.lanvolia.heart.activity.setting.GuideHeightSettingAct;
import com.lanvolia.heart.activity.setting.GuideSexSettingAct;
import com.lanvolia.heart.activity.setting.GuideWeightSettingAct;
import com.lanvolia.heart.fragment.main.ActivityFragment;
import com.lanvolia.heart.fragment.main.DeviceHomeFragment;
import com.lanvolia.heart.fragment.main.HomeFragment;
import com.lanvolia.heart.fragment.main.MeFragment;
import com.lanvolia.heart.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: permissions, splash, first-run intro, log-in and guide, main frame with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * If follow returns null, getClass throws NullPointerException, so a flow that ends early
     * fails here rather than in assertEquals.
     */
    private static Activity next(Class<?> expected) throws Exception {
        Activity screen = AppHost.follow();
        assertEquals(expected, screen.getClass());
        return screen;
    }

    /**
     * Returns the first visible fragment in the manager's list, or null when none is visible; if
     * two were visible, the earlier one would win.
     */
    private static Class<?> visibleTab(FragmentActivity frame) {
        for (Fragment f : frame.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f.getClass();
            }
        }
        return null;
    }

    @Test
    public void firstStartLeadsThroughTheIntroAndLogInBackToTheGuideAndTheMainFrame() throws Exception {
        Activity splash = AppHost.launch();
        AppHost.allowPermissions(splash);
        AppHost.idle(2000);
        Activity intro = next(GuideAct.class);
        ((ViewPager) intro.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        AppHost.click(intro, R.id.btnStart);
        assertTrue(intro.isFinishing());
        Activity login = next(LoginAct.class);
        // The next line expects backing out of log-in, rather than logging in, to lead into the
        // guide.
        login.onBackPressed();
        assertTrue(login.isFinishing());
        // On the sex step, clicking the men choice moves on, where the later steps use a next
        // button.
        AppHost.click(next(GuideSexSettingAct.class), R.id.llayoutMen);
        AppHost.click(next(GuideWeightSettingAct.class), R.id.nextButton);
        AppHost.click(next(GuideHeightSettingAct.class), R.id.nextButton);
        AppHost.click(next(GuideAgeSettingAct.class), R.id.nextButton);
        AppHost.click(next(GuideDoneSettingAct.class), R.id.nextButton);
        assertTrue(PrefsUtil.getBoolean2(AppHost.app(), "PARAM_GUIDE_SETTING_DONE", false));

        FragmentActivity frame = (FragmentActivity) next(NewFrameAct.class);
        // The bind screen follows the frame, yet the tab clicks below still go to the frame
        // itself.
        next(DeviceBindNewAct.class);
        // Home is the tab shown first.
        assertEquals(HomeFragment.class, visibleTab(frame));
        AppHost.click(frame, R.id.hisstoryButton);
        assertEquals(DeviceHomeFragment.class, visibleTab(frame));
        AppHost.click(frame, R.id.sleepButton);
        assertEquals(ActivityFragment.class, visibleTab(frame));
        AppHost.click(frame, R.id.cameraButton);
        assertEquals(MeFragment.class, visibleTab(frame));
    }

    @Test
    public void laterStartGoesStraightToTheMainFrame() throws Exception {
        // This has to come before launch so that the flag is already set when the start flow runs;
        // it is the same flag the first test sees the guide set.
        PrefsUtil.putBoolean2(AppHost.app(), "PARAM_GUIDE_SETTING_DONE", true);
        Activity splash = AppHost.launch();
        AppHost.allowPermissions(splash);
        AppHost.idle(2000);
        next(NewFrameAct.class);
    }
}
