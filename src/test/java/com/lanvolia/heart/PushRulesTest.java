/*
 * Checks which posted notifications reach the bracelet and in what form, and how the weather job
 * picks its city and reuses a cached forecast. Every test drives the app through a PushJobsTest
 * instance, whose setUp and tearDown wrap each test here, and through its static connect, post,
 * sent, received and fix helpers. The app-filter tests build fake installed packages, walk the
 * settings screens to the switch list and the app list, then tick or untick rows and check what
 * post returns. In these tests null from post means nothing went to the band.
 */
package com.lanvolia.heart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.NewFrameAct;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/** Rules the push jobs rest on: the per-app filter, the 140-byte cut, the weather city and cache age. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    /**
     * The PushJobsTest instance is held only for its setUp and tearDown, so these tests start from
     * the same connected state its own tests use.
     */
    private final PushJobsTest jobs = new PushJobsTest();

    @Before
    public void setUp() throws Exception {
        jobs.setUp();
    }

    @After
    public void tearDown() {
        jobs.tearDown();
    }

    /**
     * Registers a package with the shadow package manager so the app list screen has an extra row
     * labelled with the given name.
     */
    private static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(AppHost.app().getPackageManager()).installPackage(info);
    }

    /** The view under root showing the text (a switch or a list row). */
    private static View find(View root, String text) {
        // Depth-first: the root is checked first, then each child in order, and the loop stops at
        // the first hit. The result is null when no TextView under root holds exactly that text.
        View found = root instanceof TextView && text.contentEquals(((TextView) root).getText()) ? root : null;
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = find(((ViewGroup) root).getChildAt(i), text);
        }
        return found;
    }

    @Test
    public void onlyAppsSwitchedOnAreForwarded() throws Exception {
        // Two extra packages, so the list screen has one row to tick and one left unticked as a
        // control.
        install("org.example.chat", "Chat");
        install("org.example.news", "News");
        NewFrameAct frame = PushJobsTest.connect().get();
        AppHost.click(frame, R.id.hisstoryButton);
        AppHost.click(frame, R.id.device_setting);
        Activity settings = AppHost.follow();
        AppHost.click(settings, R.id.bluetoothMsgLayout);
        Activity switches = AppHost.follow();

        // Tapping this preset switch turns it off, so its app's post is dropped while another
        // preset app still goes out. A post from a third package is dropped as well.
        find(switches.getWindow().getDecorView(), "WhatsApp").performClick();
        assertNull(PushJobsTest.post("com.whatsapp", "Anna", "Hi"));
        assertEquals("2 Twitter|Tom:Hi", PushJobsTest.post("com.twitter.android", "Tom", "Hi"));
        assertNull(PushJobsTest.post("com.tencent.mm", "WeChat", "WeChat is running"));

        AppHost.click(switches, R.id.tvAppList);
        Activity apps = AppHost.follow();
        ListView list = apps.findViewById(R.id.app_list);
        // The app list fills in the background. This waits at most 50 × 20 ms = 1 s for the
        // adapter, running main-thread work between tries.
        for (int i = 0; i < 50 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            AppHost.idle(0);
        }
        // A ListView makes no row views until it is measured and laid out, so without these two
        // calls find would return null for the row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ((View) find(list, "Chat").getParent()).findViewById(R.id.item_checkbox).performClick();
        assertEquals("2 Chat|Bob:Hi", PushJobsTest.post("org.example.chat", "Bob", "Hi"));
        // Only the ticked package is forwarded. The other installed one, never ticked, gives null.
        assertNull(PushJobsTest.post("org.example.news", "Daily", "Hi"));

        ((CheckBox) find(switches.getWindow().getDecorView(), switches.getString(R.string.push_close_all))).setChecked(true);
        // Once the close-all box from the line above is ticked, even an app that was forwarded
        // earlier is dropped.
        assertNull(PushJobsTest.post("com.twitter.android", "Tom", "Hi again"));
    }

    @Test
    public void textIsCutTo140Utf8Bytes() throws Exception {
        PushJobsTest.connect();
        // The numbers fit a 140-byte limit that covers the app name, the bar, the sender, the
        // colon and the text. For example, "WhatsApp|T:" is 11 bytes, and 11 + 129 = 140.
        assertEquals("2 WhatsApp|T:" + "a".repeat(129), PushJobsTest.post("com.whatsapp", "T", "a".repeat(200)));
        // Each of these characters takes 3 bytes in UTF-8. The 12-byte head plus 42 × 3 = 138, and
        // a 43rd would make 141, so the cut never splits a character.
        assertEquals("2 WhatsApp|T:x" + "汉".repeat(42), PushJobsTest.post("com.whatsapp", "T", "x" + "汉".repeat(60)));
    }

    @Test
    public void weatherCityComesFromTheIpWithoutAFixAndTheForecastIsKeptForAnHour() throws Exception {
        ActivityController<NewFrameAct> frame = PushJobsTest.connect();
        // Gives the link and the locate time to run before the first sent message is read.
        AppHost.idle(4000);
        assertEquals("Berlin", PushJobsTest.sent(1048661, 100));
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        // The city id is set off the main thread, so this polls up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && session.getCityId().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("DE2950159", session.getCityId());
        assertEquals("{unitType=0, temperature=6, weather=1, pm=0}", String.valueOf(PushJobsTest.sent(1048610, 100)));
        // Both the link and the resume locate, so a second forecast may still be on its way.
        while (PushJobsTest.received(0x0b, 40) != null) {
            // Drops whatever the band got so far, so the later refreshAt calls read only the write
            // that follows each resume.
            PushJobsTest.band.written.clear();
        }

        // A kept forecast at 20 degrees, so a reply of 20 shows the cache was used and 6 shows a
        // fresh fetch.
        HashMap<String, Object> kept = new HashMap<>(Map.of("unitType", "0", "temperature", "20", "weather", "0", "pm", "0"));
        // 59 minutes old is inside the hour, so the kept 20 is sent. At 61 minutes the cache is
        // stale and the fetched 6 goes out.
        cache(59, kept);
        assertEquals(20, refreshAt(frame));
        cache(61, kept);
        assertEquals(6, refreshAt(frame));
    }

    /** A forecast cached the given minutes ago, as an earlier run left it. */
    private static void cache(int minutesAgo, HashMap<String, Object> weather) {
        // The long literal keeps the minutes-to-milliseconds product in long arithmetic. The time
        // is measured back from now, so the age holds however long the test runs.
        PrefsUtil.putObject(AppHost.app(), "WEATHER_DATA", Map.of("time", System.currentTimeMillis() - minutesAgo * 60_000L, "data", weather));
    }

    /** The user comes back to the app in Berlin: the temperature the bracelet then receives. */
    private static int refreshAt(ActivityController<NewFrameAct> frame) throws InterruptedException {
        // Cleared first, so received sees only the write that this resume causes.
        PushJobsTest.band.written.clear();
        // Pausing and resuming the frame starts a new locate and forecast push.
        frame.pause().resume();
        AppHost.idle(0);
        // Hands the app a location fix with Berlin's coordinates.
        PushJobsTest.fix(52.52, 13.41);
        // Byte 5 of the received frame carries the temperature, as the asserts of 20 and 6 in the
        // caller show.
        return PushJobsTest.received(0x0b, 100)[5];
    }

    @Test
    public void anAppTickedEarlierIsUntickedByOneTap() throws Exception {
        install("org.example.chat", "Chat");
        // Marks the package as ticked before the app starts, the way an earlier run would have
        // left it.
        PrefsUtil.putBoolean2(AppHost.app(), "org.example.chat", true);
        NewFrameAct frame = PushJobsTest.connect().get();
        AppHost.click(frame, R.id.hisstoryButton);
        AppHost.click(frame, R.id.device_setting);
        AppHost.click(AppHost.follow(), R.id.bluetoothMsgLayout);
        AppHost.click(AppHost.follow(), R.id.tvAppList);
        ListView list = AppHost.follow().findViewById(R.id.app_list);
        // Same bounded wait for the background-filled adapter, then a layout pass so the rows
        // exist.
        for (int i = 0; i < 50 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            AppHost.idle(0);
        }
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        CheckBox box = ((View) find(list, "Chat").getParent()).findViewById(R.id.item_checkbox);
        // The stored tick shows on the row and already lets posts through.
        assertTrue(box.isChecked());
        assertEquals("2 Chat|Bob:Hi", PushJobsTest.post("org.example.chat", "Bob", "Hi"));
        // One tap unticks the box, and a second tap ticks it again. Each state is checked with a
        // post.
        box.performClick();
        assertNull(PushJobsTest.post("org.example.chat", "Bob", "Still there?"));
        box.performClick();
        assertEquals("2 Chat|Bob:Bye", PushJobsTest.post("org.example.chat", "Bob", "Bye"));
    }
}
