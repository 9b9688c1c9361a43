/*
 * Drives the app end to end under Robolectric against a local BackendServer that serves
 * stubs/server. The tests check what each backend job sends and what it leaves in the database,
 * the preferences and the UI. setUp starts a new server for each test,
 * newerAppIsDownloadedWithProgress swaps it for one on a temporary folder, and tearDown stops
 * whichever is current. The static helpers stage the app: earlierRun and storeRows write what a
 * previous run would have left, and firstStart, logIn or laterStart launch it through AppHost.
 * Background requests are waited for with await, which polls a condition, before asserting.
 */
package com.lanvolia.heart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.AuthorizationActivity;
import com.lanvolia.heart.activity.common.IgroePassWordAct;
import com.lanvolia.heart.activity.common.LoginAct;
import com.lanvolia.heart.activity.common.NewFrameAct;
import com.lanvolia.heart.activity.common.RegisterAct;
import com.lanvolia.heart.activity.common.UserInfoAct;
import com.lanvolia.heart.activity.setting.FeedBackAct;
import com.lanvolia.heart.authorization.AuthorizationDialog;
import com.lanvolia.heart.authorization.ConfirmAuthorizationDialog;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.model.TbV3GNSSModel;
import com.lanvolia.heart.model.TbV3GpsTotalModel;
import com.lanvolia.heart.model.TbV3HeartRateHourModel;
import com.lanvolia.heart.model.TbV3HeartRateModel;
import com.lanvolia.heart.model.TbV3PageBrowseModel;
import com.lanvolia.heart.model.TbV3SleepModel;
import com.lanvolia.heart.model.TbV3SportModel;
import com.lanvolia.heart.model.TbV3SportTotalModel;
import com.lanvolia.heart.model.entry.GpsToolModel;
import com.lanvolia.heart.service.DownService;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.GpsToolStore;
import com.lanvolia.heart.util.HttpRequester;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PhoneUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.SyncManager2;

