/*
 * Checks the rules that decide whether a backend step counts as done: consent before any request,
 * the server's uid taking precedence over the stored one, and failure codes leaving rows and
 * preferences unmarked. It also covers account replies and the update check. Each test gets a
 * fresh BackendServer on the stubs/server folder and reuses ServerJobsTest's static helpers for
 * starts, waits and lookups. Some tests stop the server on purpose to see a failed connection,
 * then start a new one so tearDown always has a server to stop.
 */
package com.lanvolia.heart;

import static com.lanvolia.heart.ServerJobsTest.app;
import static com.lanvolia.heart.ServerJobsTest.await;
import static com.lanvolia.heart.ServerJobsTest.dialog;
import static com.lanvolia.heart.ServerJobsTest.open;
import static com.lanvolia.heart.ServerJobsTest.rows;
import static com.lanvolia.heart.ServerJobsTest.serve;
import static com.lanvolia.heart.ServerJobsTest.session;
import static com.lanvolia.heart.ServerJobsTest.toast;
import static com.lanvolia.heart.ServerJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.AuthorizationActivity;
import com.lanvolia.heart.activity.common.LoginAct;
import com.lanvolia.heart.activity.common.NewFrameAct;
import com.lanvolia.heart.activity.common.RegisterAct;
import com.lanvolia.heart.activity.setting.AuthorizationContentAct;
import com.lanvolia.heart.activity.setting.GuideSexSettingAct;
import com.lanvolia.heart.authorization.AuthorizationDialog;
import com.lanvolia.heart.authorization.ConfirmAuthorizationDialog;
import com.lanvolia.heart.model.TbV3GpsTotalModel;
import com.lanvolia.heart.model.TbV3HeartRateModel;
import com.lanvolia.heart.model.TbV3SleepModel;
import com.lanvolia.heart.model.TbV3SportModel;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.BackendServer;

