/*
 * Runs the app end to end under Robolectric against a local backend server and a test band object.
 * The bound case writes the band into the session, the device table and the preferences before
 * launch. After launch, the test builds the services the app asked to start and connects the band
 * through the app's reconnect scan. From the Device tab, each test works a settings screen the way
 * a user would, then checks three things together: what was stored in preferences or the database,
 * the packets the band received (matched on the command byte at index 2), and the payloads posted
 * on the framework bus. The settle and link helpers pump the main looper between short sleeps, so
 * work posted from background threads runs before the asserts.
 */
package com.lanvolia.heart;

import static com.lanvolia.heart.AppHost.app;
import static com.lanvolia.heart.AppHost.click;
import static com.lanvolia.heart.AppHost.follow;
import static com.lanvolia.heart.AppHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.util.SparseBooleanArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.NewFrameAct;
import com.lanvolia.heart.dao.BraceletDeviceDao;
import com.lanvolia.heart.dao.DrinkDao;
import com.lanvolia.heart.dao.SportGroupManager;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.model.TbV3DrinkModel;
import com.lanvolia.heart.model.TbV3SportGroupModel;
import com.lanvolia.heart.service.BluetoothService;
import com.lanvolia.heart.service.BraceletService;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.melsavia.android_melsavia_ble.a.a.c;
import com.melsavia.android_melsavia_ble.core.BleManager;
import com.melsavia.android_melsavia_ble.core.d;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.net.bitmap.tsz.utils.BitmapUtils;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import server.BackendServer;

