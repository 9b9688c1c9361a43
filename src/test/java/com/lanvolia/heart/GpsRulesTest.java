/*
 * Checks the numbers a GPS workout is saved with by driving GpsService directly. Sport, pause and
 * stop arrive as notifications on the app's bus, and fixes come from the simulated location
 * manager. The service's one-second timer is advanced by hand through GpsWorkoutTest.ManualTimer.
 * The saved totals are then read back from GpsTotalDao. A second test checks the WGS-84 to GCJ-02
 * shift of coordinates inside and outside China.
 */
package com.lanvolia.heart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.lanvolia.heart.dao.GpsTotalDao;
import com.lanvolia.heart.model.TbV3GpsTotalModel;
import com.lanvolia.heart.service.GpsService;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.geo.CoordinatePoint;
import com.lanvolia.heart.util.geo.WgsCoordinate;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** The rules a GPS workout's numbers rest on: distance between fixes, speed and pace, calories, the map's coordinates. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanvolia.heart.service")
public class GpsRulesTest {

    private static final double SEGMENT_KM = 0.11057; // 0.001° of latitude on the equator, 110.574 m

    /**
     * The service's handlers listen for this notification name; type selects the command, obj
     * carries its value, and idling runs the handlers.
     */
    private static void send(int type, Object obj) {
        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", type, obj));
        AppHost.idle(0);
    }

    /** A fix on the equator, then 20 s. */
    private static void fix(double lat, GpsWorkoutTest.ManualTimer clock) {
        // Longitude 0, so fixes 0.001 of latitude apart are SEGMENT_KM apart; the looper and the
        // workout clock then advance 20 s together.
        GpsWorkoutTest.fix(lat, 0);
        AppHost.idle(20000);
        clock.tick(20);
    }

    @Test
    public void fixesGiveDistancePaceAndCaloriesFromWeightAndSport() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MelsaviaMyApplication.sharedInstance().getSession().setWeight("70");
        GpsWorkoutTest.ManualTimer clock = GpsWorkoutTest.ManualTimer.of(
                Robolectric.buildService(GpsService.class).create().startCommand(0, 1).get());

        // cycle, run, walk: 4 fixes 110.57 m and 20 s apart
        for (int sport = 0; sport < 3; sport++) {
            // Type codes as the service expects them: 1048653 selects the sport (0 cycle, 1 run, 2
            // walk), 1048652 pauses or resumes, 1048654 stops.
            send(1048653, sport);
            for (int i = 0; i < 4; i++) {
                // Four fixes make three segments and 80 s.
                fix(i * 0.001, clock);
            }
            if (sport == 1) {
                // paused: the clock stops, and neither the step into nor out of the pause counts
                send(1048652, true);
                fix(0.01, clock);
                send(1048652, false);
                fix(0.011, clock);
                fix(0.012, clock);
            }
            Map<String, Object> stop = new HashMap<>();
            // A distinct start time for each sport keeps the three saved rows apart.
            stop.put("startTime", 1700000000000L + sport);
            stop.put("isSave", true);
            send(1048654, stop);
            clock.tick(30); // a stopped workout's clock stands still
        }

        // kcal per kg per km for cycle, run and walk. Cycling: 3 × 0.11057 = 0.33171 km, 70 ×
        // 0.33171 × 0.6142 ≈ 14.26 kcal, pace 80 / 60 / 0.33171 ≈ 4.02 min/km.
        double[] factors = {0.6142, 1.036, 0.8214};
        for (int sport = 0; sport < 3; sport++) {
            TbV3GpsTotalModel row = GpsTotalDao.getInstance().listBySportId(sport).get(0);
            double km = (sport == 1 ? 4 : 3) * SEGMENT_KM;
            assertEquals(sport == 1 ? 120 : 80, row.getTotalTime(), 0);
            assertEquals(km, row.getTotalDistance(), 1e-9);
            assertEquals(70 * km * factors[sport], row.getTotalCalories(), 1e-4);
            assertEquals(row.getTotalTime() / 60 / km, row.getAvg_pace(), 1e-4); // min/km
        }
    }

    @Test
    public void fixesAreShiftedOntoChinaMapsOnlyInsideChina() {
        // published pairs: Beijing railway station, and a point in Suzhou
        CoordinatePoint beijing = new WgsCoordinate(39.90105, 116.42079).toGcj02();
        assertEquals(39.90245, beijing.getLatitude(), 1e-5);
        assertEquals(116.42703, beijing.getLongitude(), 1e-5);
        CoordinatePoint suzhou = new WgsCoordinate(31.280844, 120.596931).toGcj02();
        assertEquals(31.278648624, suzhou.getLatitude(), 1e-7);
        assertEquals(120.601099983, suzhou.getLongitude(), 1e-7);
        // Outside China the point must come back unchanged, hence a tolerance of 0.
        CoordinatePoint paris = new WgsCoordinate(48.8584, 2.2945).toGcj02();
        assertEquals(48.8584, paris.getLatitude(), 0);
        assertEquals(2.2945, paris.getLongitude(), 0);
    }
}