/** What decides success of each backend reply, and what is marked uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = serve(new File("stubs/server"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refusalSendsNothingUntilConsentIsGivenInTheSettings() throws Exception {
        ServerJobsTest.firstStart();
        dialog(AuthorizationDialog.class).findViewById(R.id.rly_authorizeDisgree).performClick();
        // This dialog button keeps the refusal instead of returning to the consent dialog.
        dialog(ConfirmAuthorizationDialog.class).findViewById(R.id.rly_know).performClick();
        // A second launch, which must not ask for a uid either.
        AppHost.launch();
        AppHost.idle(2000);
        Activity frame = open(NewFrameAct.class);
        // A plain sleep, since the check is that nothing arrives and there is no event to wait
        // for.
        Thread.sleep(500);
        assertFalse(PrefsUtil.getBoolean2(app(), "AUTHORIZATION", true));
        // Neither the uid nor the profile endpoint received a single request.
        assertEquals(0, server.received("linksmart_uid") + server.received("linksmart_userinfo"));

        Activity privacy = ServerJobsTest.fromProfile(frame, R.id.authorization, AuthorizationActivity.class);
        AppHost.click(privacy, R.id.authorization_content);
        Activity content = open(AuthorizationContentAct.class);
        assertEquals("file:///android_asset/html/authorization.html",
                shadowOf((WebView) content.findViewById(R.id.webView_authorization)).getLastLoadedUrl());
        // Agreeing from the settings page starts the same uid request and profile upload as the
        // first-start dialog.
        AppHost.click(content, R.id.rly_authorizeAgree);
        await(() -> server.count("linksmart_userinfo") > 0);
        assertTrue(session().getUid() > 1000);
        assertEquals(1, server.count("linksmart_userinfo"));
    }

    @Test
    public void laterStartAdoptsTheServersUidOrDropsAnUnknownOne() throws Exception {
        ServerJobsTest.earlierRun();
        int uid = session().getUid();
        // A stored uid 7 above the server's, which the server does not know for this device.
        session().setUid(uid + 7);
        AppHost.launch();
        // On launch the app takes the uid the server returns for this device.
        await(() -> session().getUid() == uid);
        assertEquals(uid, session().getUid());

        server.stop();
        // A fresh server on the same folder has not seen this device. The next launch then drops
        // the stored uid to 0.
        server = serve(new File("stubs/server"));
        AppHost.launch();
        await(() -> session().getUid() == 0);
        assertEquals(0, session().getUid());
    }

    @Test
    public void failureAnswerLeavesRowsUnmarked() throws Exception {
        ServerJobsTest.earlierRun();
        ServerJobsTest.storeRows();
        // The server now replies to every upload with code 1.
        server.uploadCode = 1;
        ServerJobsTest.laterStart();
        String[] methods = {"userinfo", "sport_hr", "sleep", "sport", "day_sport", "day_hr", "gps"};
        await(() -> java.util.Arrays.stream(methods).allMatch(m -> server.received("linksmart_" + m) > 0));
        for (String m : methods) {
            // Each method is still asked once, with no retry during this start.
            assertEquals(m, 1, server.received("linksmart_" + m));
        }
        for (Class<?> c : new Class<?>[]{TbV3HeartRateModel.class, TbV3SleepModel.class, TbV3SportModel.class,
                TbV3GpsTotalModel.class}) {
            // Nothing is marked reserved after a failure, not even the GPS total row.
            assertEquals(c.getName(), 0, rows(c, "reserved=1"));
        }
        // The sent markers in the preferences stay empty too.
        assertEquals("", PrefsUtil.getString2(app(), "UserEntryModel", ""));
        assertEquals("", PrefsUtil.getString2(app(), "SPORT_DAYS" + ServerJobsTest.BAND, ""));
        assertEquals("", PrefsUtil.getString2(app(), "HR_HOUR_DAYS" + ServerJobsTest.BAND, ""));
    }

    @Test
    public void accountRepliesSucceedOnlyWithCodeZero() throws Exception {
        for (int i = 0; i < 2; i++) {
            Activity register = AppHost.start(new Intent(app(), RegisterAct.class));
            type(register, R.id.etRegisterNameValue, "ann@mail.example");
            type(register, R.id.etRegisterPasswdNameValue, "secret1");
            AppHost.click(register, R.id.btnRegister);
            // The first registration finishes the screen. The second, with the same address, gets
            // "user exists" and the screen stays open.
            await(() -> toast().equals("user exists") || register.isFinishing());
            assertEquals(i == 0, register.isFinishing());
        }
        server.stop();
        Activity login = AppHost.start(new Intent(app(), LoginAct.class));
        type(login, R.id.etLoginNameValue, "ann@mail.example");
        type(login, R.id.etLoginPasswdNameValue, "secret1");
        AppHost.click(login, R.id.btnLogin);
        // With the server down, the log-in shows "HTTP -1" and stays open.
        await(() -> toast().startsWith("HTTP"));
        assertEquals("HTTP -1", toast());
        assertFalse(login.isFinishing());
        // A new server, so tearDown has one to stop.
        server = serve(new File("stubs/server"));
    }

    /** How often the app asked for a screen of that type since the last look. */
    private static int started(Class<?> type) {
        int found = 0;
        // Drains the whole queue of started activities. Intents with no component are skipped.
        for (Intent i; (i = shadowOf(MelsaviaMyApplication.sharedInstance()).getNextStartedActivity()) != null; ) {
            found += i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
        }
        return found;
    }

    @Test
    public void updateCheckPromptsOnlyForANewerVersion() throws Exception {
        // This launch grants no permissions, and the server offers the same version as installed.
        Activity splash = AppHost.launch();
        Thread.sleep(500);
        AppHost.idle(2500);
        // No update prompt for an equal version, and no guide screen asked for on this launch.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, started(GuideSexSettingAct.class));
        // Finishes the first splash before the second launch.
        splash.finish();

        // With the server down, the check fails without a prompt and the splash goes on to the
        // guide once.
        server.stop();
        AppHost.allowPermissions(AppHost.launch());
        Thread.sleep(500);
        AppHost.idle(2500);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, started(GuideSexSettingAct.class));
        // A new server, so tearDown has one to stop.
        server = serve(new File("stubs/server"));
    }
}