/** Bracelet settings reached from the Device tab, with a band bound in a run before and connected by the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The band's address; it keys the per-device preferences (MAC + "_target_..."), the entry in
     * the alarm JSON object, and the device row.
     */
    private static final String MAC = "C1:22:33:44:55:66";
    private BackendServer server;
    private Bracelet band;
    /**
     * Services the app started, built by start; tearDown destroys each one, and some tests call
     * startCommand on the BluetoothService entry to run its next tick.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Every RES_PROJECT_PUBLIC notification seen after deviceTab registers its mediator, read back
     * by sent.
     */
    private final List<INotification> bus = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(new File("stubs/server"));
        // The port comes from the http.proxyPort system property.
        server.start(Integer.getInteger("http.proxyPort"));
        band = new Bracelet("P1", MAC);
    }

    @After
    public void tearDown() {
        // The services are destroyed before the server stops, so nothing they run on teardown
        // meets a closed server.
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        d.a(app()).g();
        c.a().c();
        server.stop();
    }

    /** A run before left a P1J5 band bound (or none); the app starts and the host runs the services it starts. */
    @SuppressWarnings("unchecked")
    private NewFrameAct start(boolean bound) throws Exception {
        if (bound) {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            session.setUid(1001);
            session.setBluetoothDeviceId(MAC);
            session.setBluetoothDeviceName("P1");
            MelsaviaMyApplication.sharedInstance().setSession(session);
            BraceletDeviceDao.getInstance().save(new TbV3BraceletDeviceModel("P1", MAC, "P1J5", "1.0", "2024-01-01", "1001", "1"));
            PrefsUtil.putBoolean2(app(), "isbind", true);
        }
        // Set whether or not a band is bound.
        PrefsUtil.putBoolean2(app(), "PARAM_GUIDE_SETTING_DONE", true);
        AppHost.allowPermissions(AppHost.launch());
        idle(2000);
        // The first activity started after launch is the main frame.
        NewFrameAct frame = (NewFrameAct) follow();
        // With no band bound, one more screen is started on top of the frame and is followed too.
        if (!bound) {
            follow();
        }
        // Cleared so that later reads of started activities see only those caused by a test's own
        // steps; the camera test reads the capture intent this way.
        shadowOf(app()).clearNextStartedActivities();
        Intent next;
        // Robolectric records service starts without running them, so each recorded intent is
        // built by its class name, created, given startCommand(0, 1) and kept for tearDown.
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            services.add(Robolectric.buildService(type, next).create().startCommand(0, 1));
        }
        settle();
        return frame;
    }

    /** The band accepts the app's link; the app's 1 s watch timer then marks it connected. */
    private void link() throws Exception {
        // Both waits are bounded: at about 0.3 s per settle, that is roughly 15 s for the band to
        // accept and 30 s for the app to report a connection. A band that never links therefore
        // reaches the asserts instead of hanging.
        for (int i = 0; i < 50 && !band.accept(); i++) {
            settle();
        }
        for (int i = 0; i < 100 && !MelsaviaMyApplication.sharedInstance().getStateModel().isConnect(); i++) {
            settle();
        }
        // One more round after the connect flag is set, so the work posted on connection runs.
        settle();
    }

    /** The Device tab with the band connected through the app's reconnect scan. */
    private NewFrameAct deviceTab() throws Exception {
        NewFrameAct frame = start(true);
        // The band has to advertise for the app's reconnect scan to find it.
        band.advertise();
        link();
        click(frame, R.id.hisstoryButton);
        // Registered only after the connection, so bus holds just what the screens post; the
        // interest list admits RES_PROJECT_PUBLIC alone, and exceptions are ignored.
        Facede.getInstance().registerMediator("SettingsJobsTest", new Facede.Mediator() {
            public String[] listNotificationInterests() {
                return new String[]{"RES_PROJECT_PUBLIC"};
            }

            public void handNotification(INotification n) {
                bus.add(n);
            }

            public void handleException(SoftException e) {
            }
        });
        // Connection traffic is dropped, so written finds only packets caused by the test's own
        // steps.
        band.written.clear();
        return frame;
    }

    private Activity settings() throws Exception {
        return open(deviceTab(), R.id.device_setting);
    }

    private static void settle() throws InterruptedException {
        // Ten rounds of a 30 ms sleep followed by idle(0) give background threads time to post and
        // then run what they posted, about 300 ms in all.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            idle(0);
        }
    }

    private Object sent(int type) {
        Object obj = null;
        // The ternary keeps the last match, so the result is the newest payload of that type, or
        // null if none arrived.
        for (INotification n : bus) {
            obj = n.getType() == type ? n.getObj() : obj;
        }
        return obj;
    }

    private byte[] written(int command) {
        byte[] last = null;
        for (byte[] p : band.written) {
            // The mask reads the command byte as unsigned; for example, a stored byte of -64
            // compares as 0xc0. The last matching packet wins, and the result is null when there
            // is none.
            last = (p[2] & 0xff) == command ? p : last;
        }
        return last;
    }

    private static String alarms() throws Exception {
        // param_json holds one object keyed by band address, whose value is that band's alarm list
        // as a JSON string; optString gives "" when the band has no entry.
        return new JSONObject(PrefsUtil.getString(app(), "param_json", "{}")).optString(MAC);
    }

    private static Activity open(Activity from, int id) throws Exception {
        click(from, id);
        return follow();
    }

    /** The user comes back to a screen. */
    private static void back(Activity to) {
        // A pause followed by a resume makes the screen refresh as if the user had returned to it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(to);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
        idle(0);
    }

    private static void giveResult(Activity from, Activity to) {
        // The result code and intent set by from are delivered to to, with from's own launch
        // intent standing as the request.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle(0);
    }

    private static View dialog() {
        // The latest dialog's decor view, so its child views can be searched or clicked.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search in child order. The loop ends at once when root itself matches or has
        // no children, and the first match found is returned.
        for (int i = 0; !type.isInstance(root) && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(root) ? (T) root : null;
    }

    @Test
    public void generalSettingsAreStoredPerDeviceAndSent() throws Exception {
        Activity setting = settings();
        // The gesture switch is stored under the band's prefix and sent immediately.
        click(setting, R.id.fanzhuanCheckBox);
        assertTrue(PrefsUtil.getBoolean(app(), MAC + "_target_gesture", false));
        // the settings packet: flags in key order from byte 4, flag 1 the gesture switch
        assertEquals(1, written(0x02)[5]);
        // The unit row opens a dialog; clicking chosen_photo in it selects English units, which is
        // flag 2, at byte 6.
        click(setting, R.id.yingzhiLayout);
        dialog().findViewById(R.id.chosen_photo).performClick();
        idle(0);
        assertTrue(PrefsUtil.getBoolean(app(), MAC + "_target_yingzhi", false));
        assertTrue(AppHost.texts(setting).contains(setting.getString(R.string.english_unit)));
        assertEquals(1, written(0x02)[6]);
        // the phone's language changes: the next screen resumed sends the settings again
        band.written.clear();
        // Changes the configuration locale; the app picks it up when the next screen resumes.
        RuntimeEnvironment.setQualifiers("de");
        open(setting, R.id.alarmLayout);
        assertEquals("de", PrefsUtil.getString(app(), "Language", ""));
        // The unit flag survives in the resent packet.
        assertEquals(1, written(0x02)[6]);
    }

    @Test
    public void alarmIsAddedToggledAndSent() throws Exception {
        Activity list = open(settings(), R.id.alarmLayout);
        Activity add = open(list, R.id.tvRight);
        Activity days = open(add, R.id.repeatLayout);
        ((ListView) days.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        ((ListView) days.findViewById(R.id.listView)).performItemClick(null, 6, 6);
        // List positions 0 and 6 were clicked, which are Monday (bit 6) and Sunday (bit 0);
        // position p maps to bit 6 − p.
        click(days, R.id.btnSave);
        click(add, R.id.timeLayout);
        find(dialog(), TimePicker.class).setHour(7);
        find(dialog(), TimePicker.class).setMinute(30);
        pressOk();
        // Saving the alarm closes the add screen.
        click(add, R.id.tvRight);
        assertTrue(add.isFinishing());
        // Monday (bit 6) and Sunday (bit 0), switched on (bit 7); the band gets the flag and the days apart
        assertEquals("[{\"id\":\"0\",\"hour\":\"7\",\"minute\":\"30\",\"week\":\"193\"}]", alarms());
        // The packet holds id 0, the on flag 1, the day bits 65 (193 without the on bit 128), hour
        // 7 and minute 30.
        assertArrayEquals(Bracelet.packet(0x15, 0, 1, 65, 7, 30), written(0x15));
        ListView alarms = list.findViewById(R.id.listView);
        assertEquals(1, alarms.getCount());
        // Switches the alarm off through the checkbox of a row built by the list's adapter.
        alarms.getAdapter().getView(0, null, alarms).findViewById(R.id.checkBox).performClick();
        idle(0);
        // Switched off, the on flag becomes 0 and the stored week becomes 65, which is 193 − 128.
        assertArrayEquals(Bracelet.packet(0x15, 0, 0, 65, 0, 0), written(0x15));
        assertTrue(alarms().contains("\"week\":\"65\""));
    }

    @Test
    public void sedentaryReminderAndVibrationAreStoredAndSent() throws Exception {
        Activity setting = settings();
        Activity sit = open(setting, R.id.jiuZuoLayout);
        ((CompoundButton) sit.findViewById(R.id.cbSedentary)).setChecked(true);
        // Saved after only ticking the switch, so the default times are sent.
        click(sit, R.id.tvRight);
        // 8 and 23 sit where the stored START_HOUR and END_HOUR land in the re-bind test, which
        // turns 9 and 18 into 9, 0, 18; 0xff sits where its week value of 255 lands.
        assertArrayEquals(Bracelet.packet(0x17, 8, 0, 23, 0, 0, 0xff), written(0x17));
        // Returning to settings refreshes the sedentary row to show the "open" text.
        back(setting);
        assertTrue(AppHost.texts(setting).contains(setting.getString(R.string.open)));
        Activity shock = open(setting, R.id.ShockLayout);
        ((RadioGroup) shock.findViewById(R.id.rgShock)).check(3);
        idle(0);
        // Checking the radio button with id 3 stores "2".
        assertEquals("2", PrefsUtil.getString(app(), MAC + "_target_shock", ""));
        // type 2 (vibration), the level, 6
        assertArrayEquals(Bracelet.packet(0x03, 2, 2, 6), written(0x03));
        // the segment list (no screen sends it) and the service's command params
        Facede.getInstance().sendNotification(new org.aiven.framework.model.controlMode.imp.Notification(
                "CMD_PROJECT_PUBLIC", "", 1048646, new ArrayList<>(List.of(1, 5))));
        // Calls the service directly; its six arguments appear in the same order in the 0x05
        // packet.
        BraceletService.getInstance(app()).sendCommandParams(1, 22, 8, 0, 1, 1);
        settle();
        // After type 3 and two zero bytes, the packet carries the posted segment list [1, 5].
        assertArrayEquals(Bracelet.packet(0x03, 3, 0, 0, 1, 5), written(0x03));
        assertArrayEquals(Bracelet.packet(0x05, 1, 22, 8, 0, 1, 1), written(0x05));
    }

    /** Fills the reminder screen and saves it: the text, a date days from today, 0:00. */
    private void saveReminder(Activity add, String text, int days) {
        ((EditText) add.findViewById(R.id.etPushContent)).setText(text);
        // The time is left untouched in this helper, so unless a test set it beforehand, the
        // reminder is at 0:00.
        click(add, R.id.tvCustomDate);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // The picker takes a zero-based month, the same form Calendar returns.
        find(dialog(), DatePicker.class).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        pressOk();
        click(add, R.id.tvRight);
    }

    @Test
    public void drinkReminderIsStoredListedAndSent() throws Exception {
        Activity list = open(settings(), R.id.customPushMsgLayout);
        Activity add = open(list, R.id.tvRight);
        // The time is picked before saveReminder fills in the text and the date.
        click(add, R.id.tvCustomTime);
        find(dialog(), TimePicker.class).setHour(7);
        find(dialog(), TimePicker.class).setMinute(30);
        pressOk();
        saveReminder(add, "Water", 1);
        assertTrue(add.isFinishing());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // One is added because Calendar months are zero-based; for example, index 0 is sent as 1.
        int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH) + 1, dom = day.get(Calendar.DAY_OF_MONTH);
        // year (2 bytes), month, day, hour, minute, the text after its length
        assertArrayEquals(Bracelet.packet(0x09, y >> 8, y, m, dom, 7, 30, 5, 'W', 'a', 't', 'e', 'r'), written(0x09));
        // The saved reminder is read back from the rows with enable value 2.
        assertEquals("Water", DrinkDao.getInstance().findByEnable(2).get(0).getPushContent());
        // Going back to the list refreshes it so the new row shows.
        back(list);
        ListView reminders = list.findViewById(R.id.listView);
        assertEquals(1, reminders.getCount());
        // opened from the list, the date picker closed unchosen, moved to 8:15 and saved: the drink
        // reminder of the new time on its own date
        reminders.performItemClick(null, 0, 0);
        Activity edit = follow();
        click(edit, R.id.tvCustomDate);
        // Cancelling the date dialog leaves the stored date in place.
        ShadowDialog.getLatestDialog().cancel();
        idle(0);
        click(edit, R.id.tvCustomTime);
        find(dialog(), TimePicker.class).setHour(8);
        find(dialog(), TimePicker.class).setMinute(15);
        pressOk();
        click(edit, R.id.tvRight);
        // The edit packet 0x0a carries the reminder's own date and the new time, with no text.
        assertArrayEquals(Bracelet.packet(0x0a, y >> 8, y, m, dom, 8, 15), written(0x0a));
        idle(300);
        // The month stays the same after the deferred work runs.
        assertEquals(m, DrinkDao.getInstance().findByEnable(2).get(0).getMonth());
    }

    @Test
    public void reminderDateKeepsItsMonthWhenOnlyTheDayIsChanged() throws Exception {
        Activity add = open(open(settings(), R.id.customPushMsgLayout), R.id.tvRight);
        click(add, R.id.tvCustomDate);
        Calendar day = Calendar.getInstance();
        // Forty days is longer than any month, so the chosen date is always in a later month than
        // today.
        day.add(Calendar.DAY_OF_MONTH, 40);
        find(dialog(), DatePicker.class).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        pressOk();
        // opened again on the chosen date, only the day is moved to the 1st
        click(add, R.id.tvCustomDate);
        DatePicker picker = find(dialog(), DatePicker.class);
        // The picker reopens on the chosen date; moving only the day to 1 checks that the chosen
        // month is saved, not the current one.
        picker.updateDate(picker.getYear(), picker.getMonth(), 1);
        pressOk();
        ((EditText) add.findViewById(R.id.etPushContent)).setText("Water");
        click(add, R.id.tvRight);
        TbV3DrinkModel saved = DrinkDao.getInstance().findByEnable(2).get(0);
        assertEquals(Arrays.asList(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, 1),
                Arrays.asList(saved.getYear(), saved.getMonth(), saved.getDay()));
    }

    @Test
    public void newSportGoalShowsItsReminderIn24HourTime() throws Exception {
        // The 24-hour setting is stored per band, under its address.
        PreferenceUtil.putBoolean(app(), MAC, "target_hour", true);
        Activity add = open(open(deviceTab(), R.id.target_setting), R.id.tvRight);
        click(add, R.id.layoutRemind);
        TimePicker picker = find(dialog(), TimePicker.class);
        assertTrue(picker.is24HourView());
        picker.setHour(19);
        picker.setMinute(30);
        pressOk();
        assertEquals("19:30", ((TextView) add.findViewById(R.id.tvRemindTimeValue)).getText().toString());
    }

    @Test
    public void sportGoalIsStoredSentAndReminded() throws Exception {
        Activity add = open(open(deviceTab(), R.id.target_setting), R.id.tvRight);
        // Position 1 in the type list gives sport type 2.
        Activity types = open(add, R.id.layoutSportType);
        ((ListView) types.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        // Robolectric does not deliver activity results by itself, so the result is handed back by
        // hand.
        giveResult(types, add);
        Activity count = open(add, R.id.layoutSportTime);
        // Confirming the count screen unchanged gives a count of 50.
        click(count, R.id.btnSure);
        giveResult(count, add);
        // Clicking all seven day rows gives a week mask of 127.
        for (int id : new int[]{R.id.layoutMonday, R.id.layoutTuesday, R.id.layoutWednesday, R.id.layoutThursday,
                R.id.layoutFriday, R.id.layoutSaturday, R.id.layoutSunday}) {
            click(add, id);
        }
        ((CompoundButton) add.findViewById(R.id.ivSportRemindRight)).setChecked(true);
        // Waits out the last seconds of a minute, so the minute picked below is still current when
        // the service's tick runs.
        while (Calendar.getInstance().get(Calendar.SECOND) > 55) {
            Thread.sleep(200);
        }
        click(add, R.id.layoutRemind);
        find(dialog(), TimePicker.class).setHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        find(dialog(), TimePicker.class).setMinute(Calendar.getInstance().get(Calendar.MINUTE));
        pressOk();
        click(add, R.id.btnSure);
        assertTrue(add.isFinishing());
        // The new goal is read at index 1 of this band's goal list.
        TbV3SportGroupModel goal = SportGroupManager.getInstance().listByDevice("1001", MAC).get(1);
        assertEquals(2, goal.getSportType());
        assertEquals(50, goal.getCount());
        assertEquals(127, goal.getWeekRepeat());
        // a goal packet for each day, ending with the sit-up goal: 15 kcal (50 x 0.3), type 2
        assertEquals(7, Collections.frequency(band.commands(), 0x1c));
        byte[] p = written(0x1c);
        assertArrayEquals(new byte[]{15, 0, 2}, Arrays.copyOfRange(p, p.length - 3, p.length));
        // the service's next tick finds the reminder due
        for (ServiceController<?> service : services) {
            if (service.get() instanceof BluetoothService) {
                service.startCommand(0, 2);
            }
        }
        // Gives the tick time to post its notification.
        Thread.sleep(300);
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) add.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            shown.add(String.valueOf(shadowOf(n).getContentText()));
        }
        assertTrue(shown.contains(add.getString(R.string.clock_time_title, add.getString(R.string.sport_situp))));
    }

    @Test
    public void bandIsRenamedAndGetsAPictureFromTheCamera() throws Exception {
        Activity name = open(settings(), R.id.bindLayout);
        click(name, R.id.iv_device);
        dialog().findViewById(R.id.make_photo).performClick();
        // the camera app writes its photo behind the uri it was given
        Intent capture = shadowOf(app()).getNextStartedActivity();
        // The photo file is written where the app looks for it: DeviceLogo.jpg in the "camera"
        // disk cache folder.
        try (FileOutputStream out = new FileOutputStream(new File(BitmapUtils.getDiskCacheDir(app(), "camera"), "DeviceLogo.jpg"))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data, so the app has to read the file it named.
        shadowOf(name).receiveResult(capture, Activity.RESULT_OK, null);
        Activity clip = follow();
        // External storage is marked as mounted so the cropped image can be saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(clip, R.id.rightImageView);
        idle(500);
        settle();
        assertTrue(clip.isFinishing());
        // The payload of this notification type is the path of the saved image.
        String path = (String) sent(1048639);
        assertTrue(new File(path).length() > 0);
        ((EditText) name.findViewById(R.id.etDeviceName)).setText("Runner");
        click(name, R.id.tvRight);
        TbV3BraceletDeviceModel row = BraceletDeviceDao.getInstance().findByDeviceId("1001", MAC);
        assertEquals("Runner", row.getBluetoothDeviceName());
        assertEquals(path, row.getPath());
        // The session is also persisted under PARAM_SESSION with the new name and picture.
        Session session = (Session) PrefsUtil.getObject(app(), "PARAM_SESSION");
        assertEquals("Runner", session.getBluetoothDeviceName());
        assertEquals(path, session.getDeviceImagePath());
    }

    @Test
    @Config(shadows = EndCall.class)
    public void bandKeysWorkTheCameraFindThePhoneAndEndCalls() throws Exception {
        // the camera row is hidden in this flavour; its handler still opens the camera screen
        Activity mirror = open(deviceTab(), R.id.smart_camera);
        // Entering the camera screen sends 0x40 with value 1 to the band.
        assertArrayEquals(Bracelet.packet(0x40, 1), written(0x40));
        SurfaceView preview = find(mirror.findViewById(R.id.layout), SurfaceView.class);
        // Registers one camera so the screen can open it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The fake surface holder never reports creation, so each callback is called by hand.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The band's 0x40 packet with 1 takes a photo.
        band.send(Bracelet.packet(0x40, 1));
        settle();
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), mirror.getString(R.string.app_name));
        // list() is null until the album folder exists; the wait is bounded at 20 settles.
        for (int i = 0; i < 20 && album.list() == null; i++) {
            settle();
        }
        assertEquals(1, album.list().length);
        // With 2, the phone vibrates and plays R.raw.song once the 600 ms of idle time has run.
        band.send(Bracelet.packet(0x40, 2));
        settle();
        idle(600);
        assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(shadowOf(BraceletService.getInstance(app()).getSoundPool()).wasResourcePlayed(R.raw.song));
        // With 9, the current call is ended through the telecom manager.
        band.send(Bracelet.packet(0x40, 9));
        settle();
        assertEquals(1, EndCall.ended);
    }

    /** The phone's telecom service, counting the calls it is asked to end. */
    @Implements(TelecomManager.class)
    public static class EndCall extends ShadowTelecomManager {
        /**
         * Static so the test can read the count; it is raised on each endCall.
         */
        static int ended;

        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    @Test
    public void alarmsAreAtMostSixAndKeepTheirWeekdayBits() throws Exception {
        JSONArray six = new JSONArray();
        for (int id = 0; id < 6; id++) {
            // Six alarms, all days and on (255), fill every slot.
            six.put(new JSONObject().put("id", "" + id).put("hour", "6").put("minute", "0").put("week", "255"));
        }
        PrefsUtil.putString(app(), "param_json", new JSONObject().put(MAC, six.toString()).toString());
        Activity list = open(settings(), R.id.alarmLayout);
        // A seventh alarm is refused with a toast.
        click(list, R.id.tvRight);
        assertEquals(list.getString(R.string.alerm_more), toast());
        // deleting alarm 2 clears its slot on the band
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 2, 2);
        click(follow(), R.id.btnDelete);
        // Deleting alarm 2 sends its id with every other byte zeroed.
        assertArrayEquals(Bracelet.packet(0x15, 2, 0, 0, 0, 0), written(0x15));
        assertEquals(5, ((ListView) list.findViewById(R.id.listView)).getCount());
        Activity add = open(list, R.id.tvRight);
        // Saving with no repeat days set is refused.
        click(add, R.id.tvRight);
        assertEquals(add.getString(R.string.please_setting_repeat_date), toast());
        Activity days = open(add, R.id.repeatLayout);
        // Saving the day list with nothing chosen is refused.
        click(days, R.id.btnSave);
        assertEquals(days.getString(R.string.datapicker_act_plese_choosen), toast());
        ((ListView) days.findViewById(R.id.listView)).performItemClick(null, 5, 5);
        // Position 5 is Saturday, bit 1.
        click(days, R.id.btnSave);
        click(add, R.id.tvRight);
        // the free id 2 is taken again; Saturday is bit 1
        assertArrayEquals(new byte[]{2, 1, 2}, Arrays.copyOfRange(written(0x15), 4, 7));
        assertTrue(alarms().contains("\"week\":\"130\""));
    }

    @Test
    public void remindersAreAtMostFourADayAndTwentyInAll() throws Exception {
        // Twenty stored rows at 8 o'clock with minute i: the first four are tomorrow and the other
        // sixteen are two days ahead.
        for (int i = 0; i < 20; i++) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, i < 4 ? 1 : 2);
            DrinkDao.getInstance().save(new TbV3DrinkModel("1001", MAC, 1, day.get(Calendar.YEAR),
                    day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), 8, i, "", "Water"));
        }
        Activity add = open(open(settings(), R.id.customPushMsgLayout), R.id.tvRight);
        // A text of only a space counts as empty.
        saveReminder(add, " ", 1);
        assertEquals(add.getString(R.string.input_push_content), toast());
        // Today at 0:00 has already passed.
        saveReminder(add, "Walk", 0);
        assertEquals(add.getString(R.string.input_push_date_and_time), toast());
        // Tomorrow already holds four reminders.
        saveReminder(add, "Walk", 1);
        assertEquals(add.getString(R.string.maximum_number_of_times), toast());
        // Three days ahead the day is free, but the total of twenty is reached, so nothing is
        // stored or sent.
        saveReminder(add, "Walk", 3);
        assertEquals(add.getString(R.string.schedules_total), toast());
        assertEquals(20, DrinkDao.getInstance().findByEnable(2).size());
        assertNull(written(0x09));
    }

    @Test
    public void aBandBoundAgainGetsItsStoredSitReminder() throws Exception {
        // A sit reminder stored for this address before binding, a JSON string inside the JSON
        // object: 9 to 18, week value 255.
        PrefsUtil.putString(app(), "param_jiuzuo_json", "{\"" + MAC + "\":\"{\\\"alerm_week_day\\\":255,\\\"START_HOUR\\\":9,\\\"END_HOUR\\\":18}\"}");
        // Starts with no band bound, so the app shows its scan screen.
        start(false);
        List<Activity> open = MelsaviaMyApplication.sharedInstance().getActivityListInstance();
        // The scan results appear in the newest activity's layout.
        ViewGroup found = open.get(open.size() - 1).findViewById(R.id.layout);
        idle(1000);
        band.advertise();
        // Waits up to 50 settles for the band to appear as a row.
        for (int i = 0; i < 50 && found.getChildCount() == 0; i++) {
            settle();
        }
        found.getChildAt(0).performClick();
        List<View> buttons = dialog().getTouchables();
        // Presses the last touchable view of the dialog the row opens.
        buttons.get(buttons.size() - 1).performClick();
        link();
        idle(4000);
        // The stored hours and week value reach the band once it is bound again.
        assertArrayEquals(Bracelet.packet(0x17, 9, 0, 18, 0, 0, 0xff), written(0x17));
    }

    @Test
    public void sportCheckOfANewBandIsShownAndSentOn() throws Exception {
        // the general settings the app hands to the bracelet layer
        SparseBooleanArray[] flags = new SparseBooleanArray[1];
        // The static instance is swapped before settings opens, so every settings packet built
        // afterwards goes through the override.
        Field instance = BleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new d() {
            @Override
            public byte[] a(SparseBooleanArray sent, int x, int y, int language, int z, int w) {
                // The override records the flags passed in and returns what the superclass call
                // returns.
                flags[0] = sent;
                return super.a(sent, x, y, language, z, w);
            }
        });
        Activity setting = settings();
        // A new band starts with the sport check switch tagged as on.
        assertEquals(true, setting.findViewById(R.id.checkSportCheckBox).getTag());
        click(setting, R.id.fanzhuanCheckBox);
        // Flag 10 carries the sport check switch.
        assertTrue(flags[0].get(10));
        click(setting, R.id.checkSportCheckBox);
        assertFalse(PrefsUtil.getBoolean(app(), MAC + "_target_check_sport", true));
        assertFalse(flags[0].get(10));
    }

    private static void sportGroup(int weekRepeat, int clockTime) {
        TbV3SportGroupModel group = new TbV3SportGroupModel();
        group.setUid("1001");
        group.setBluetoothDeviceId(MAC);
        group.setSportType(1);
        group.setClockSwitch(1);
        group.setWeekRepeat(weekRepeat);
        group.setClockTime(clockTime);
        SportGroupManager.getInstance().save(group);
    }

    /**
     * The reminder (notification 1996) that the service's tick shows at that time of January 1970, then dismissed. The
     * alarm package is instrumented, so its System.currentTimeMillis follows Robolectric's clock.
     */
    private String remindedAt(int day, int hour, int minute, int second) throws Exception {
        Calendar at = Calendar.getInstance();
        // Clearing zeroes the milliseconds, and the calendar then uses the default time zone.
        at.clear();
        at.set(1970, Calendar.JANUARY, day, hour, minute, second);
        // The test fails if the clock cannot be set; each test calls this with times in forward
        // order.
        assertTrue(SystemClock.setCurrentTimeMillis(at.getTimeInMillis()));
        for (ServiceController<?> service : services) {
            if (service.get() instanceof BluetoothService) {
                service.startCommand(0, 2);
            }
        }
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to about a second for the reminder to appear.
        for (int i = 0; i < 10 && shadowOf(manager).getNotification(1996) == null; i++) {
            Thread.sleep(100);
        }
        Notification shown = shadowOf(manager).getNotification(1996);
        // Cancelled so that the next call sees only a notification its own tick posts.
        manager.cancel(1996);
        return shown == null ? null : String.valueOf(shadowOf(shown).getContentText());
    }

    @Test
    @Config(instrumentedPackages = "com.lanvolia.heart.alarm")
    public void sportRemindersFireAtTheirTimeEachDay() throws Exception {
        // 124 sets bits 6 to 2, which are Monday to Friday; 7:30 is 450 minutes.
        sportGroup(124, 7 * 60 + 30); // Monday to Friday
        // Every day, at 1080 minutes.
        sportGroup(127, 18 * 60);
        start(true);
        String walk = app().getString(R.string.clock_time_title, app().getString(R.string.sport_walking));
        assertEquals(walk, remindedAt(5, 7, 30, 0)); // Monday
        // A second tick later in the same minute shows nothing.
        assertNull(remindedAt(5, 7, 30, 15));
        assertEquals(walk, remindedAt(5, 18, 0, 0));
        assertEquals(walk, remindedAt(6, 7, 30, 0));
        // Saturday is bit 1, which is not in 124, but the every-day 18:00 goal still fires below.
        assertNull(remindedAt(10, 7, 30, 0)); // Saturday
        assertEquals(walk, remindedAt(10, 18, 0, 0));
    }
}
