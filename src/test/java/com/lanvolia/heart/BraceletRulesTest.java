package com.lanvolia.heart;

import static com.lanvolia.heart.BraceletJobsTest.MAC;
import static com.lanvolia.heart.BraceletJobsTest.payload;
import static com.lanvolia.heart.BraceletJobsTest.settle;
import static com.lanvolia.heart.BraceletJobsTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanvolia.heart.dao.SportTotalManager;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PrefsUtil;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.database.sqlite.DbModel;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The rules the bracelet jobs rest on: packet to row, the ranges a sync asks for, the reconnect choice. */
@RunWith(RobolectricTestRunner.class)
public class BraceletRulesTest {

    private final BraceletJobsTest app = new BraceletJobsTest();

    @Before
    public void setUp() throws Exception {
        app.setUp();
    }

    @After
    public void tearDown() {
        app.tearDown();
    }

    private static double steps(int[] d) {
        long date = (2000 + d[0]) * 10000L + (d[1] + 1) * 100 + d[2] + 1;
        return SportTotalManager.getInstance().findTotalByDateAndType(date, 1, "1001", MAC).getSportSteps();
    }

    private void send(int cmd, int... payload) throws InterruptedException {
        app.band.send(Bracelet.packet(cmd, payload));
        settle(4);
    }

    @Test
    public void packetsBecomeRows() throws Exception {
        app.connected();
        int[] d = day(0);
        // day totals: a later packet of the same day replaces them, also when only the steps grew
        send(0x29, payload(15, d[0], d[1], d[2], 0, 0, 0x27, 0x10, 0, 0, 1, 0x2c, 0, 0, 0x1f, 0x40));
        assertEquals(10000, steps(d), 0);
        send(0x29, payload(15, d[0], d[1], d[2], 0, 0, 0x2e, 0xe0, 0, 0, 1, 0x2c, 0, 0, 0x1f, 0x40));
        assertEquals(12000, steps(d), 0);
        // an undated packet is today's
        send(0x29, payload(15, 0xff, 0xff, 0xff, 0, 0, 0x32, 0xc8, 0, 0, 1, 0x90, 0, 0, 0x1f, 0x40));
        assertEquals(13000, steps(d), 0);
        // a past day's segment makes that day's total from its segments
        int[] y = day(1);
        send(0x28, payload(18, 0, 1, y[0], y[1], y[2], 1, 1, 0xe0, 2, 0x1c, 0x0b, 0xb8, 7, 0xd0, 0, 120));
        assertEquals(3000, steps(y), 0);
        // an hour's heart rate is the mean of its valid minutes; hour 255 is not stored
        send(0x53, payload(66, 0, 1, d[0], d[1], d[2], 9, 0, 60, 80, 255, 0));
        send(0x53, payload(66, 0, 2, d[0], d[1], d[2], 255, 0, 90));
        List<DbModel> hours = MelsaviaMyApplication.sharedInstance().getFinalDb().findDbModelListBySQL("select hour, avgHr from tb_v3_heart_rate_hour_data");
        assertEquals(1, hours.size());
        assertEquals(9, hours.get(0).getInt("hour"));
        assertEquals(70, hours.get(0).getInt("avgHr"));
    }

    /** Whether the app asked for that range of the health records of day d. */
    private boolean asked(int[] d, int from, int to) {
        byte[] ask = Bracelet.packet(0x61, 1, d[0], d[1], d[2], from >> 8, from, to >> 8, to);
        return app.band.written.stream().anyMatch(p -> Arrays.equals(p, ask));
    }

    private void records(int[] d, int from, int to) throws InterruptedException {
        for (int seq = from; seq < to; seq++) {
            send(0x61, payload(38, 1, 0, seq, d[0], d[1], d[2], 8, seq, 0, 1));
        }
    }

    @Test
    public void syncAsksOnlyForMissingRecords() throws Exception {
        app.connected();
        int[] d = day(0);
        send(0x61, 0, d[0], d[1], d[2], 0, 0, 0, 20);
        assertTrue(asked(d, 0, 20));
        // the band stops after 5 records: the range times out, the next sync resumes after them
        records(d, 0, 5);
        AppHost.idle(10000);
        send(0x61, 0, d[0], d[1], d[2], 0, 0, 0, 20);
        assertTrue(asked(d, 5, 20));
        records(d, 5, 20);
        // a complete day is not asked for again
        app.band.written.clear();
        send(0x61, 0, d[0], d[1], d[2], 0, 0, 0, 20);
        assertTrue(app.band.written.isEmpty());
        // the band's counter runs past 4095 and starts again at 0
        int[] y = day(1);
        send(0x61, 0, y[0], y[1], y[2], 0x0f, 0xfa, 0x10, 0x04);
        assertTrue(asked(y, 4090, 4));
        // GNSS indexes past 2047 lose 2047, also before any GNSS day is stored: 2050..2060 is asked as 3..13
        AppHost.idle(10000);
        send(0x62, 0, d[0], d[1], d[2], 0x08, 0x02, 0x08, 0x0c);
        byte[] gnss = Bracelet.packet(0x62, 1, d[0], d[1], d[2], 0, 3, 0, 13);
        assertTrue(app.band.written.stream().anyMatch(p -> Arrays.equals(p, gnss)));
    }

    private int connects() {
        return shadowOf(app.band.device).getBluetoothGatts().size();
    }

    private void scan() {
        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048576, null));
        AppHost.idle(0);
    }

    @Test
    public void aFoundBraceletIsReconnectedOnlyWhenBound() throws Exception {
        BraceletJobsTest.boundBefore();
        PrefsUtil.putBoolean2(AppHost.app(), "isbind", false);
        app.start();
        app.hostServices();
        scan();
        app.band.advertise();
        assertEquals(0, connects());
        PrefsUtil.putBoolean2(AppHost.app(), "isbind", true);
        Bracelet other = new Bracelet("P2", "C1:22:33:44:55:77");
        other.advertise();
        assertEquals(0, shadowOf(other.device).getBluetoothGatts().size());
        // while the user re-binds (unbind pressed), the old bracelet is not taken back
        PrefsUtil.putInt2(AppHost.app(), "from_where", 284280);
        app.band.advertise();
        assertEquals(0, connects());
        PrefsUtil.putInt2(AppHost.app(), "from_where", 214375);
        app.band.advertise();
        assertEquals(1, connects());
        // a connect under way is not started again; after it gave up, the next sighting connects
        scan();
        app.band.advertise();
        assertEquals(1, connects());
        AppHost.idle(10000);
        scan();
        app.band.advertise();
        assertEquals(2, connects());
    }
}
