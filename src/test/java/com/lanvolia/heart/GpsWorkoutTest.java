/*
 * Records, lists and replays GPS workouts through the real screens. The app is launched, the GPS
 * service is started the way the host would start it, and its private timer is swapped for
 * ManualTimer so that workout seconds pass only when the test calls tick. Fixes reach the service
 * through the simulated location manager, and swipes and taps are sent as raw motion events to the
 * sport picker and the stats buttons. The results are checked on screen, on the map's polylines
 * and markers, and in the stored GpsTotalDao and GpsDao rows. The replay tests seed rows the way
 * the service stores them, then read them back through the list and record screens.
 */
package com.lanvolia.heart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.AddGpsSportAct;
import com.lanvolia.heart.activity.common.GpsRecordAct;
import com.lanvolia.heart.activity.common.NewFrameAct;
import com.lanvolia.heart.activity.common.ShowGPSAct;
import com.lanvolia.heart.activity.common.ShowGPSListAct;
import com.lanvolia.heart.dao.GpsDao;
import com.lanvolia.heart.dao.GpsTotalDao;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3GpsModel;
import com.lanvolia.heart.model.TbV3GpsTotalModel;
import com.lanvolia.heart.service.GpsService;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.geo.CoordinatePoint;
import com.lanvolia.heart.util.geo.WgsCoordinate;

import org.aiven.framework.controller.net.bitmap.tsz.utils.BitmapUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import server.BackendServer;

