/*
 * Robolectric tests that push band packets through BraceletService's parser into storage, then
 * launch the app and check the text on Home, its detail screens, the Activity tab and the Me tab.
 * Each packet helper ends in band(), which waits on the service's executor so the rows exist
 * before start() opens the splash and follows it to the frame. The press, open and settle helpers
 * alternate short real sleeps with main-looper idling, so background loads and delayed reloads
 * reach the views. setUp starts a stub backend and binds a P1 band to a session with step and
 * sleep goals.
 */
package com.lanvolia.heart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.DetailActivityAct;
import com.lanvolia.heart.activity.common.NewFrameAct;
import com.lanvolia.heart.dao.BraceletDeviceDao;
import com.lanvolia.heart.dao.SportGroupManager;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.service.BraceletService;
import com.lanvolia.heart.ui.StepFrequencyChartView;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.PrefsUtil;

import org.aiven.framework.controller.control.imp.Facede;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import server.BackendServer;

/** Home, its detail screens, the Activity and Me tabs: packets stored as the band's sync stores them, numbers on screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeDataTest {

    /**
     * Stub HTTP backend serving files under stubs/server; a new one is started for every test and
     * stopped in tearDown.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(new File("stubs/server"));
        // Listens on the port named by the http.proxyPort system property.
        server.start(Integer.getInteger("http.proxyPort"));
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        // The step goal of 10000 set below is the bar for the Me tab's goal days and streak.
        session.setUid(1001);
        session.setBluetoothDeviceId("C1:22:33:44:55:66");
        session.setTargetSteps(10000);
        session.setTargetSleep(480);
        MelsaviaMyApplication.sharedInstance().setSession(session);
        // Binds a P1 model to the session's device id for user 1001; the non-P test replaces this
        // row with updateByDeviceId.
        BraceletDeviceDao.getInstance().save(new TbV3BraceletDeviceModel("P1", session.getBluetoothDeviceId(), "P1J5", "1.0", "2024-01-01", "1001", "1"));
        // start() casts the screen after the splash to NewFrameAct, so the guide must already
        // count as done.
        PrefsUtil.putBoolean2(AppHost.app(), "PARAM_GUIDE_SETTING_DONE", true);
    }

    /** Each test is a new app process: the bus and the band's controller start empty. */
    @After
    public void tearDown() {
        server.stop();
        // Both singletons live in static fields that outlast a test; nulling them makes the next
        // getInstance build new ones.
        ReflectionHelpers.setStaticField(Facede.class, "instance", null);
        ReflectionHelpers.setStaticField(BraceletService.class, "_instance", null);
    }

    /** A later start, with the P1 band bound by a previous run. */
    private static NewFrameAct start() throws Exception {
        Activity splash = AppHost.launch();
        AppHost.allowPermissions(splash);
        // Gives the splash 2000 ms of main-thread time to start the next screen before follow()
        // takes it.
        AppHost.idle(2000);
        NewFrameAct frame = (NewFrameAct) AppHost.follow();
        settle();
        return frame;
    }

    /**
     * Click and wait on the same screen; use open() when the click starts another activity.
     */
    private static void press(Activity screen, int id) throws InterruptedException {
        AppHost.click(screen, id);
        settle();
    }

    /**
     * Returns the started activity; the caller's screen stays alive, so the tests can still read
     * it after the new one finishes.
     */
    private static Activity open(Activity from, int id) throws Exception {
        AppHost.click(from, id);
        Activity next = AppHost.follow();
        settle();
        return next;
    }

    /** Lets worker threads answer and the main thread show it, 500 ms reloads included. */
    private static void settle() throws InterruptedException {
        // Twenty-four rounds of 20 ms real sleep, about 480 ms of wall time, let worker threads
        // finish.
        for (int i = 0; i < 24; i++) {
            Thread.sleep(20);
            // Only rounds 5, 11, 17 and 23 advance the looper by 300 ms, 1200 ms in all, so more
            // than one 500 ms delayed reload runs; other rounds only run tasks already due.
            AppHost.idle(i % 6 == 5 ? 300 : 0);
        }
    }

    private static void shows(Activity screen, String... texts) {
        List<String> shown = AppHost.texts(screen);
        // containsAll compares whole strings with equals, so each expected text must equal one
        // shown text exactly; the failure message lists everything shown.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(texts)));
    }

    /** The day {days} from today as the band sends it: {year - 2000, month - 1, day - 1}. */
    private static int[] day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // Calendar.MONTH is already zero-based and goes out as is; only the day of month needs the
        // minus one.
        return new int[]{c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) - 1};
    }

    private static String ymd(int days) {
        // The sign is flipped so that ymd(n) names the same day as day(n), as the tests pair them;
        // the result is a yyyyMMdd string, which is why the tests compare its first six characters
        // to ask whether two days share a month.
        return DateUtils.offsetDate(DateUtils.getToday(), -days);
    }

    /** A band packet handed to the parser as the link hands it; waits until it is stored. */
    private static void band(int command, int... payload) throws InterruptedException {
        // Four header bytes: a fixed first byte, a zero, the command, and the payload length; the
        // payload follows from index 4.
        byte[] p = new byte[4 + payload.length];
        p[0] = 0x44;
        p[2] = (byte) command;
        p[3] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            // The cast keeps only the low 8 bits, so callers split 16-bit values into high and low
            // bytes themselves: 8000 steps go out as 31 and 64.
            p[4 + i] = (byte) payload[i];
        }
        BraceletService service = BraceletService.getInstance(AppHost.app());
        // Only completed-task counts are read: one packet is taken as done when the count moves
        // past its value from before the call.
        ThreadPoolExecutor pool = ReflectionHelpers.getField(service, "executor");
        long done = pool.getCompletedTaskCount();
        service.onDataReceived(command, p);
        // Polls for at most 400 × 5 ms, about 2 s; if no task completes in that time the loop
        // simply ends and the test goes on.
        for (int i = 0; i < 400 && pool.getCompletedTaskCount() == done; i++) {
            Thread.sleep(5);
        }
    }

    /** Day total (0x29). */
    private static void dayTotal(int[] d, int steps, int kcal, int metres) throws InterruptedException {
        // Each value takes four bytes, two zeros then big-endian 16 bits, so values must stay
        // under 65536; 5600 metres go out as 21 and 224.
        band(0x29, d[0], d[1], d[2], 0, 0, steps >> 8, steps & 255, 0, 0, kcal >> 8, kcal & 255, 0, 0, metres >> 8, metres & 255);
    }

    /** Sleep segment (0x28, byte 9 = 0) in minutes of the day. */
    private static void sleep(int[] d, int start, int end, int type) throws InterruptedException {
        // Payload index 5 is packet byte 9 once the four header bytes are counted; start and end
        // are big-endian minutes after midnight.
        band(0x28, 0, 1, d[0], d[1], d[2], 0, start >> 8, start & 255, end >> 8, end & 255, type);
    }

    /** 23:00 light, 0:00 deep, 2:00 light, awake at 6:40: 7 h 40 min. */
    private static void sleepNight(int[] evening, int[] morning) throws InterruptedException {
        // Types as used here: 4 light, 3 deep, and a zero-length 2 marks waking. 60 + 120 + 280 =
        // 460 min gives 7h40min; deep 120 is 2h0min, light 60 + 280 = 340 is 5h40min.
        sleep(evening, 1380, 1440, 4);
        sleep(morning, 0, 120, 3);
        sleep(morning, 120, 400, 4);
        sleep(morning, 400, 400, 2);
    }

    /** Sport segment (0x28, byte 9 = type). */
    private static void segment(int[] d, int type, int start, int end, int steps, int metres, int kcal) throws InterruptedException {
        // Type goes in payload index 5, then start, end, steps, metres and kcal, each big-endian
        // 16 bits, with two zero bytes last.
        band(0x28, 0, 2, d[0], d[1], d[2], type, start >> 8, start & 255, end >> 8, end & 255,
                steps >> 8, steps & 255, metres >> 8, metres & 255, kcal >> 8, kcal & 255, 0, 0);
    }

    /** Hourly heart rate (0x53): {bpm} from minute {from} of the hour. */
    private static void heartHour(int[] d, int hour, int from, int bpm) throws InterruptedException {
        // Header bytes 0 to 6 carry the date, hour and bpm; the slots from index 7 hold minutes 0
        // to 58, so the last index used is 65.
        int[] p = new int[66];
        System.arraycopy(new int[]{0, 1, d[0], d[1], d[2], hour, bpm}, 0, p, 0, 7);
        // From minute 30 at 70 bpm fills minutes 30 to 58, 29 of them; a full hour at 100 fills
        // 59, and (29 × 70 + 59 × 100) / 88 is about 90, the average the tests expect.
        for (int m = from; m < 59; m++) {
            p[7 + m] = bpm;
        }
        band(0x53, p);
    }

    /** A heart-rate workout (0x51, stored under today): minutes in the five zones, zone z at bpm + 10 z. */
    private static void heartZones(int bpm, int... minutes) throws InterruptedException {
        int[] p = new int[37];
        p[1] = 1;
        p[5] = 1;
        p[11] = 100;
        for (int z = 0; z < 5; z++) {
            // Zone minutes take every other byte from index 13, rates the five bytes from index
            // 32: heartZones(100, 30, 20, …) stores anaerobic as 20 min at 110 bpm.
            p[13 + 2 * z] = minutes[z];
            p[32 + z] = bpm + 10 * z;
        }
        band(0x51, p);
    }

    /** A minute of health data (0x61, byte 4 = 1). */
    private static void minute(int[] d, int seq, int h, int m, int sport, int state, int steps, int metres, int bpm, int fatigue)
            throws InterruptedException {
        int[] p = new int[38];
        // Single-byte fields: seq at 2, date at 3 to 5, time at 6 and 7, sport at 11, state at 12,
        // steps at 14, metres at 16, a value from steps at 18, bpm at 21; values over 255 would
        // wrap.
        System.arraycopy(new int[]{1, 0, seq, d[0], d[1], d[2], h, m, 0, 0, 0, sport, state, 0, steps, 0, metres, 0, steps / 20,
                0, 0, bpm}, 0, p, 0, 22);
        p[35] = fatigue;
        band(0x61, p);
    }

    /** GNSS points of one minute (0x62, byte 4 = 1), longitude and latitude in millionths of a degree. */
    private static void gnss(int[] d, int seq, int h, int m, int... lonLat) throws InterruptedException {
        int[] p = new int[11 + lonLat.length * 8];
        // Byte 10 is the point count, half the coordinates given.
        System.arraycopy(new int[]{1, 0, seq, d[0], d[1], d[2], h, m, 0, 0, lonLat.length / 2}, 0, p, 0, 11);
        for (int i = 0; i < lonLat.length * 4; i++) {
            // Coordinate i / 4 is written big-endian, byte i % 4; each point's two coordinates
            // fill the first 8 bytes of a 16-byte slot, which is why the payload grows by 8 per
            // coordinate.
            p[11 + i / 8 * 16 + i % 8] = lonLat[i / 4] >> (24 - 8 * (i % 4)) & 255;
        }
        band(0x62, p);
    }

    /** A finger tap at x (part of the width) on a view. */
    private static void tap(View view, float x) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The y of 10 pixels is the same for every tap; only x varies.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * view.getWidth(), 10, 0));
        }
        AppHost.idle(0);
    }

    /** Taps the bar of the day {days} from today on a week chart (Monday first). */
    private static void tapDay(View chart, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // DAY_OF_WEEK runs Sunday 1 to Saturday 7, so (d + 5) % 7 puts Monday at 0 and Sunday at
        // 6; +0.5 aims at the bar centre, so a Wednesday is tapped at 2.5 / 7 of the width.
        tap(chart, ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 0.5f) / 7);
    }

    @Test
    public void homeShowsOneDayStepsBetweenDaysAndRefreshesOnSync() throws Exception {
        dayTotal(day(0), 8000, 320, 5600);
        sleepNight(day(-1), day(0));
        heartHour(day(0), 8, 30, 70);
        heartHour(day(0), 9, 0, 100);
        NewFrameAct frame = start();
        shows(frame, "8000", "5.6 km", "320 kcal");
        press(frame, R.id.rbSleepRadioButton);
        shows(frame, "7h40min", "11:00 PM - 06:40 AM", "Deep 2h0min", "Light 5h40min", "Awake 0h0min", "Score 99");
        press(frame, R.id.rbHeartRadioButton);
        shows(frame, "Average heart rate 90 bpm", "Max 100 bpm", "Min 70 bpm");
        // Yesterday has sleep and steps but no heart hours, so its heart average is 0.
        press(frame, R.id.preButton);
        shows(frame, DateUtils.toTitleDate(DateUtils.formatDay(ymd(-1))), "Average heart rate 0 bpm");
        press(frame, R.id.rbSportRadioButton);
        shows(frame, "0", "0.0 km", "0 kcal");
        // Yesterday's total arrives while yesterday is shown; the screen must reload on its own.
        dayTotal(day(-1), 12000, 400, 8000);
        settle();
        shows(frame, "12000", "8.0 km", "400 kcal");
        press(frame, R.id.nextButton);
        shows(frame, "8000", "5.6 km");
    }

    @Test
    public void sportDetailShowsWeekAndMonthTotalsAndATappedDayOnHome() throws Exception {
        dayTotal(day(0), 8000, 320, 5600);
        dayTotal(day(-7), 12000, 400, 8000);
        NewFrameAct frame = start();
        Activity detail = open(frame, R.id.ivRight);
        shows(detail, "8,000", "5.6  km", "320  kcal");
        press(detail, R.id.tvMonth);
        // Day −7 adds to the month only when it falls in this month: 8000 + 12000 = 20000,
        // otherwise 8000.
        shows(detail, ymd(-7).startsWith(ymd(0).substring(0, 6)) ? "20,000" : "8,000");
        press(detail, R.id.tvWeek);
        // Seven days back always lands in the previous Monday-first week.
        press(detail, R.id.preButton);
        shows(detail, "12,000", "8.0  km", "400  kcal");
        tapDay(detail.findViewById(R.id.barchart), -7);
        settle();
        // Tapping a day bar closes the detail and shows that day on Home.
        assertTrue(detail.isFinishing());
        shows(frame, DateUtils.toTitleDate(DateUtils.formatDay(ymd(-7))), "12000");
        // the month view opens on this year's month: its last bar, tapped at once, is today
        detail = open(frame, R.id.ivRight);
        // No settle here: the chart is tapped before any delayed reload.
        AppHost.click(detail, R.id.tvMonth);
        tap(detail.findViewById(R.id.chart), 0.99f);
        settle();
        shows(frame, DateUtils.toTitleDate(DateUtils.formatDay(ymd(0))), "8000");
    }

    @Test
    public void sleepDetailShowsWeekAndMonthAveragesAndATappedNightOnHome() throws Exception {
        sleepNight(day(-1), day(0));
        // Night of day −7: 1400 to 1440 light plus 0 to 360 deep is 400 min, 6h40min, from 11:20
        // PM to 06:00 AM.
        sleep(day(-8), 1400, 1440, 4);
        sleep(day(-7), 0, 360, 3);
        sleep(day(-7), 360, 360, 2);
        NewFrameAct frame = start();
        AppHost.click(frame, R.id.rbSleepRadioButton);
        Activity detail = open(frame, R.id.ivRight);
        shows(detail, "Sleep 7h40min", "11:00 PM - 06:40 AM", "Deep 2h0min");
        press(detail, R.id.tvMonth);
        if (ymd(-8).startsWith(ymd(0).substring(0, 6))) {
            // Averages of the two nights: (460 + 400) / 2 = 430 is 7h10min, start (1380 + 1400) /
            // 2 = 1390 is 11:10 PM, end (400 + 360) / 2 = 380 is 06:20 AM, deep (120 + 360) / 2 =
            // 240.
            shows(detail, "Sleep 7h10min", "11:10 PM - 06:20 AM", "Deep 4h0min");
        }
        press(detail, R.id.tvWeek);
        press(detail, R.id.preButton);
        shows(detail, "Sleep 6h40min", "11:20 PM - 06:00 AM", "Deep 6h0min");
        tapDay(detail.findViewById(R.id.barchart), -7);
        settle();
        assertTrue(detail.isFinishing());
        shows(frame, DateUtils.toTitleDate(DateUtils.formatDay(ymd(-7))), "6h40min", "Light 0h40min");
    }

    @Test
    public void heartDetailShowsPeriodsWithZonesAndOpensTheDaysEcgAndFatigue() throws Exception {
        int[] today = day(0);
        heartHour(today, 8, 30, 70);
        heartHour(today, 9, 0, 100);
        heartHour(day(-7), 10, 0, 80);
        // Stored under today only, so the week before shows zero zone minutes.
        heartZones(100, 30, 20, 10, 5, 1);
        minute(today, 1, 10, 15, 0, 0, 0, 0, 75, 40);
        minute(today, 2, 10, 16, 0, 0, 0, 0, 80, 60);
        band(0x64, 0, today[0], today[1], today[2], 0, 0, 0, 25);
        // Data packets go out from seq 24 down to 0; the header's last byte, 25, equals their
        // count.
        for (int seq = 24; seq >= 0; seq--) {
            // The last two bytes 0xff, 0x9c read as a signed 16-bit value are −100, the second
            // sample the trace expects after scaling by 1/2048.
            band(0x64, 1, 0, seq, today[0], today[1], today[2], 10, 15, seq, 0, 100, 0xff, 0x9c);
        }
        NewFrameAct frame = start();
        AppHost.click(frame, R.id.rbHeartRadioButton);
        Activity heart = open(frame, R.id.ivRight);
        shows(heart, "Average heart rate 90 bpm", "Max 100 bpm", "Min 70 bpm", "Aerobic: 30 / 180 min\nAnaerobic: 20 / 120 min\n"
                + "Fat burning: 10 / 60 min\nCardio: 5 / 30 min\nWarning: 1 / 30 min");
        TextView zones = heart.findViewById(R.id.tvHeartZones);
        press(heart, R.id.tvWeek);
        shows(heart, "Average heart rate 90 bpm");
        // The week view appends each zone's rate: 100 + 10 × 1 = 110 for anaerobic.
        assertTrue(zones.getText().toString().contains("Anaerobic: 20 / 120 min, 110 bpm\nFat burning: 10 / 60 min, 120 bpm"));
        press(heart, R.id.tvMonth);
        // The month average is (90 + 80) / 2 = 85 when day −7 is in this month.
        shows(heart, "Average heart rate " + (ymd(-7).startsWith(ymd(0).substring(0, 6)) ? 85 : 90) + " bpm");
        press(heart, R.id.tvWeek);
        press(heart, R.id.preButton);
        shows(heart, "Average heart rate 80 bpm");
        assertTrue(zones.getText().toString().startsWith("Aerobic: 0 / 0 min"));
        AppHost.click(heart, R.id.nextButton);
        Activity ecg = open(heart, R.id.tvEcg);
        shows(ecg, "10:15:00    75 bpm");
        ListView list = ecg.findViewById(R.id.lv_show_ecg);
        list.getAdapter().getView(0, null, list).performClick();
        Activity trace = AppHost.follow();
        shows(trace, "10:15 " + DateUtils.formatDate(DateUtils.parseDate(ymd(0))), "Heart rate:75 bpm");
        List<Float> samples = ReflectionHelpers.getField(trace.findViewById(R.id.chart), "list");
        assertEquals(Arrays.asList(25 * 60f, 100 / 2048f, -100 / 2048f), Arrays.asList((float) samples.size(), samples.get(0), samples.get(1)));
        press(ecg, R.id.preButton);
        // The ECG screen's previous day has no records, so its empty view shows.
        assertEquals(View.VISIBLE, ecg.findViewById(R.id.not_data).getVisibility());
        // Fatigue rows come from the two minute records, 40 at 10:15 and 60 at 10:16.
        shows(open(heart, R.id.tvFatigue), "10 : 16", "60", "10 : 15", "40");
    }

    @Test
    public void activityTabPagesSessionsReloadsOnSyncAndPullAndOpensOne() throws Exception {
        int[] today = day(0);
        SportGroupManager.getInstance().addDefaultGroupAndNotify();
        dayTotal(today, 8000, 380, 6500);
        // State 1 at 7:00, state 4 for minutes 1 to 19, state 2 at 7:20 frame one run; its 19
        // heart rates 131 to 149 average 140 and its cadences peak at 179.
        minute(today, 1, 7, 0, 7, 1, 0, 0, 0, 0);
        for (int m = 1; m < 20; m++) {
            minute(today, 1 + m, 7, m, 7, 4, 160 + m, 160, 130 + m, 0);
        }
        minute(today, 21, 7, 20, 7, 2, 0, 0, 0, 0);
        // Three GNSS points over two packets, the three points of the map's polyline.
        gnss(today, 1, 7, 5, 113958379, 22558984, 113959379, 22559984);
        gnss(today, 2, 7, 10, 113960379, 22560984);
        NewFrameAct frame = start();
        press(frame, R.id.sleepButton);
        // No segments are stored yet, so the empty layout shows.
        assertEquals(View.VISIBLE, frame.findViewById(R.id.layout_null_activity).getVisibility());
        assertEquals(View.VISIBLE, frame.findViewById(R.id.img3).getVisibility());
        // 420 to 440 minutes reads 07:00 to 07:20, and 3000 m reads 3.0 km.
        segment(today, 7, 420, 440, 3600, 3000, 200);
        settle();
        shows(frame, "380 kcal", "Today", "Running", "200.0 kcal", "07:00", "07:20", "3.0 km");
        segment(day(-1), 1, 720, 750, 2000, 1500, 80);
        View pull = frame.findViewById(R.id.refresh_layout);
        // A drag from y 10 to 600 before release starts the pull to refresh; idle(3000) lets the
        // refresh run.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}};
        for (int[] move : moves) {
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, move[0], 100, move[1], 0));
        }
        AppHost.idle(3000);
        settle();
        shows(frame, "Walking", "80.0 kcal", "12:00", "12:30", "1.5 km", "Running");
        tap(frame.findViewById(R.id.viewpager), 0.5f);
        Activity detail = AppHost.follow();
        settle();
        assertTrue(detail instanceof DetailActivityAct);
        shows(detail, "Running", "3.04", "00:20:00", "3230", "Average heart rate 140 bpm", "Average cadence 161",
                "Max cadence 179", "Average pace 6'34''");
        assertEquals(3, ((ListView) detail.findViewById(R.id.pace_list_view)).getAdapter().getCount());
        GoogleMap map = ReflectionHelpers.getField(detail, "googleMap");
        assertEquals(3, map.polylines.get(0).getPoints().size());
    }

    @Test
    public void activityTabKeepsRunsOfTwoDaysAtOneTimeAndChartsARunInOrder() throws Exception {
        int[] yesterday = day(-1);
        int[][] rows = {{1, 150, 110}, {4, 170, 130}, {4, 160, 120}, {2, 0, 0}};
        for (int m = 0; m < rows.length; m++) {
            // Rows run states 1, 4, 4, 2 at minutes 0 to 3 of 7 o'clock yesterday, with cadence
            // and heart rate per row.
            minute(yesterday, 1 + m, 7, m, 7, rows[m][0], rows[m][1], 100, rows[m][2], 0);
        }
        segment(yesterday, 7, 420, 423, 480, 300, 150);
        NewFrameAct frame = start();
        press(frame, R.id.sleepButton);
        // today's run at the same time of day comes with a sync: a card of its own
        segment(day(0), 7, 420, 440, 3600, 3000, 200);
        settle();
        // Two cards for runs that start at 07:00 on different days.
        shows(frame, "150.0 kcal", "200.0 kcal");
        tap(frame.findViewById(R.id.viewpager), 0.5f);
        Activity detail = AppHost.follow();
        settle();
        // the charts run from the run's first minute to its last
        assertEquals(Arrays.asList(Arrays.asList(110f, 130f, 120f)),
                ((StepFrequencyChartView) detail.findViewById(R.id.sport_heart_chart_view)).getData());
        assertEquals(Arrays.asList(Arrays.asList(150f, 170f, 160f)),
                ((StepFrequencyChartView) detail.findViewById(R.id.step_frequency_chart_view)).getData());
    }

    @Test
    public void activityTabOfANonPBandShowsTodaysRunAfterASync() throws Exception {
        String mac = MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId();
        // Rebinds the same device id to an I6HR model.
        BraceletDeviceDao.getInstance().updateByDeviceId("1001", mac, new TbV3BraceletDeviceModel("I6HR", mac, "I6HR-2", "1.0", "2024-01-01", "1001", "1"));
        segment(day(-1), 1, 720, 750, 2000, 1500, 80);
        NewFrameAct frame = start();
        press(frame, R.id.sleepButton);
        shows(frame, "80.0 kcal");
        segment(day(0), 7, 420, 440, 3600, 3000, 200);
        settle();
        shows(frame, "Today", "200.0 kcal", "80.0 kcal");
    }

    @Test
    public void meTabSumsGoalDistanceSleepGoalsAndStreakAndShares() throws Exception {
        dayTotal(day(0), 8000, 320, 5600);
        dayTotal(day(-1), 10000, 400, 7000);
        dayTotal(day(-2), 12000, 450, 8400);
        dayTotal(day(-4), 11000, 420, 7700);
        dayTotal(day(-6), 15000, 500, 9400);
        sleepNight(day(-1), day(0));
        NewFrameAct frame = start();
        press(frame, R.id.cameraButton);
        // 5600 + 7000 + 8400 + 7700 + 9400 m = 38.1 km, and the one stored night gives 7 h 40 min.
        shows(frame, "80%", "38.1 km", "7 h 40 min");
        // Goal days count only totals above 10000: 12000, 11000 and 15000; the 10000 day is left
        // out.
        assertEquals("3", ((TextView) frame.findViewById(R.id.tvAleadyTargetValue)).getText().toString());
        // The streak takes totals at or above the goal: day −2 with 12000 and day −1 with 10000.
        assertEquals("2", ((TextView) frame.findViewById(R.id.tvLianXuValue)).getText().toString());
        AppHost.click(frame, R.id.me_btn_share);
        Intent chooser = Shadows.shadowOf(AppHost.app()).getNextStartedActivity();
        // The share opens a chooser that wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // imperial: the distance in miles
        PreferenceUtil.putBoolean(AppHost.app(), MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(), "target_yingzhi", true);
        press(frame, R.id.sleepButton);
        press(frame, R.id.cameraButton);
        shows(frame, "23.6 mi");
    }
}
