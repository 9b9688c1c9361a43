/*
 * Robolectric tests that drive the app's screens from launch to check three areas: profile edits
 * saved to the session and sent to a connected bracelet, the intro pager, and the list of stored
 * bracelets. previousRun seeds the state that lets launch reach the main frame, and userInfo walks
 * from there to the profile screen. edit and done share the field asked: edit records the editor's
 * intent, and done later hands the editor's result back for that same intent, so each done must
 * follow its edit. drag and turn produce slow touch gestures for pagers, wheels and the sleep
 * picker, and the bus list records framework notifications for later asserts.
 */
package com.lanvolia.heart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.GuideAct;
import com.lanvolia.heart.activity.common.LoginAct;
import com.lanvolia.heart.activity.common.NewFrameAct;
import com.lanvolia.heart.activity.common.SettingAct;
import com.lanvolia.heart.activity.common.UserInfoAct;
import com.lanvolia.heart.dao.BraceletDeviceDao;
import com.lanvolia.heart.fragment.main.BraceletDeviceListFragment;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.service.BluetoothService;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.SessionHelper;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import server.BackendServer;

/** J22 edit the profile, J45 intro pager, J46 stored bracelets. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Two bracelet addresses: the first is the bound device in previousRun, and the list tests
     * switch to the second.
     */
    private static final String MAC = "12:34:56:78:9A:BC";
    private static final String MAC2 = "12:34:56:78:9A:CD";
    private BackendServer backend;
    /**
     * The intent most recently started for a result; edit sets it and done and the avatar flow
     * replay results against it.
     */
    private Intent asked;
    /** The bus notifications RES_PROJECT_PUBLIC seen: type and object. */
    private final List<Object[]> bus = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A stub backend serves files under stubs/server on the port taken from the http.proxyPort
        // system property.
        backend = new BackendServer(new File("stubs/server"));
        backend.start(Integer.getInteger("http.proxyPort"));
        // Registered before every test and removed in tearDown so a mediator from an earlier test
        // never keeps adding to bus.
        Facede.getInstance().registerMediator("ProfileJobsTest", new Facede.Mediator() {
            public String[] listNotificationInterests() {
                return new String[]{"RES_PROJECT_PUBLIC"};
            }

            // Keeps the type and object of each RES_PROJECT_PUBLIC notification in arrival order;
            // tests scan them after acting.
            public void handNotification(INotification n) {
                bus.add(new Object[]{n.getType(), n.getObj()});
            }

            public void handleException(SoftException e) {
            }
        });
    }

    @After
    public void tearDown() {
        Facede.getInstance().removeMediator("ProfileJobsTest");
        backend.stop();
    }

    /** What an earlier run leaves: guide done, a profile, a bound bracelet. */
    private static void previousRun() {
        // Profile base values the worked asserts start from: height 170 and weight 70, which
        // become 175 and 68 after the wheel turns, and a sleep target of 480, which becomes 510.
        Session s = new Session();
        s.setSex("0");
        s.setBirth("1990-05-01");
        s.setAge("35");
        s.setHeight("170");
        s.setWeight("70");
        s.setTargetSteps(15000);
        s.setTargetSleep(480);
        s.setNick_name("Kim");
        s.setBluetoothDeviceId(MAC);
        s.setBluetoothDeviceName("I6HR");
        MelsaviaMyApplication.sharedInstance().setSession(s);
        // With the guide marked done and a device bound, launch goes to the main frame; the intro
        // test skips this and lands on GuideAct.
        PrefsUtil.putBoolean2(AppHost.app(), "PARAM_GUIDE_SETTING_DONE", true);
        PrefsUtil.putBoolean2(AppHost.app(), "isbind", true);
    }

    /** Start, permissions, splash, then Me tab -> tvRight -> UserInfoAct. */
    private static Activity userInfo() throws Exception {
        // Permissions are granted and two seconds are idled so the splash can move on before
        // follow takes the next screen.
        Activity splash = AppHost.launch();
        AppHost.allowPermissions(splash);
        AppHost.idle(2000);
        FragmentActivity frame = (FragmentActivity) AppHost.follow();
        // The Me tab is selected through this button before its fragment is looked up by
        // NewFrameAct.TAG_ME.
        AppHost.click(frame, R.id.cameraButton);
        Fragment me = frame.getSupportFragmentManager().findFragmentByTag(NewFrameAct.TAG_ME);
        me.getView().findViewById(R.id.tvRight).performClick();
        AppHost.idle(0);
        Activity info = AppHost.follow();
        assertEquals(UserInfoAct.class, info.getClass());
        return info;
    }

    /** Taps a row of the profile screen and starts the screen it asks for with startActivityForResult. */
    private Activity edit(Activity info, int row) throws Exception {
        AppHost.click(info, row);
        // The profile screen opens each editor for a result, so the intent is taken from the
        // started-for-result queue and then started by hand.
        asked = shadowOf(info).getNextStartedActivityForResult().intent;
        return AppHost.start(asked);
    }

    /** Taps a button of the editor and hands its result back to the profile screen. */
    private void done(Activity info, Activity editor, int button) {
        AppHost.click(editor, button);
        assertTrue(editor.isFinishing());
        // Robolectric does not deliver results between activities on its own, so the editor's code
        // and intent are replayed onto the profile screen, and an idle lets it react.
        shadowOf(info).receiveResult(asked, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppHost.idle(0);
    }

    /** A finger drag across the view, slow enough not to fling. */
    private static void drag(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        // Down at the centre, two moves spread over a second, and up after two seconds, so
        // velocity stays low and the view scrolls by the drag distance instead of flinging.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        AppHost.idle(0);
    }

    /** Turns a picker wheel by whole entries (positive: to later entries). */
    private static void turn(View wheel, int entries) {
        // A wheel is assumed to show five entries per view height, so a drag of height/5 moves one
        // entry; the negative dy drags upward. Example: turning 5 entries drags one full height
        // and moves height 170 to 175.
        drag(wheel, 0, -entries * wheel.getHeight() / 5f);
    }

    private static Session stored() {
        return SessionHelper.getSession(AppHost.app());
    }

    private static byte[] lastProfilePacket(Bracelet bracelet) {
        byte[] last = null;
        for (byte[] p : bracelet.written) {
            // Keeps the last packet whose third byte is 0x21, so the result is the newest such
            // packet, or null if none was written.
            last = p[2] == 0x21 ? p : last;
        }
        return last;
    }

    @Test
    public void profileEditedFromTheMeTabIsSavedAndSentToTheConnectedBracelet() throws Exception {
        previousRun();
        Bracelet bracelet = new Bracelet("I6HR", MAC);
        Activity info = userInfo();
        // The Bluetooth service is created and started by hand; after an idle the bracelet must
        // accept the connection, and five more seconds let the link settle.
        Robolectric.buildService(BluetoothService.class).create().startCommand(0, 1);
        AppHost.idle(1000);
        assertTrue(bracelet.accept());
        AppHost.idle(5000);

        // Opening the name editor and finishing without typing must leave the stored nickname
        // unchanged.
        Activity editor = edit(info, R.id.ivName);
        done(info, editor, R.id.name_finish);
        assertEquals("Kim", stored().getNick_name());
        editor = edit(info, R.id.ivName);
        ((EditText) editor.findViewById(R.id.etName)).setText("Mia");
        done(info, editor, R.id.name_finish);

        // Cleared so that the 0x21 check and lastProfilePacket see only packets caused by the
        // edits below.
        bracelet.written.clear();
        editor = edit(info, R.id.ivGender);
        done(info, editor, R.id.llayoutWomen);
        // A gender change alone must already send a 0x21 packet to the connected bracelet.
        assertTrue(bracelet.commands().contains(0x21));
        editor = edit(info, R.id.ivHeight);
        turn(editor.findViewById(R.id.weelView), 5);
        done(info, editor, R.id.preButton);
        editor = edit(info, R.id.ivWeight);
        turn(editor.findViewById(R.id.weelView), -2);
        done(info, editor, R.id.preButton);
        editor = edit(info, R.id.ivAge);
        // The first child of the date picker is turned five entries, which moves the birth year
        // five years later, as the birth assert expects.
        turn(((ViewGroup) editor.findViewById(R.id.timePickerView)).getChildAt(0), 5);
        done(info, editor, R.id.preButton);
        editor = edit(info, R.id.ivSleepTerget);
        // One picker step is taken as 12 dp converted to pixels; dragging three steps left raises
        // the sleep target from 480 to 510 minutes, shown as 8H30M.
        float tick = 12 * editor.getResources().getDisplayMetrics().density;
        drag(editor.findViewById(R.id.sleep_picker), -3 * tick, 0);
        done(info, editor, R.id.preButton);

        Session s = stored();
        assertEquals("Mia", s.getNick_name());
        assertEquals("1", s.getSex());
        assertEquals("175", s.getHeight());
        assertEquals("68", s.getWeight());
        // Age is computed from today's date so the expected value stays correct whatever day the
        // test runs.
        String age = "" + Period.between(LocalDate.of(1995, 5, 1), LocalDate.now()).getYears();
        assertEquals(age, s.getAge());
        assertEquals("1995-05-01", s.getBirth());
        assertEquals(510, s.getTargetSleep());
        // The new sleep target is also expected, as a string, in the preference under the key
        // target_stepses.
        assertEquals("510", PrefsUtil.getString2(AppHost.app(), "target_stepses", ""));
        assertTrue(AppHost.texts(info).containsAll(List.of("Mia", "175cm", "68kg", age, "8H30M")));
        // Index 4 holds sex, 5 height, 6 weight and 7 age. Height is read unsigned because 175 is
        // stored as the signed byte -81 and & 0xff brings it back to 175.
        byte[] p = lastProfilePacket(bracelet);
        assertEquals(1, p[4]);
        assertEquals(175, p[5] & 0xff);
        assertEquals(68, p[6]);
        assertEquals(age, "" + p[7]);

        // External storage is marked mounted so the avatar flow can use files there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.click(info, R.id.ivIcon);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlay_album).performClick();
        asked = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
        // A real 4x4 JPEG is written so the app can decode the picked file before it asks for a
        // crop.
        jpeg(picked);
        shadowOf(info).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        asked = shadowOf(info).getNextStartedActivityForResult().intent;
        // After the pick, the app must ask for a crop, and its EXTRA_OUTPUT uri names where the
        // cropped image goes.
        assertEquals("com.android.camera.action.CROP", asked.getAction());
        Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(out.getPath()));
        shadowOf(info).receiveResult(asked, Activity.RESULT_OK, new Intent());
        // Once the crop returns OK, the session's avatar url must be the crop's output path.
        assertEquals(out.getPath(), stored().getUrl());
    }

    @Test
    public void meTabAvatarOpensTheAlbumOnceStorageIsAllowed() throws Exception {
        previousRun();
        Activity splash = AppHost.launch();
        AppHost.allowPermissions(splash);
        AppHost.idle(2000);
        FragmentActivity frame = (FragmentActivity) AppHost.follow();
        // Permission is withdrawn after launch, so tapping the album must first ask for it again.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE); // taken back in the system settings
        AppHost.click(frame, R.id.cameraButton);
        Fragment me = frame.getSupportFragmentManager().findFragmentByTag(NewFrameAct.TAG_ME);
        me.getView().findViewById(R.id.ivHead).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlay_album).performClick();
        // Granting on the frame resumes the pending album action without another tap.
        AppHost.allowPermissions(frame);
        // the album pick is the latest screen asked for
        assertEquals(Intent.ACTION_PICK, shadowOf(frame).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void imperialProfileIsShownConvertedStoredMetricAndKeptLocalWithoutBracelet() throws Exception {
        previousRun();
        // This preference, keyed by the bound address, switches the profile to inches and pounds.
        // Example: 170 cm shows as 66.93in and 70 kg as 154.32lb.
        PreferenceUtil.putBoolean(AppHost.app(), MAC, "target_yingzhi", true);
        Activity info = userInfo();
        assertTrue(AppHost.texts(info).containsAll(List.of("66.93in", "154.32lb")));
        Activity editor = edit(info, R.id.ivHeight);
        turn(editor.findViewById(R.id.weelView), 5);
        done(info, editor, R.id.preButton);
        // 175 cm shows as 68.9in, while the stored height stays in centimetres and the untouched
        // weight stays 70.
        assertTrue(AppHost.texts(info).contains("68.9in"));
        assertEquals("175", stored().getHeight());
        assertEquals("70", stored().getWeight());
        // No bracelet is connected here, so neither bus type 256 nor 1048580 may appear while the
        // profile is edited.
        for (Object[] n : bus) {
            assertFalse((int) n[0] == 256 || (int) n[0] == 1048580);
        }
    }

    private static void jpeg(File file) throws Exception {
        try (FileOutputStream os = new FileOutputStream(file)) {
            // A 4x4 ARGB bitmap compressed at quality 90 makes the smallest valid image file the
            // flows need.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
    }

    @Test
    public void introPagerLeadsThroughThreePagesToItsStartButton() throws Exception {
        // No previousRun here, so the guide is not done and launch leads to GuideAct.
        AppHost.allowPermissions(AppHost.launch());
        AppHost.idle(2000);
        Activity guide = AppHost.follow();
        assertEquals(GuideAct.class, guide.getClass());
        ViewPager pager = guide.findViewById(R.id.viewPager);
        swipe(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.v_dot2).getVisibility());
        swipe(pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, guide.findViewById(R.id.v_dot0).getVisibility());
        AppHost.click(guide, R.id.btnStart);
        assertTrue(guide.isFinishing());
        assertEquals(LoginAct.class, AppHost.follow().getClass());
    }

    /** A swipe to the next page, and the frames that let the page settle. */
    private static void swipe(ViewPager pager) {
        // Dragging left across 70% of the width is far enough for the pager to settle on the next
        // page.
        drag(pager, -0.7f * pager.getWidth(), 0);
        AppHost.idle(1000);
        // After the idle, two scroll computations let the pager's scroller reach its end so
        // getCurrentItem reflects the new page.
        pager.computeScroll();
        pager.computeScroll();
    }

    private static void storeBracelet(String name, String mac, String enable) {
        // The sixth field, "0", is the value enable and the other lookups pass as the first
        // argument of findByDeviceId; the last argument, "1" or "0", marks the device in use or
        // not.
        BraceletDeviceDao.getInstance().save(new TbV3BraceletDeviceModel(name, mac, "", "", "2024-01-02", "0", enable));
    }

    private static String enable(String mac) {
        // Reads the enable flag of the stored device with this address; throws if no such row
        // exists.
        return BraceletDeviceDao.getInstance().findByDeviceId("0", mac).getEnable();
    }

    @Test
    public void storedBraceletsSwitchTheActiveOneAndDeleteOnlyUnusedOnes() throws Exception {
        previousRun();
        storeBracelet("I6HR", MAC, "1");
        storeBracelet("I5", MAC2, "0");
        // A plain FragmentActivity hosts the list fragment so it can be tested without the app's
        // own screens.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BraceletDeviceListFragment()).commitNow();
        AppHost.idle(0);
        ListView list = host.findViewById(R.id.listView);
        assertTrue(AppHost.texts(host).containsAll(List.of("I6HR", "I5", host.getString(R.string.using))));

        // Position 2 is the unused second bracelet; tapping it asks in a dialog whether to switch.
        list.performItemClick(list.getChildAt(2), 2, 2);
        AppHost.idle(0);
        // The dialog's OK button is found by its text in the window's view tree.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.getString(android.R.string.ok));
        AppHost.idle(0);
        HashMap<?, ?> connect = null;
        // Keeps the latest notification of type 1048597; its object is a map whose device_id names
        // the device to connect.
        for (Object[] n : bus) {
            if ((int) n[0] == 1048597) {
                connect = (HashMap<?, ?>) n[1];
            }
        }
        assertEquals(MAC2, connect.get("device_id"));
        assertEquals("1", enable(MAC2));
        assertEquals("0", enable(MAC));
        assertEquals(MAC2, stored().getBluetoothDeviceId());

        // Tapping the row that is now in use opens SettingAct instead of the switch dialog.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(SettingAct.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());

        // Deleting the device in use is refused with a toast; deleting the now unused first
        // bracelet removes it from the store and the list.
        rowRight(list, 2).performClick();
        AppHost.idle(0);
        assertEquals(host.getString(R.string.not_delete_using_device), ShadowToast.getTextOfLatestToast());
        rowRight(list, 1).performClick();
        AppHost.idle(0);
        assertNull(BraceletDeviceDao.getInstance().findByDeviceId("0", MAC));
        assertEquals(1, BraceletDeviceDao.getInstance().findAll().size());
        assertFalse(AppHost.texts(host).contains("I6HR"));
    }

    private static View rowRight(ListView list, int position) {
        // getChildAt indexes only visible rows, so the adapter position is shifted by the first
        // visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.item_right);
    }

    private static boolean clickText(View v, String text) {
        // contentEquals compares with any CharSequence, so styled text matches as well; the
        // click's own result is returned.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.performClick();
        }
        // Depth-first: stops at the first matching descendant and returns false when none matches.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void imperialProfileKeepsHeightAndWeightWhenOnlyTheNameChanges() throws Exception {
        previousRun();
        Session s = MelsaviaMyApplication.sharedInstance().getSession();
        s.setHeight("180");
        s.setWeight("85");
        MelsaviaMyApplication.sharedInstance().setSession(s);
        // In imperial mode, saving only a name must not convert height and weight, so 180 and 85
        // are stored unchanged.
        PreferenceUtil.putBoolean(AppHost.app(), MAC, "target_yingzhi", true);
        Activity info = userInfo();
        Activity editor = edit(info, R.id.ivName);
        ((EditText) editor.findViewById(R.id.etName)).setText("Mia");
        done(info, editor, R.id.name_finish);
        assertEquals("Mia", stored().getNick_name());
        assertEquals("180", stored().getHeight());
        assertEquals("85", stored().getWeight());
    }

    @Test
    public void storedBraceletRowsShowTheirModel() throws Exception {
        previousRun();
        // This row has a model and a version; the other row has empty ones.
        BraceletDeviceDao.getInstance().save(new TbV3BraceletDeviceModel("I6HR", MAC, "I6HR-2", "1.0.3", "2024-01-02", "0", "1"));
        storeBracelet("I5", MAC2, "0");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BraceletDeviceListFragment()).commitNow();
        AppHost.idle(0);
        List<String> texts = AppHost.texts(host);
        // A stored model is shown as it is, an empty one as the unknow_model string, and the
        // version never appears.
        assertTrue(texts.containsAll(List.of("I6HR-2", host.getString(R.string.unknow_model))));
        assertFalse(texts.contains("1.0.3"));
    }
}