/**
 * GPS workouts from the Activity tab: record one (J36), list and replay saved ones (J37). The service and screen
 * packages are instrumented so that their System.currentTimeMillis follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.lanvolia.heart.service", "com.lanvolia.heart.activity.common"})
public class GpsWorkoutTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Serves straight from stubs/server, since these tests write no firmware files.
        server = new BackendServer(new File("stubs/server"));
        server.start(Integer.getInteger("http.proxyPort"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The clock behind the service's one-second timer: a tick runs when the test says, unless cancelled. */
    static class ManualTimer extends Timer {
        /**
         * The last task the service scheduled; tick runs it by hand.
         */
        TimerTask task;

        ManualTimer() {
            // A daemon thread, so the timer never keeps the JVM alive.
            super(true);
        }

        @Override
        public void schedule(TimerTask task, long delay, long period) {
            // Drops cancelled tasks first; the real schedule uses a one-day delay, so the timer
            // thread never runs the task during a test and only tick does.
            purge();
            super.schedule(task, 86400000L, period);
            this.task = task;
        }

        /** Puts this clock behind the service's timer. */
        static ManualTimer of(GpsService service) throws Exception {
            // Replaces the service's private timer; only tasks scheduled after the swap reach this
            // clock.
            Field timer = GpsService.class.getDeclaredField("timer");
            timer.setAccessible(true);
            ManualTimer clock = new ManualTimer();
            timer.set(service, clock);
            return clock;
        }

        void tick(int seconds) {
            // A positive purge count means the service cancelled its task, so ticking stops until
            // it schedules a new one.
            if (purge() > 0) {
                task = null;
            }
            // Runs the task once per second on the test thread, idling after each run so the UI
            // updates it posts appear.
            for (int i = 0; task != null && i < seconds; i++) {
                task.run();
                AppHost.idle(0);
            }
        }
    }

    /** A finished guide and a session with 80 kg, then the start, the Activity tab and its GPS icon. */
    private static Activity openGpsSport() throws Exception {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        // 80 kg is the weight the ride's calorie check depends on.
        session.setWeight("80");
        MelsaviaMyApplication.sharedInstance().setSession(session);
        PrefsUtil.putBoolean2(AppHost.app(), "PARAM_GUIDE_SETTING_DONE", true);
        Activity splash = AppHost.launch();
        AppHost.allowPermissions(splash);
        AppHost.idle(2000);
        NewFrameAct frame = (NewFrameAct) AppHost.follow();
        // Taking this intent off the queue keeps follow from returning the bind screen.
        shadowOf(AppHost.app()).getNextStartedActivity(); // the bind screen, left for later
        AppHost.click(frame, R.id.sleepButton);
        AppHost.click(frame, R.id.iv_gps_sport);
        Activity add = AppHost.follow();
        assertEquals(AddGpsSportAct.class, add.getClass());
        settle();
        return add;
    }

    /** Starts the services the app asked for, as the host does, up to the GPS service (started by the Bluetooth one). */
    @SuppressWarnings("unchecked")
    private static GpsService hostServices() throws Exception {
        // Starts each queued service with its own intent and reads the queue again each round,
        // since the GPS service's start is only queued once the Bluetooth service runs. Returns
        // null if it never appears.
        for (Intent i; (i = shadowOf(AppHost.app()).getNextStartedService()) != null; ) {
            Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(i.getComponent().getClassName()), i)
                    .create().startCommand(0, 1).get();
            AppHost.idle(0);
            if (service instanceof GpsService) {
                return (GpsService) service;
            }
        }
        return null;
    }

    private static void settle() throws InterruptedException {
        // Ten rounds of 30 ms real sleep and idling give background loading time to finish.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            AppHost.idle(0);
        }
    }

    static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Stamped with the current wall and elapsed times so the fix counts as fresh;
        // simulateLocation hands it to the registered listeners.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        AppHost.idle(0);
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Placed at the vertical middle of the view, at the given x.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        AppHost.idle(0);
    }

    /** A tap at the given fraction of the view's width. */
    private static void tap(View view, float at) {
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * at);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() * at);
    }

    /** Stop from the stats screen: pause, stop, and answer the dialog with the given button. */
    private static void stop(ShowGPSAct show, int answer) {
        View buttons = show.findViewById(R.id.button_select);
        // On the button strip, the middle pauses and three quarters across stops, which opens the
        // confirmation dialog.
        tap(buttons, 0.5f);
        tap(buttons, 0.75f);
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, show.getString(answer), View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText can match the title as well, so the last match is taken.
        found.get(found.size() - 1).performClick(); // the button, after the title
        AppHost.idle(0);
    }

    private static GoogleMap mapOf(FragmentActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppHost.idle(0);
        return map[0];
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void recordAWorkout() throws Exception {
        Activity add = openGpsSport();
        ManualTimer clock = ManualTimer.of(hostServices());

        // a run stopped after 5 s: too short to save, so only discarding is offered, and nothing is stored
        AppHost.click(add, R.id.start_sport);
        ShowGPSAct show = (ShowGPSAct) AppHost.follow();
        // Covers the countdown before recording starts.
        AppHost.idle(3000);
        fix(22.55, 113.95);
        clock.tick(5);
        AppHost.click(show, R.id.btn_maps);
        AppHost.idle(1000);
        // Five seconds is too short to save, so only the discard answer exists.
        stop(show, R.string.no_save);
        assertTrue(show.isFinishing());
        assertTrue(GpsTotalDao.getInstance().listAll().isEmpty());

        // a ride: swipe the picker to the bike; after the countdown the map shows the route as it grows
        View types = add.findViewById(R.id.sport_type);
        float mid = types.getWidth() / 2f;
        touch(types, MotionEvent.ACTION_DOWN, mid);
        // Ten moves of a thirtieth of the width, a third in all, bring the bike to the middle.
        for (int i = 1; i <= 10; i++) {
            touch(types, MotionEvent.ACTION_MOVE, mid + i * types.getWidth() / 30f);
        }
        touch(types, MotionEvent.ACTION_UP, mid + types.getWidth() / 3f);
        AppHost.click(add, R.id.start_sport);
        show = (ShowGPSAct) AppHost.follow();
        assertEquals(show.getString(R.string.Cycling), text(show, R.id.sport_title));
        AppHost.idle(3000);
        assertTrue(show.findViewById(R.id.sport_maps_gps).isShown());
        // 0.0002° of latitude is about 22.1 m; twelve fixes make eleven segments, drawn as eleven
        // polylines, and one marker at the latest point, 22.5522.
        for (int i = 0; i < 12; i++) { // 22.2 m a second
            fix(22.55 + i * 0.0002, 113.95);
            AppHost.idle(1000);
            clock.tick(1);
        }
        GoogleMap map = mapOf(show);
        assertEquals(11, map.polylines.size());
        assertEquals(1, map.markers.size());
        CoordinatePoint here = new WgsCoordinate(22.5522, 113.95).toGcj02();
        // The map draws in GCJ-02, so the expected position is converted the same way.
        assertEquals(here.getLongitude(), map.markers.get(0).options.getPosition().longitude, 1e-9);
        assertEquals(here.getLatitude(), map.polylines.get(10).getPoints().get(0).latitude, 1e-9);
        // 11 segments of about 22.14 m give 0.24354 km, shown as 0.24.
        assertEquals("0.24", text(show, R.id.maps_distance));

        // the stats; a pause stops the clock and its fixes add nothing; then 60 s more
        AppHost.click(show, R.id.btn_maps);
        AppHost.idle(1000);
        View buttons = show.findViewById(R.id.button_select);
        tap(buttons, 0.5f);
        // This fix and the 30 ticks fall inside the pause and add neither distance nor time.
        fix(22.56, 113.95);
        clock.tick(30);
        tap(buttons, 0.25f);
        clock.tick(60);
        // 12 s before the pause plus 60 s after it give 00:01:12.
        assertEquals("[Cycling, 0.24, 00:01:12, 00:46, 11]", AppHost.texts(show).toString());

        stop(show, R.string.ok);
        // Saving may finish on another thread, so the test waits up to 40 rounds of 50 ms for the
        // screen to close.
        for (int i = 0; i < 40 && !show.isFinishing(); i++) {
            Thread.sleep(50);
            AppHost.idle(0);
        }
        assertTrue(show.isFinishing());
        assertEquals(1, GpsTotalDao.getInstance().listAll().size());
        TbV3GpsTotalModel ride = GpsTotalDao.getInstance().listAll().get(0);
        assertEquals(72, ride.getTotalTime(), 0);
        assertEquals(0.24354, ride.getTotalDistance(), 1e-9);
        // 80 kg × 0.24354 km × 0.6142, the cycling factor also used in GpsRulesTest.
        assertEquals(80 * 0.24354 * 0.6142, ride.getTotalCalories(), 1e-3);
        assertEquals(13, GpsDao.getInstance().findGpsRecords(ride.getStart_time(), ride.getEnd_time(), 0).size());
        // A snapshot of the route is saved in the gps cache, named by the start time.
        assertTrue(new File(BitmapUtils.getDiskCacheDir(AppHost.app(), "gps"), ride.getStart_time() + ".jpg").length() > 0);
    }

    @Test
    public void sportPickerKeepsTheChosenTypeThroughALayoutPass() throws Exception {
        Activity add = openGpsSport();
        ViewGroup types = add.findViewById(R.id.sport_type);
        float mid = types.getWidth() / 2f;
        touch(types, MotionEvent.ACTION_DOWN, mid);
        for (int i = 1; i <= 3; i++) {
            touch(types, MotionEvent.ACTION_MOVE, mid + i * types.getWidth() / 10f);
        }
        touch(types, MotionEvent.ACTION_UP, mid + types.getWidth() * 0.3f);
        // the window lays the screen out again: the bike stays in the middle and is the type started
        types.requestLayout();
        AppHost.idle(0);
        // Child 0 is the bike.
        View bike = types.getChildAt(0);
        assertEquals(types.getWidth() / 2f, (bike.getLeft() + bike.getRight()) / 2f, 1);
        AppHost.click(add, R.id.start_sport);
        assertEquals(add.getString(R.string.Cycling), text(AppHost.follow(), R.id.sport_title));
    }

    @Test
    public void quickSwipeOfTheSportPickerSelectsTheNeighbourOnItsSide() throws Exception {
        Activity add = openGpsSport();
        View types = add.findViewById(R.id.sport_type);
        float mid = types.getWidth() / 2f;
        // one quick move of almost half the width, past the ride's slot: the ride, on the swipe's side, is chosen
        touch(types, MotionEvent.ACTION_DOWN, mid);
        // One move of 0.45 of the width, past the ride's slot: a quick swipe settles on the
        // neighbour on its side instead of overshooting.
        touch(types, MotionEvent.ACTION_MOVE, mid + 0.45f * types.getWidth());
        touch(types, MotionEvent.ACTION_UP, mid + 0.45f * types.getWidth());
        AppHost.click(add, R.id.start_sport);
        assertEquals(add.getString(R.string.Cycling), text(AppHost.follow(), R.id.sport_title));
    }

    /** A run saved by an earlier workout, as GpsService stores it: the total row and its points, one of them paused. */
    private static void savedRun(long start, int seconds, double pace) {
        // Sport 1 is the run; 2.0 km and 165.76 kcal are fixed, while time and pace vary per run.
        TbV3GpsTotalModel total = new TbV3GpsTotalModel();
        total.setSportId(1);
        total.setStart_time(start);
        total.setEnd_time(start + seconds * 1000L);
        total.setTotalTime(seconds);
        total.setTotalDistance(2.0);
        total.setTotalCalories(165.76);
        total.setAvg_pace(pace);
        List<TbV3GpsModel> points = new ArrayList<>();
        // Five points 1 s and 0.001° of latitude apart; only the fourth is marked as paused.
        for (int i = 0; i < 5; i++) {
            TbV3GpsModel point = new TbV3GpsModel();
            point.setTimestamp(start + i * 1000);
            point.setLatitude("" + (48.85 + i * 0.001));
            point.setLongitude("2.35");
            point.setState(i == 3);
            points.add(point);
        }
        // The value saveTotal returns links the points to the total row.
        GpsDao.getInstance().saveWithActivity(points, GpsTotalDao.getInstance().saveTotal(total));
    }

    @Test
    public void listAndReplayWorkouts() throws Exception {
        savedRun(1700000000000L, 600, 5.0);
        savedRun(1700100000000L, 690, 6.0);
        Activity add = openGpsSport();
        // 600 + 690 = 1290 s = 21.5 min, shown in whole minutes as 21; the paces (5.0 + 6.0) / 2 =
        // 5.5 min give 05:30.
        assertEquals("2", text(add, R.id.sport_count));
        assertEquals("21", text(add, R.id.sport_time)); // whole minutes
        assertEquals("05:30", text(add, R.id.sport_pace)); // the mean of the runs' paces

        AppHost.click(add, R.id.iv_show_list);
        ShowGPSListAct list = (ShowGPSListAct) AppHost.follow();
        settle();
        ListView rows = list.findViewById(R.id.lv_show_list);
        assertEquals(2, rows.getAdapter().getCount());
        // Formatted in the default time zone, as the list formats it.
        String older = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1700000000000L));
        List<String> texts = AppHost.texts(list); // newest first
        // The newer run, 690 s and pace 6.0, shows 11:30 and 06:00; 165.76 kcal shows as 165.
        assertTrue(texts.get(1).endsWith("11:30   06:00   165 kcal"));
        assertTrue(texts.get(2), texts.get(2).startsWith(older + "\n2.0 ") && texts.get(2).endsWith("10:00   05:00   165 kcal"));

        // Position 1 is the second row, the older run.
        rows.performItemClick(null, 1, 1);
        GpsRecordAct record = (GpsRecordAct) AppHost.follow();
        settle();
        assertEquals("[" + older + ", 2.0 , 05:00, 165, 10:00]", AppHost.texts(record).toString());
        // the route in blue, red where paused; the markers on the first and last points
        GoogleMap map = mapOf(record);
        // The paused point splits the route into two three-point lines, the second drawn red.
        assertEquals(2, map.polylines.size());
        assertEquals(3, map.polylines.get(0).getPoints().size());
        assertEquals(3, map.polylines.get(1).getPoints().size());
        assertEquals(record.getResources().getColor(R.color.red), map.polylines.get(1).getColor());
        assertEquals("Start", map.markers.get(0).options.getTitle());
        // The end marker sits on the last point, 48.85 + 4 × 0.001; near Paris no shift is
        // applied.
        assertEquals("lat/lng: (48.854,2.35)", map.markers.get(1).options.getPosition().toString());
    }

    @Test
    public void totalsOfTheChosenSportStayAfterComingBack() throws Exception {
        savedRun(1700000000000L, 600, 5.0);
        savedRun(1700100000000L, 690, 6.0);
        TbV3GpsTotalModel ride = new TbV3GpsTotalModel();
        ride.setSportId(0);
        ride.setTotalTime(1800);
        // One ride of 1800 s, so the ride's totals differ from the runs'.
        GpsTotalDao.getInstance().saveTotal(ride);
        Activity add = openGpsSport();
        assertEquals("2", text(add, R.id.sport_count));
        // a swipe to the ride, then away to another screen and back
        View types = add.findViewById(R.id.sport_type);
        // A third of the width to the right, starting from the left edge, selects the ride.
        touch(types, MotionEvent.ACTION_DOWN, 0);
        for (int i = 1; i <= 10; i++) {
            touch(types, MotionEvent.ACTION_MOVE, i * types.getWidth() / 30f);
        }
        touch(types, MotionEvent.ACTION_UP, types.getWidth() / 3f);
        settle();
        assertEquals("1", text(add, R.id.sport_count));
        // Pausing and resuming the screen must keep the ride chosen; its totals stay one workout
        // and 1800 / 60 = 30 minutes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(add);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(add);
        settle();
        assertEquals("1", text(add, R.id.sport_count));
        assertEquals("30", text(add, R.id.sport_time));
    }
}
