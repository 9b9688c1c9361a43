/*
 * Runs the app's bracelet features end to end on Robolectric. A local BackendServer answers the
 * network calls, a Bracelet fakes the device, and a mediator on the Facede bus records
 * notification types in bus. Tests build their state with the helpers in a fixed order:
 * boundBefore first when a binding should already exist, then start, then hostServices, then link.
 * settle covers real time, which the app's own threads need, while AppHost.idle moves the main
 * looper clock for posted and delayed tasks; the screens and services created along the way are
 * kept so tearDown can end them.
 */
package com.lanvolia.heart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.DeviceBindListAct;
import com.lanvolia.heart.activity.common.DeviceBindNewAct;
import com.lanvolia.heart.activity.common.NewFrameAct;
import com.lanvolia.heart.dao.BraceletDeviceDao;
import com.lanvolia.heart.model.*;
import com.lanvolia.heart.service.BluetoothService;
import com.lanvolia.heart.service.MyNotificationListenerService;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.PrefsUtil;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import server.BackendServer;

/** The bracelet jobs from the app's start: bind, keep connected, unbind, sync, device home, time sync. */
@RunWith(RobolectricTestRunner.class)
public class BraceletJobsTest {

    /**
     * Every test's bracelet uses this address; boundBefore stores it and BraceletRulesTest imports
     * it.
     */
    static final String MAC = "C1:22:33:44:55:66";
    private BackendServer server;
    Bracelet band;
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<Activity> screens = new ArrayList<>();
    /** The types of the RES_PROJECT_PUBLIC notifications on the bus. */
    final List<Integer> bus = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(new File("stubs/server"));
        server.start(Integer.getInteger("http.proxyPort"));
        band = new Bracelet("P1", MAC);
        // The mediator is registered under a fixed name, so tearDown removes the same one; it
        // records only notification types and ignores exceptions.
        Facede.getInstance().registerMediator("BraceletJobsTest", new Facede.Mediator() {
            public String[] listNotificationInterests() {
                return new String[]{"RES_PROJECT_PUBLIC"};
            }

            public void handNotification(INotification n) {
                bus.add(n.getType());
            }

            public void handleException(SoftException e) {
            }
        });
    }

    /** The bracelet leaves, the host ends the app's services and screens. */
    @After
    public void tearDown() {
        // The bracelet drops first, while the services still run, so the app handles the
        // disconnect before its services and screens are destroyed.
        band.drop();
        Facede.getInstance().removeMediator("BraceletJobsTest");
        for (ServiceController<?> s : services) {
            s.destroy();
        }
        for (Activity a : screens) {
            new Instrumentation().callActivityOnDestroy(a);
        }
        server.stop();
    }

    /** Lets the app's worker and timer threads run and the main thread deliver their work. */
    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // The real sleep lets the app's own threads run; idle(0) then runs on the main looper
            // whatever they posted. Each round takes about 50 ms.
            Thread.sleep(50);
            AppHost.idle(0);
        }
    }

    /** The host creates the services the app started (the listener starts BluetoothService). */
    void hostServices() {
        Intent started;
        // This drains every start request recorded so far; requests that match neither branch are
        // dropped without being hosted.
        while ((started = shadowOf(AppHost.app()).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (name.equals(MyNotificationListenerService.class.getName())) {
                services.add(Robolectric.buildService(MyNotificationListenerService.class, started).create());
            } else if (name.equals(BluetoothService.class.getName()) && services.size() < 2) {
                // BluetoothService is hosted only while fewer than two services are held, so later
                // starts of it are drained without a second instance; the tests take index 1 to be
                // the BluetoothService.
                services.add(Robolectric.buildService(BluetoothService.class, started).create().startCommand(0, 1));
            }
        }
        AppHost.idle(0);
    }

    static void confirm() {
        // Presses every view in the newest dialog whose text is exactly OK, then runs the app's
        // reaction.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        AppHost.idle(0);
    }

    private static void click(View view, String text) {
        // A matching TextView is clicked and not searched further; groups are walked child by
        // child, so every match is clicked.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** A bracelet bound in a previous run: session, device row, isbind. */
    static void boundBefore() {
        // Edits the shared session and sets it back; BraceletRulesTest queries with the same uid,
        // 1001.
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        session.setUid(1001);
        session.setBluetoothDeviceId(MAC);
        session.setBluetoothDeviceName("P1");
        MelsaviaMyApplication.sharedInstance().setSession(session);
        // The row's user id "1001" matches the session uid, and MAC ties the row to the band.
        BraceletDeviceDao.getInstance().save(new TbV3BraceletDeviceModel("P1", MAC, "", "", "2024-01-01", "1001", "1"));
        PrefsUtil.putBoolean2(AppHost.app(), "isbind", true);
    }

    /** The next screen the app opened; the host ends it after the test. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T next() throws Exception {
        // follow returns null when the app started nothing, and that null is added to screens as
        // well.
        Activity screen = AppHost.follow();
        screens.add(screen);
        return (T) screen;
    }

    NewFrameAct start() throws Exception {
        // Set before launch, so the launched activity already reads it.
        PrefsUtil.putBoolean2(AppHost.app(), "PARAM_GUIDE_SETTING_DONE", true);
        screens.add(AppHost.launch());
        AppHost.allowPermissions(screens.get(0));
        // Moves the main clock 2000 ms so the first screen's delayed work has run before next()
        // takes the start that follows.
        AppHost.idle(2000);
        return next();
    }

    /** The bracelet accepts the app's connection; the app's setup after connect runs (ends with 1048599). */
    void link() throws InterruptedException {
        // Cleared first, so only notifications from this connection can end the wait below.
        bus.clear();
        assertTrue(band.accept());
        // Waits up to 100 settle rounds, about 5 s of real time, until 1048599 shows on the bus,
        // then allows 4000 ms on the main clock for delayed tasks. If it never shows, the loop
        // simply ends and the later assertions decide.
        for (int i = 0; i < 100 && !bus.contains(1048599); i++) {
            settle(1);
        }
        AppHost.idle(4000);
    }

    /** Start with a bound bracelet in range: the service connects it. */
    NewFrameAct connected() throws Exception {
        boundBefore();
        NewFrameAct frame = start();
        hostServices();
        // The 600 ms gives the service time on the main clock to open its connection; with no
        // GATT, accept returns false and link fails.
        AppHost.idle(600);
        link();
        assertTrue(MelsaviaMyApplication.sharedInstance().getStateModel().isConnect());
        return frame;
    }

    /** A day (0 today, 1 yesterday) as the bracelet frames a date: year - 2000, month and day from 0. */
    static int[] day(int ago) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -ago);
        // Calendar months already count from 0, while the day of the month is shifted down by one,
        // so the 5th becomes 4.
        return new int[]{c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) - 1};
    }

    /** The head values, then zeros up to size. */
    static int[] payload(int size, int... head) {
        // Arrays.copyOf pads with zeros and cuts head when it is longer than size: payload(4, 7,
        // 8) is {7, 8, 0, 0}.
        return Arrays.copyOf(head, size);
    }

    static int rows(Class<?> table) {
        return MelsaviaMyApplication.sharedInstance().getFinalDb().findAll(table).size();
    }

    /**
     * Before any advertisement, the found-list layout is empty and the searching text shows. After
     * the band advertises it appears as a row, and picking it, confirming and linking must bind it
     * in the session, the device table and the prefs, and must close the bind screen.
     */
    @Test
    public void bindPicksAScannedBracelet() throws Exception {
        start();
        DeviceBindNewAct bind = next();
        hostServices();
        AppHost.idle(1000);
        ViewGroup found = bind.findViewById(R.id.layout);
        assertEquals(0, found.getChildCount());
        assertTrue(AppHost.texts(bind).contains(bind.getString(R.string.searching)));

        band.advertise();
        settle(20);
        assertTrue(AppHost.texts(bind).contains("P1"));
        // The first row is the band, because it is the only bracelet advertised.
        found.getChildAt(0).performClick();
        confirm();
        link();

        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        assertEquals(MAC, session.getBluetoothDeviceId());
        assertEquals("P1", session.getBluetoothDeviceName());
        assertEquals("1", BraceletDeviceDao.getInstance().findByDeviceId(String.valueOf(session.getUid()), MAC).getEnable());
        assertTrue(PrefsUtil.getBoolean2(AppHost.app(), "isbind", false));
        assertTrue(bind.isFinishing());
        // the stored alarms (none: slots 0..6 cleared) and the sit alarm go to the bracelet
        Set<Integer> alarms = new HashSet<>();
        // Keeps the written packets whose command byte is 0x15 and collects their first payload
        // byte; all seven values from 0 to 6 must appear.
        band.written.stream().filter(p -> p[2] == 0x15).forEach(p -> alarms.add((int) p[4]));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6)), alarms);
        assertTrue(band.commands().contains(0x17));
    }

    /**
     * Nine bracelets advertise: B1 to B8 at addresses ending 01 to 08, plus P1. The tvRight button
     * opens the list screen, which must show exactly one entry, and choosing that entry binds MAC.
     */
    @Test
    public void bindPicksFromMoreDevices() throws Exception {
        start();
        DeviceBindNewAct bind = next();
        hostServices();
        AppHost.idle(1000);
        for (int i = 1; i <= 8; i++) {
            new Bracelet("B" + i, "C1:22:33:44:55:0" + i).advertise();
        }
        band.advertise();
        settle(30);
        AppHost.click(bind, R.id.tvRight);
        DeviceBindListAct list = next();
        ListView items = list.findViewById(R.id.listView);
        assertEquals(1, items.getCount());
        items.performItemClick(null, 0, 0);
        AppHost.idle(500);
        link();
        assertEquals(MAC, MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId());
        assertTrue(list.isFinishing());
    }

    @Test
    public void serviceKeepsTheBraceletConnected() throws Exception {
        connected();
        // Index 1 is the BluetoothService hosted by hostServices; its foreground notification id
        // is checked against 1995.
        BluetoothService service = (BluetoothService) services.get(1).get();
        assertEquals(1995, shadowOf(service).getLastForegroundNotificationId());
        // profile, day totals, segments and the time, after connect
        assertTrue(band.commands().containsAll(Arrays.asList(0x21, 0x29, 0x28, 0x11)));

        band.drop();
        assertFalse(MelsaviaMyApplication.sharedInstance().getStateModel().isConnect());
        // The 10000 ms on the main clock lets delayed work from the disconnect run; written is
        // cleared so the later command check sees only the reconnection's packets.
        AppHost.idle(10000);
        band.written.clear();
        // the service's 15 s timer scans for the stored address and connects when it shows
        long end = System.currentTimeMillis() + 20000;
        // The wait runs in real time, up to 20 s, because the timer runs on its own thread; it
        // stops as soon as any LE scan is registered, so advertise has a scan to reach.
        while (shadowOf(band.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty() && System.currentTimeMillis() < end) {
            settle(1);
        }
        band.advertise();
        link();
        assertTrue(MelsaviaMyApplication.sharedInstance().getStateModel().isConnect());
        assertTrue(band.commands().containsAll(Arrays.asList(0x21, 0x29, 0x11)));
    }

    /**
     * Unbinding from the device tab must clear isbind, store 284280 under from_where, drop the
     * link, close the GATT that connected() opened and open the bind screen again.
     */
    @Test
    public void unbindFromTheDeviceTab() throws Exception {
        NewFrameAct frame = connected();
        AppHost.click(frame, R.id.hisstoryButton);
        AppHost.click(frame, R.id.tv_new_bind);
        confirm();
        AppHost.idle(300);
        assertFalse(PrefsUtil.getBoolean2(AppHost.app(), "isbind", true));
        assertEquals(284280, PrefsUtil.getInt2(AppHost.app(), "from_where", 0));
        assertFalse(MelsaviaMyApplication.sharedInstance().getStateModel().isConnect());
        assertTrue(shadowOf(shadowOf(band.device).getBluetoothGatts().get(0)).isClosed());
        assertEquals(DeviceBindNewAct.class, next().getClass());
    }

    /**
     * One packet of each synced kind for today, followed by three index-driven record sets, must
     * leave one row in each day table and three rows in each record table, and must set
     * LastSyncTime.
     */
    @Test
    public void syncedPacketsLandAsRows() throws Exception {
        connected();
        int[] d = day(0);
        bus.clear();
        // Each payload is padded with zeros to a fixed size per command, for example 15 bytes for
        // 0x29 and 18 and 11 bytes for the two 0x28 packets.
        band.send(Bracelet.packet(0x29, payload(15, d[0], d[1], d[2], 0, 0, 0x27, 0x10, 0, 0, 1, 0x2c)),
                Bracelet.packet(0x28, payload(18, 0, 1, d[0], d[1], d[2], 1, 1, 0xe0, 2, 0x1c, 0x0b, 0xb8, 7, 0xd0, 0, 120)),
                Bracelet.packet(0x28, payload(11, 0, 2, d[0], d[1], d[2], 0, 5, 0x46, 1, 0xa4, 2)),
                Bracelet.packet(0x51, payload(37, 0, 3, d[0], d[1], d[2], 1, 0, 2, 0, 50, 0, 10)),
                Bracelet.packet(0x53, payload(66, 0, 4, d[0], d[1], d[2], 9, 70, 70, 72)));
        settle(5);
        band.send(Bracelet.packet(0x60, payload(30, d[0], d[1], d[2], 0x10, 0, 0, 0x0b, 0xb8)));
        // index tables, each answered with its records once the app asks for them
        int[][] kinds = {{0x61, 38}, {0x62, 11}, {0x64, 49}};
        for (int[] k : kinds) {
            // The index packet has 0 as its first payload byte, then the date, then the range 0 to
            // 3 as two 16-bit values.
            band.send(Bracelet.packet(k[0], 0, d[0], d[1], d[2], 0, 0, 0, 3));
            settle(5);
            // the range 0..3 of that day is asked for
            byte[] ask = Bracelet.packet(k[0], 1, d[0], d[1], d[2], 0, 0, 0, 3);
            assertTrue(band.written.stream().anyMatch(p -> Arrays.equals(p, ask)));
            for (int seq = 0; seq < 3; seq++) {
                // k[1] is the record payload size for that kind; seq goes into payload bytes 2 and
                // 7.
                band.send(Bracelet.packet(k[0], payload(k[1], 1, 0, seq, d[0], d[1], d[2], 8, seq, 0, 1)));
            }
            settle(5);
        }
        for (Class<?> table : new Class<?>[]{TbV3SportTotalModel.class, TbV3SportModel.class, TbV3SleepModel.class,
                TbV3HeartRateModel.class, TbV3HeartRateHourModel.class, TbV3DailyHealthModel.class, TbV3ECGIndexModel.class}) {
            assertEquals(table.getSimpleName(), 1, rows(table));
        }
        assertEquals(3, rows(TbV3MinHealthModel.class));
        assertEquals(3, rows(TbV3GNSSModel.class));
        assertEquals(3, rows(TbV3ECGModel.class));
        assertFalse(PrefsUtil.getString2(AppHost.app(), "LastSyncTime", "").isEmpty());
        assertTrue(bus.containsAll(Arrays.asList(1048598, 1048625, 1048636)));
    }

    @Test
    public void deviceTabShowsTheBracelet() throws Exception {
        NewFrameAct frame = connected();
        band.written.clear();
        AppHost.click(frame, R.id.hisstoryButton);
        // Opening the tab must make the app write commands 0x00 and 0x01, which the two packets
        // above answer.
        assertTrue(band.commands().containsAll(Arrays.asList(0x00, 0x01)));
        // battery 64 %, device info P1J5 firmware 1.2.3.4 from this bracelet's address
        band.send(Bracelet.packet(0x01, 64),
                Bracelet.packet(0x00, 0, 0, 'P', '1', 'J', '5', 0, 1, 1, 2, 3, 4, 0x66, 0x55, 0x44, 0x33, 0x22, 0xc1));
        // The last six bytes of the 0x00 packet are C1:22:33:44:55:66 in reverse order, so the
        // reported address matches MAC.
        settle(10);
        List<String> texts = AppHost.texts(frame);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("P1", frame.getString(R.string.unbind_device), "64%", frame.getString(R.string.iwown_version) + ":1.2.3.4",
                frame.getString(R.string.synchronization_time_1) + PrefsUtil.getString2(AppHost.app(), "LastSyncTime", "-"))));
        AppHost.click(frame, R.id.drinkCheckBox);
        // The switch is stored per device, keyed by MAC.
        assertTrue(PreferenceUtil.getDeviceBoolean(AppHost.app(), MAC, "DRINK", false));
    }

    @Test
    public void deviceTabShowsAnEveningSyncIn24HourTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks a whole-hour GMT offset from -12 to +11 so that local time reads 19 h. At UTC hour
        // 3, floorMod(28, 24) - 12 = -8, and 3 - 8 wraps to 19.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.floorMod(19 - hour + 12, 24) - 12)));
        try {
            NewFrameAct frame = connected();
            AppHost.click(frame, R.id.hisstoryButton);
            band.send(Bracelet.packet(0x01, 64));
            settle(10);
            String shown = PrefsUtil.getString2(AppHost.app(), "LastSyncTime", "");
            // Characters 11 and 12 of LastSyncTime hold the hour, which must equal the current
            // 24-hour hour, 19 unless an hour boundary passed during the test.
            assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Integer.parseInt(shown.substring(11, 13)));
            assertTrue(AppHost.texts(frame).contains(frame.getString(R.string.synchronization_time_1) + shown));
        } finally {
            // The default zone is JVM-wide, so it is restored even on failure; otherwise later
            // tests would run in the changed zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void settingsSyncTheBraceletTime() throws Exception {
        NewFrameAct frame = connected();
        AppHost.click(frame, R.id.hisstoryButton);
        AppHost.click(frame, R.id.device_setting);
        Activity settings = next();
        band.written.clear();
        AppHost.click(settings, R.id.bluetoothTimeLayout);
        confirm();
        // The first packet after confirming must be the time: command 0x11, with the date from
        // payload byte 0 on, framed the way day() frames it.
        byte[] time = band.written.get(0);
        assertEquals(0x11, time[2]);
        int[] d = day(0);
        assertEquals(Arrays.asList(d[0], d[1], d[2]), Arrays.asList((int) time[4], (int) time[5], (int) time[6]));
        // a time zone change sends it again
        band.written.clear();
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        AppHost.idle(1000);
        // The set of commands written after the broadcast must be exactly {0x11}, meaning at least
        // one time packet and nothing else.
        assertEquals(Collections.singleton(0x11), new HashSet<>(band.commands()));
    }

    @Test
    public void serviceEndedByTheSystemIsStartedAgain() throws Exception {
        boundBefore();
        start();
        hostServices();
        // Index 1 is the BluetoothService; destroying it must make the app record a new start of
        // the same class.
        services.remove(1).destroy();
        assertEquals(BluetoothService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
    }
}