import org.aiven.framework.controller.database.FinalDb;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/** The backend jobs from the app's start, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The band address used in the session, the device row, the data rows and the preference keys
     * that end in it, such as SPORT_DAYS + BAND.
     */
    static final String BAND = "C1:22:33:44:55:66";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Reassigned by newerAppIsDownloadedWithProgress, so tearDown stops the server the test ended
     * with.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = serve(new File("stubs/server"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the replacement on the test's port. Robolectric keeps the app's statics: the uid throttle starts anew as in a new process. */
    static BackendServer serve(File folder) throws Exception {
        // lastCheckTime is static, hence the null target below; a missing field makes
        // getDeclaredField throw, and the test fails before any server starts.
        java.lang.reflect.Field last = SyncManager2.class.getDeclaredField("lastCheckTime");
        last.setAccessible(true);
        last.set(null, 0L);
        BackendServer server = new BackendServer(folder);
        // The port is taken from the http.proxyPort system property.
        server.start(Integer.getInteger("http.proxyPort"));
        return server;
    }

    /** Waits (up to 5 s) for the app's background requests, letting the main thread run. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms sleep plus 10 ms of main-thread idling; on timeout it simply
        // returns, and the caller's assertions report the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppHost.idle(10);
        }
        // One more pause and idle after the condition holds, so main-thread work posted by the
        // last response has run before the caller asserts.
        Thread.sleep(100);
        AppHost.idle(10);
    }

    static Dialog dialog(Class<?> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Closed dialogs stay in ShadowDialog's list, so isShowing picks one still open; the
            // first match is returned, or null if there is none.
            if (type.isInstance(d) && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    /** Clicks the latest dialog's button showing the text. */
    static void clickDialog(String text) {
        for (View v : ShadowDialog.getLatestDialog().getWindow().getDecorView().getTouchables()) {
            // contentEquals compares characters whatever CharSequence the view holds; every
            // matching touchable is clicked, and no match clicks nothing without any error.
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                v.performClick();
            }
        }
        // Lets the work posted by the click run before the caller goes on.
        AppHost.idle(0);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String toast() {
        // With no toast yet this gives the string "null", so callers can compare it or call
        // startsWith with no null check.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Starts the next screen of that type the app asked for, skipping others. */
    static Activity open(Class<?> type) throws Exception {
        Intent next;
        // Each intent read is consumed: screens of other types met before the wanted one are
        // dropped and cannot be opened later.
        while ((next = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            if (type.getName().equals(next.getComponent().getClassName())) {
                return AppHost.start(next);
            }
        }
        throw new AssertionError("not started: " + type);
    }

    static Context app() {
        return AppHost.app();
    }

    static FinalDb db() {
        return MelsaviaMyApplication.sharedInstance().getFinalDb();
    }

    static Session session() {
        return MelsaviaMyApplication.sharedInstance().getSession();
    }

    static int rows(Class<?> table, String where) {
        return db().findAllByWhere(table, where).size();
    }

    /** First start: permissions, splash, the intro on top passed over, the guide, to the main frame. */
    static Activity firstStart() throws Exception {
        // Idling 2000 ms lets the splash's delayed work run.
        AppHost.allowPermissions(AppHost.launch());
        AppHost.idle(2000);
        // Drops the first started screen, so open below does not meet it.
        shadowOf(AppHost.app()).getNextStartedActivity();
        // llayoutMen first, then nextButton four times, each clicked on the screen AppHost.follow
        // returns at that moment.
        for (int id : new int[]{R.id.llayoutMen, R.id.nextButton, R.id.nextButton, R.id.nextButton, R.id.nextButton}) {
            AppHost.click(AppHost.follow(), id);
        }
        // Fails unless the last guide step asked for NewFrameAct.
        return open(NewFrameAct.class);
    }

    /** First start up to the log-in: permissions, splash, the intro's last page and its start button. */
    static Activity logIn() throws Exception {
        AppHost.allowPermissions(AppHost.launch());
        AppHost.idle(2000);
        Activity intro = AppHost.follow();
        ((ViewPager) intro.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        AppHost.click(intro, R.id.btnStart);
        return open(LoginAct.class);
    }

    /** What an earlier run left: guide done, consent given, the uid the server gave, a bound band. */
    static void earlierRun() throws Exception {
        PrefsUtil.putBoolean2(app(), "PARAM_GUIDE_SETTING_DONE", true);
        PrefsUtil.putBoolean2(app(), "FIRST_AUTHORIZATION", false);
        PrefsUtil.putBoolean2(app(), "AUTHORIZATION", true);
        // Body {"Device": id}, built from the host's device id.
        String device = "{\"Device\":\"" + PhoneUtil.getInstance().getDeviceId(app()) + "\"}";
        Session s = session();
        // A real synchronous request to the replacement; the uid is read from data.Uid of its
        // reply, so the server already knows this user when the app starts.
        s.setUid(new JSONObject(HttpRequester.postSync("linksmart_uid", device)).getJSONObject("data").getInt("Uid"));
        s.setSex("0");
        s.setBirth("1990-01-01");
        s.setBluetoothDeviceId(BAND);
        MelsaviaMyApplication.sharedInstance().setSession(s);
        // The uid is stored as text in the device row.
        db().save(new TbV3BraceletDeviceModel("P1", BAND, "P1", "1.2.3", "", "" + s.getUid(), "1"));
    }

    /** A later start: permissions, splash, the main frame. */
    static Activity laterStart() throws Exception {
        AppHost.allowPermissions(AppHost.launch());
        AppHost.idle(2000);
        return open(NewFrameAct.class);
    }

    /** Me tab → profile (UserInfoAct) → the row's screen. */
    static Activity fromProfile(Activity frame, int row, Class<?> screen) throws Exception {
        // The profile button lives in the Me fragment's view, so it is found through the fragment
        // manager by NewFrameAct.TAG_ME and not on the activity.
        AppHost.click(frame, R.id.cameraButton);
        ((FragmentActivity) frame).getSupportFragmentManager().findFragmentByTag(NewFrameAct.TAG_ME).getView()
                .findViewById(R.id.tvRight).performClick();
        // Idle, so the profile's start intent is recorded before open looks for it.
        AppHost.idle(0);
        AppHost.click(open(UserInfoAct.class), row);
        return open(screen);
    }

    @Test
    public void consentGetsAUserIdAndUploadsTheProfile() throws Exception {
        firstStart();
        // Appears on its own after the first start and loads the bundled HTML page.
        Dialog consent = dialog(AuthorizationDialog.class);
        assertEquals("file:///android_asset/html/authorization.html",
                shadowOf((WebView) consent.findViewById(R.id.webView_authorization)).getLastLoadedUrl());
        // Disagreeing and then re-authorizing on the confirmation brings the consent dialog back,
        // and agreeing there leads to the request awaited below.
        consent.findViewById(R.id.rly_authorizeDisgree).performClick();
        dialog(ConfirmAuthorizationDialog.class).findViewById(R.id.rly_reAuthorize).performClick();
        dialog(AuthorizationDialog.class).findViewById(R.id.rly_authorizeAgree).performClick();
        // The stored UserEntryModel preference is the sign awaited; a uid above 1000 and one
        // userinfo call are checked after it.
        await(() -> !PrefsUtil.getString2(app(), "UserEntryModel", "").isEmpty());
        assertTrue(session().getUid() > 1000);
        assertEquals(1, server.count("linksmart_userinfo"));
    }

    /** Stored rows of each kind, as the band's sync leaves them; yesterday's day totals. */
    static String storeRows() throws Exception {
        // Every row is dated 2024-05-01 (20240501) except the day total, which carries yesterday's
        // date; the GPS total keeps default values.
        String uid = String.valueOf(session().getUid());
        String yesterday = DateUtils.offsetDate(DateUtils.getToday(), 1);
        db().save(new TbV3HeartRateModel(0, BAND, uid, 600, 660, 50, 60, 0, 0, 0, 0, 50, 0, 0, 0, 0, 120, 0, 0, 0, 0,
                18, 2024, 5, 1, 20240501, 0));
        db().save(new TbV3SleepModel(uid, 1, BAND, 30, "band", 2024, 5, 1, 18, 1380, 1440, "0", "0", 20240501));
        db().save(new TbV3SportModel(uid, 2, BAND, "band", 120, 50, 2024, 5, 1, 18, 600, 660,
                "{\"activity\":60,\"step\":5000}", "0", "0", 20240501));
        TbV3SportTotalModel day = new TbV3SportTotalModel();
        day.setBluetoothDeviceId(BAND);
        day.setDate(Long.parseLong(yesterday));
        db().save(day);
        TbV3HeartRateHourModel hour = new TbV3HeartRateHourModel();
        hour.setBluetoothDeviceId(BAND);
        hour.setYear(2024);
        hour.setMonth(5);
        hour.setDay(1);
        hour.setHeartRateArray("[70,72,75]");
        db().save(hour);
        db().save(new TbV3GpsTotalModel());
        return yesterday;
    }

    @Test
    public void storedRowsAreUploadedAndMarked() throws Exception {
        earlierRun();
        String yesterday = storeRows();
        // the first upload finds the server busy (503, no body) and is sent again
        server.busyUploads = 1;
        laterStart();
        // Waits for the last marks: the GPS total flagged reserved=1, yesterday in SPORT_DAYS and
        // any entry in HR_HOUR_DAYS.
        await(() -> rows(TbV3GpsTotalModel.class, "reserved=1") == 1
                && PrefsUtil.getString2(app(), "SPORT_DAYS" + BAND, "").contains(yesterday)
                && !PrefsUtil.getString2(app(), "HR_HOUR_DAYS" + BAND, "").isEmpty());
        for (String m : new String[]{"userinfo", "sport_hr", "sleep", "sport", "day_sport", "day_hr", "gps"}) {
            // Exactly one counted call for each of the seven endpoints.
            assertEquals(m, 1, server.count("linksmart_" + m));
        }
        for (Class<?> c : new Class<?>[]{TbV3HeartRateModel.class, TbV3SleepModel.class, TbV3SportModel.class}) {
            // reserved=1 is the upload mark, and one row of each kind was stored.
            assertEquals(c.getName(), 1, rows(c, "reserved=1"));
        }
        // The hour row's 2024, 5, 1 comes back as the date string 20240501 inside a JSON array.
        assertEquals("[\"20240501\"]", PrefsUtil.getString2(app(), "HR_HOUR_DAYS" + BAND, ""));
    }

    @Test
    public void gnssPointsOfAMinuteAreUploadedSpreadThroughIt() throws Exception {
        // One GNSS row for 10:05 on 2024-05-01 holding three points, plus a GpsToolModel entry for
        // its pending range.
        earlierRun();
        // as the band's sync leaves them: three points of 10:05 and their pending index range
        db().save(new TbV3GNSSModel(BAND, "" + session().getUid(), 2024, 5, 1, 10, 5, 0, 1, 3, 0, 605, 20240501,
                "[[113.95,22.55,0,5],[113.96,22.56,0,6],[113.97,22.57,0,7]]"));
        GpsToolStore.getInstance().saveGpsTool(new GpsToolModel(0, 1, 20240501, BAND, false, System.currentTimeMillis()), app());
        laterStart();
        await(() -> server.count("linksmart_gps") > 0);
        Map<String, List<JsonObject>> uploads = ReflectionHelpers.getField(server, "uploads");
        // The gps field of the first upload is itself a JSON string, parsed here into an array of
        // points.
        JSONArray points = new JSONArray(uploads.get("linksmart_gps").get(0).get("gps").getAsString());
        // Calendar.MAY is month 4 in GregorianCalendar, while the rows store May as 5; the time is
        // taken in the default time zone and turned into seconds.
        long minute = new GregorianCalendar(2024, Calendar.MAY, 1, 10, 5).getTimeInMillis() / 1000;
        for (int k = 0; k < 3; k++) {
            // Three points in one minute lie 20 s apart: with 10:05:00 as t, the expected Time
            // values are t, t + 20 and t + 40.
            assertEquals(minute + 20 * k, points.getJSONObject(k).getLong("Time"));
        }
    }

    @Test
    public void usageStatisticsAreUploadedAndCleared() throws Exception {
        earlierRun();
        String yesterday = DateUtils.offsetDate(DateUtils.getToday(), 1);
        // Yesterday's action counts sit in a preference whose key is the date string.
        PrefsUtil.putString2(app(), yesterday, "{\"3\":{\"actId\":3,\"actOfNum\":2}}");
        // A 5-second browse record that starts a day back and is dated yesterday.
        long start = System.currentTimeMillis() - 86400000L;
        db().save(new TbV3PageBrowseModel("com.lanvolia.heart.fragment.main.HomeFragment", start, start + 5000,
                Long.parseLong(yesterday)));
        // The click after start is what the asserts below expect to find counted today as actId
        // 10.
        AppHost.click(laterStart(), R.id.cameraButton);
        await(() -> server.count("linksmart_stat_browse") > 0 && server.count("linksmart_stat_act") > 0
                && rows(TbV3PageBrowseModel.class, "date=" + DateUtils.getToday()) > 0);
        // After the upload, yesterday's preference is emptied and its browse rows deleted, while
        // today's stay.
        assertEquals("", PrefsUtil.getString2(app(), yesterday, ""));
        assertTrue(PrefsUtil.getString2(app(), DateUtils.getToday(), "").contains("{\"actId\":10,\"actOfNum\":1}"));
        assertEquals(0, rows(TbV3PageBrowseModel.class, "date=" + yesterday));
        assertEquals(1, rows(TbV3PageBrowseModel.class, "date=" + DateUtils.getToday()));
        assertEquals(1, rows(TbV3PageBrowseModel.class, "pageName='com.lanvolia.heart.fragment.main.HomeFragment'"));
        Map<String, List<JsonObject>> uploads = ReflectionHelpers.getField(server, "uploads");
        // Yesterday's counts are sent unchanged inside the stat string.
        assertTrue(uploads.get("linksmart_stat_act").get(0).get("stat").getAsString().contains("{\"actId\":3,\"actOfNum\":2}"));
    }

    @Test
    public void feedbackIsPostedOnlyWithText() throws Exception {
        earlierRun();
        Activity feedback = fromProfile(laterStart(), R.id.feedback, FeedBackAct.class);
        // With empty content this only shows the contnt_isEmpty toast; the count of one below
        // shows nothing was posted.
        AppHost.click(feedback, R.id.tvRight);
        assertEquals(feedback.getString(R.string.contnt_isEmpty), toast());
        type(feedback, R.id.et_content, "The band lost its time.");
        type(feedback, R.id.et_email, "ann@mail.example");
        AppHost.click(feedback, R.id.tvRight);
        await(() -> server.count("linksmart_feedback") > 0);
        assertEquals(1, server.count("linksmart_feedback"));
        // A posted feedback closes the screen.
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void serverDataIsDeletedAndLocalDataExported() throws Exception {
        earlierRun();
        Activity frame = laterStart();
        // Waits for the profile upload, so the server holds this user's data to delete.
        await(() -> server.count("linksmart_userinfo") > 0);
        Activity privacy = fromProfile(frame, R.id.authorization, AuthorizationActivity.class);
        AppHost.click(privacy, R.id.clean_data);
        clickDialog("OK");
        // The uid drops to 0 once the deletion is done, and the server's userinfo count is then
        // back to 0.
        await(() -> session().getUid() == 0);
        assertEquals(0, server.count("linksmart_userinfo"));
        // The default of true makes this pass only if false was written.
        assertTrue(!PrefsUtil.getBoolean2(app(), "AUTHORIZATION", true));
        assertEquals(privacy.getString(R.string.clean_success), toast());
        AppHost.click(privacy, R.id.copy_data);
        clickDialog("OK");
        // The export folder under external storage holds the database copy and the preferences as
        // XML.
        File export = new File(Environment.getExternalStorageDirectory(), "Android/data/com.lanvolia.heart/Export");
        assertTrue(new File(export, "Sport.db").length() > 0);
        assertTrue(new String(Files.readAllBytes(new File(export, "share_pref.xml").toPath())).contains("AUTHORIZATION"));
    }

    @Test
    public void registerLogsInAndPasswordCanBeReset() throws Exception {
        Activity first = logIn();
        AppHost.click(first, R.id.btnRegister);
        Activity register = open(RegisterAct.class);
        type(register, R.id.etRegisterNameValue, "ann@mail.example");
        type(register, R.id.etRegisterPasswdNameValue, "secret1");
        AppHost.click(register, R.id.btnRegister);
        // Registering finishes the log-in screen as well as the register screen, and the main
        // frame is started.
        await(first::isFinishing);
        assertTrue(register.isFinishing());
        open(NewFrameAct.class);

        // A second start to the log-in gives a new screen for the reset steps.
        Activity login = logIn();
        AppHost.click(login, R.id.tvIgorePassword);
        Activity reset = open(IgroePassWordAct.class);
        type(reset, R.id.etRegisterNameValue, "ann@mail.example");
        type(reset, R.id.etRegisterPasswdNameValue, "secret2");
        AppHost.click(reset, R.id.btnRegister);
        await(reset::isFinishing);
        // The first reset reports its success as a toast.
        assertEquals(reset.getString(R.string.igore_pass_word_act_update_password_success), toast());
        // reset again with a new password of 5 characters: the warning, and the password stays secret2
        AppHost.click(login, R.id.tvIgorePassword);
        Activity again = open(IgroePassWordAct.class);
        type(again, R.id.etRegisterNameValue, "ann@mail.example");
        type(again, R.id.etRegisterPasswdNameValue, "short");
        AppHost.click(again, R.id.btnRegister);
        assertEquals(again.getString(R.string.igore_pass_word_act_new_password), toast());
        type(login, R.id.etLoginNameValue, "ann@mail.example");
        type(login, R.id.etLoginPasswdNameValue, "secret1");
        AppHost.click(login, R.id.btnLogin);
        // The old password must fail: a toast starting with "wrong" appears and the log-in screen
        // stays open.
        await(() -> toast().startsWith("wrong"));
        assertTrue(!login.isFinishing());
        type(login, R.id.etLoginPasswdNameValue, "secret2");
        AppHost.click(login, R.id.btnLogin);
        await(login::isFinishing);
        open(NewFrameAct.class);
    }

    @Test
    public void newerAppIsDownloadedWithProgress() throws Exception {
        // A copy of stubs/server whose data.json has "1.0" changed to "1.1", plus a 300000-byte
        // archive of zeros under files.
        File folder = tmp.newFolder();
        new File(folder, "files").mkdir();
        Files.write(new File(folder, "data.json").toPath(), new String(Files.readAllBytes(
                new File("stubs/server/data.json").toPath())).replace("\"1.0\"", "\"1.1\"").getBytes());
        Files.write(new File(folder, "files/app.apk").toPath(), new byte[300000]);
        server.stop();
        // The old server is stopped first so that the new one can take the same port.
        server = serve(folder);
        // The download needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.allowPermissions(AppHost.launch());
        // Waits for the update prompt the version check raises.
        await(() -> ShadowDialog.getLatestDialog() != null);
        AppHost.idle(2000);
        assertNull(AppHost.follow()); // the prompt holds the splash
        // Cleared, so the next started service read is the one the OK button starts.
        shadowOf(AppHost.app()).clearStartedServices();
        clickDialog("OK");
        Intent down = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(DownService.class.getName(), down.getComponent().getClassName());

        // the host's package manager reads the downloaded archive as this app, signed alike
        String path = MelsaviaMyApplication.DATA_BASE_SAVE_PATH + "/app_update.apk";
        PackageInfo archive = new PackageInfo();
        archive.packageName = app().getPackageName();
        // The same signature is set on the archive and on the installed package, so the two match.
        archive.signatures = new Signature[]{new Signature("0102")};
        shadowOf(app().getPackageManager()).setPackageArchiveInfo(path, archive);
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(archive.packageName).signatures = archive.signatures;
        // Robolectric does not run started services by itself, so the service is built from the
        // intent the app sent.
        DownService service = Robolectric.buildService(DownService.class, down).create().get();
        await(() -> shadowOf(service).isStoppedBySelf());
        // Notification 120001 is the finished download, and FLAG_AUTO_CANCEL makes a tap dismiss
        // it.
        Notification done = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(120001);
        assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The whole 300000-byte archive was saved at the update path.
        assertEquals(300000, new File(path).length());
        Intent install;
        // Started screens are read until one carries the package-archive MIME type, the install
        // request; if none is left, install is null and the loop throws.
        do {
            install = shadowOf(AppHost.app()).getNextStartedActivity();
        } while (!"application/vnd.android.package-archive".equals(install.getType()));
    }
}
