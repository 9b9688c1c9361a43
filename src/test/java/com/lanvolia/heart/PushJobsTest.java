/*
 * Robolectric tests that launch the app with a bound bracelet and check what the app pushes to it:
 * notification texts, SMS, incoming calls, power events and weather. setUp seeds the session,
 * device row and prefs, and clears singletons that would hold an earlier test's system services.
 * start runs the launch and hosts each service the app started, keeping its controller in
 * SERVICES; connect then lets the bracelet accept. sent and received poll the framework bus and
 * the bracelet's written packets while idling the main looper, because app threads and timers
 * produce them asynchronously. tearDown ends the services and activities in the same run.
 */
package com.lanvolia.heart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.lanvolia.heart.activity.common.NewFrameAct;
import com.lanvolia.heart.dao.BraceletDeviceDao;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.service.BraceletService;
import com.lanvolia.heart.service.MyNotificationListenerService;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.WeatherLocator;
import com.lanvolia.heart.util.dw038update.MainService;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.BackendServer;

/** Phone notifications, SMS, calls and the weather to the bracelet, from the app's start (J33-J35). */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Address of the bound band, used for both the session and the stored device row.
     */
    static final String MAC = "C1:22:33:44:55:66";
    /**
     * Filled by the mediator from other threads' posts, so readers iterate over a copy.
     */
    static final List<INotification> BUS = new ArrayList<>();
    /**
     * One controller per service class; a later start of the same class replaces the earlier
     * entry.
     */
    static final Map<Class<?>, ServiceController<?>> SERVICES = new HashMap<>();
    static Bracelet band;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(new File("stubs/server"));
        // The stub backend listens on the port from the http.proxyPort system property.
        server.start(Integer.getInteger("http.proxyPort"));
        BUS.clear();
        SERVICES.clear();
        // A fresh band per test, so the packets of one test never show up in another.
        band = new Bracelet("P1", MAC);
        // A bound P1 band and a finished guide, as a previous run leaves them.
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        session.setUid(1001);
        session.setBluetoothDeviceId(MAC);
        MelsaviaMyApplication.sharedInstance().setSession(session);
        // The stored device row carries uid 1001, matching the session uid set above.
        BraceletDeviceDao.getInstance().save(new TbV3BraceletDeviceModel("P1", MAC, "P1J5", "1.0", "2024-01-01", "1001", "1"));
        PrefsUtil.putBoolean2(AppHost.app(), "PARAM_GUIDE_SETTING_DONE", true);
        PrefsUtil.putBoolean2(AppHost.app(), "isbind", true);
        // A new process: singletons of an earlier test hold that test's LocationManager and Bluetooth adapter.
        field(WeatherLocator.class, "instance").set(null, null);
        field(BraceletService.class, "bluetoothAdapter").set(BraceletService.getInstance(AppHost.app()), null);
        Facede.getInstance().registerMediator("PushJobsTest", new Facede.Mediator() {
            public String[] listNotificationInterests() {
                return new String[]{"RES_PROJECT_PUBLIC"};
            }

            public void handNotification(INotification n) {
                BUS.add(n);
            }

            public void handleException(SoftException e) {
            }
        });
    }

    /** The bracelet leaves, the host ends the app's services and screens. */
    @After
    public void tearDown() {
        band.drop();
        for (ServiceController<?> s : SERVICES.values()) {
            s.destroy();
        }
        // Iterates a copy, since destroying an activity may change the app's activity list while
        // the loop runs.
        for (Activity a : new ArrayList<>(MelsaviaMyApplication.sharedInstance().getActivityListInstance())) {
            new Instrumentation().callActivityOnDestroy(a);
        }
        Facede.getInstance().removeMediator("PushJobsTest");
        server.stop();
    }

    /**
     * Reflection helper that opens private fields, including static ones, which take null as their
     * receiver.
     */
    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Start, splash, main frame; the host creates the services the app started before the frame resumes. */
    static ActivityController<NewFrameAct> start() throws Exception {
        AppHost.allowPermissions(AppHost.launch());
        AppHost.idle(2000);
        // The frame is built from the intent the splash started, and only created at first.
        ActivityController<NewFrameAct> frame = Robolectric.buildActivity(NewFrameAct.class,
                shadowOf(AppHost.app()).getNextStartedActivity()).create();
        // Robolectric does not run started services, so they are hosted here before the frame goes
        // on to start and resume.
        hostServices();
        frame.start().postCreate(null).resume().visible();
        AppHost.idle(0);
        return frame;
    }

    @SuppressWarnings("unchecked")
    static void hostServices() throws Exception {
        // Drains every queued service intent, so services started during another service's start
        // are hosted too.
        for (Intent i; (i = shadowOf(AppHost.app()).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            SERVICES.put(type, Robolectric.buildService(type, i).create().startCommand(0, 1));
            AppHost.idle(0);
        }
    }

    /** Lets the app's worker threads and timers run until the bus carried the type (rounds of 50 ms). */
    static Object sent(int type, int rounds) throws InterruptedException {
        // The sleep in the update clause runs after each round; with 100 rounds the wait is about
        // five seconds before null is returned.
        for (int i = 0; i < rounds; i++, Thread.sleep(50)) {
            AppHost.idle(0);
            // A copy avoids ConcurrentModificationException while app threads keep adding
            // notifications.
            for (INotification n : new ArrayList<>(BUS)) {
                if (n.getType() == type) {
                    return n.getObj();
                }
            }
        }
        return null;
    }

    /** The first packet of the command the bracelet received since it was last cleared (rounds of 50 ms). */
    static byte[] received(int command, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++, Thread.sleep(50)) {
            AppHost.idle(0);
            for (byte[] p : new ArrayList<>(band.written)) {
                // The third byte is compared with the command; the first packet since the last
                // clear is returned, not the newest.
                if (p[2] == command) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The push text the bracelet received (0x07): type, then the text after its length. */
    static String text(int rounds) throws InterruptedException {
        byte[] p = received(0x07, rounds);
        // Byte 4 is the push type and byte 5 the unsigned text length; the text is read as UTF-8
        // from offset 6. Example: type 3 with the text "+4930123:Running late" gives "3
        // +4930123:Running late".
        return p == null ? null : p[4] + " " + new String(p, 6, p[5] & 0xff, StandardCharsets.UTF_8);
    }

    /** Start with the bound band in range: the app connects it. */
    static ActivityController<NewFrameAct> connect() throws Exception {
        ActivityController<NewFrameAct> frame = start();
        // The idle gives the app time to start scanning before the band accepts.
        AppHost.idle(1500);
        band.accept();
        // Connection is confirmed by bus type 1048599 arriving with an empty string as its object.
        assertEquals("", sent(1048599, 100));
        return frame;
    }

    /** The system posts a notification to the app's listener; returns the push text the bracelet received. */
    static String post(String pkg, String title, String text) throws InterruptedException {
        // Cleared first so text finds only the packet caused by this notification.
        band.written.clear();
        Notification n = new Notification.Builder(AppHost.app(), "c").setContentTitle(title).setContentText(text).build();
        ((MyNotificationListenerService) SERVICES.get(MyNotificationListenerService.class).get()).onNotificationPosted(
                new StatusBarNotification(pkg, pkg, 1, null, 10001, 0, n, Process.myUserHandle(), null, System.currentTimeMillis()));
        // Only one round of 50 ms is waited, so the push must follow the posting almost at once.
        return text(1);
    }

    /** A fix from the phone's location providers. */
    static void fix(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix goes through the shadow of the application's LocationManager, the one the app
        // reads.
        shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    @Test
    public void notificationOfAnAppSwitchedOnGoesToTheBracelet() throws Exception {
        connect();
        assertEquals("2 WhatsApp|Anna:See you at 8", post("com.whatsapp", "Anna", "See you at 8"));
    }

    @Test
    public void smsCallsAndPhoneEventsGoToTheBracelet() throws Exception {
        Robolectric.buildContentProvider(Sms.class).create("sms");
        connect();
        ContentValues sms = new ContentValues();
        sms.put("address", "+4930123");
        sms.put("body", "Running late");
        AppHost.app().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        assertEquals("3 +4930123:Running late", text(100));
        band.written.clear();

        // MediaTek path: MainService's call listener and system notices.
        Context context = (Context) field(MainService.class, "appContext").get(null);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "+4930456");
        // A ringing call pushes type 1 with the caller's number only.
        assertEquals("1 +4930456", text(100));
        band.written.clear();
        // Plugging in power is pushed as type 2 text carrying the app's name and a charging
        // notice.
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals("2 ActiveFit|Phone charging", text(100));
    }

    @Test
    public void weatherOfTheLocatedCityGoesToTheBracelet() throws Exception {
        connect();
        // The test coordinates make the app locate a city and ask the stub backend for its
        // weather.
        fix(55.7, 12.6);
        // unit, temperature, weather, pm (2 bytes)
        assertArrayEquals(Bracelet.packet(0x0b, 0, 3, 2, 0, 0), received(0x0b, 100));
    }

    /** The phone's SMS store: the newest message first, observers told of inserts. */
    public static class Sms extends ContentProvider {
        /**
         * The single stored message as _id, address and body; null until the first insert.
         */
        private Object[] newest;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored; the cursor has at most the one newest
            // row.
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "address", "body"});
            if (newest != null) {
                rows.addRow(newest);
            }
            return rows;
        }

        public Uri insert(Uri uri, ContentValues v) {
            // Each insert replaces the previous message and always uses id 1.
            newest = new Object[]{1, v.getAsString("address"), v.getAsString("body")};
            // Observers of the inbox are told of the change through uri/1, which leads the app to
            // query for the new message.
            getContext().getContentResolver().notifyChange(Uri.withAppendedPath(uri, "1"), null);
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
