/*
 * Robolectric tests that call the DAO and manager queries directly on rows saved for one band:
 * week and month step totals, goal days and streaks, nights built from sleep segments, and heart
 * zone sums and minute averages. The helpers save rows straight into the managers, and setUp only
 * writes the band and the sleep goal into the session. Rows of another device, or a sport type
 * other than the one asked for, must be left out of every sum.
 */
package com.lanvolia.heart;

import static org.junit.Assert.assertEquals;

import com.lanvolia.heart.dao.HeartDataDao;
import com.lanvolia.heart.dao.HeartRateDao;
import com.lanvolia.heart.dao.SleepDataManager;
import com.lanvolia.heart.dao.SportTotalManager;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3HeartRateHourModel;
import com.lanvolia.heart.model.TbV3HeartRateModel;
import com.lanvolia.heart.model.TbV3SleepModel;
import com.lanvolia.heart.model.TbV3SportTotalModel;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.HeartType;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The computations behind Home, its detail screens and the Me tab, on rows of the bound band. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    /**
     * Device id both in the session and on every row the helpers save.
     */
    private static final String BAND = "C1:22:33:44:55:66";

    @Before
    public void setUp() {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        session.setBluetoothDeviceId(BAND);
        session.setTargetSleep(480);
    }

    private static void total(String device, int type, long date, int steps, int metres, int minutes) {
        TbV3SportTotalModel m = new TbV3SportTotalModel();
        m.setBluetoothDeviceId(device);
        m.setSportType(type);
        m.setDate(date);
        // A yyyyMMdd long splits as year = date / 10000, month = date / 100 % 100 and day = date %
        // 100.
        m.setYear((int) (date / 10000));
        m.setMonth((int) (date / 100 % 100));
        m.setDay((int) (date % 100));
        m.setSportSteps(steps);
        m.setSportDistances(metres);
        // Calories are steps / 25, so 8000 and 12000 steps give 320 + 480 = 800.
        m.setSportCalories(steps / 25);
        m.setActivity_time(minutes);
        SportTotalManager.getInstance().save(m);
    }

    private static void sleep(long date, int start, int end, int type) {
        // Length is (end − start + 1440) % 1440: 1380 to 1440 gives 60, and the zero-length waking
        // row gives 0.
        SleepDataManager.getInstance().saveSleep(new TbV3SleepModel("1", type, BAND, (end - start + 1440) % 1440, "",
                (int) (date / 10000), (int) (date / 100 % 100), (int) (date % 100), 0, start, end, "0", "0", date));
    }

    @Test
    public void weekAndMonthTotalsTakeTheBandsDaysOfThePeriod() {
        total(BAND, 1, 20240303, 9000, 6000, 50);
        total(BAND, 1, 20240304, 8000, 5600, 40);
        total(BAND, 1, 20240310, 12000, 8000, 70);
        total(BAND, 1, 20240311, 7000, 4000, 30);
        total(BAND, 7, 20240305, 3000, 2500, 20);
        total("AA:BB:CC:DD:EE:FF", 1, 20240306, 5000, 3000, 25);
        // The week takes the given day and the six after it, type 1 and this band only: 8000 +
        // 12000 = 20000 steps, 40 + 70 = 110 minutes; the day before, the type-7 row and the other
        // band's row fall out.
        HashMap<String, Double> week = SportTotalManager.getInstance().getTotalsByPeriod("TAG_DATE_WEEK", "1", "20240304", "TAG_DATE_WEEK", BAND);
        assertEquals(Arrays.asList(20000d, 13600d, 800d, 110d),
                Arrays.asList(week.get("TOTAL_STEP"), week.get("TOTAL_DISTANCE"), week.get("TOTAL_CAL"), week.get("TOTAL_TIME")));
        HashMap<String, Double> month = SportTotalManager.getInstance().getTotalsByPeriod("TAG_DATE_MONTH", "2024", "3", "TAG_DATE_MONTH", BAND);
        // All four type-1 rows of the month: 9000 + 8000 + 12000 + 7000 = 36000 steps, 190
        // minutes.
        assertEquals(Arrays.asList(36000d, 190d), Arrays.asList(month.get("TOTAL_STEP"), month.get("TOTAL_TIME")));
    }

    @Test
    public void goalDaysCountAboveTheGoalAndTheStreakOnlyOverAdjacentDays() {
        total(BAND, 1, 20240301, 10000, 0, 0);
        total(BAND, 1, 20240302, 11000, 0, 0);
        total(BAND, 1, 20240303, 12000, 0, 0);
        total(BAND, 1, 20240305, 13000, 0, 0);
        total(BAND, 1, 20240306, 9000, 0, 0);
        total(BAND, 1, 20240307, 10500, 0, 0);
        total(BAND, 1, 20240308, 10001, 0, 0);
        // Strictly above 10000: 11000, 12000, 13000, 10500 and 10001 are five; the 10000 day is
        // left out.
        assertEquals(5, SportTotalManager.getInstance().countDaysAboveSteps(10000, 10000, BAND));
        // The streak takes totals at or above the goal on adjacent days: three days in a row from
        // the 10000 day on; the 9000 day breaks the later run.
        assertEquals(3, SportTotalManager.getInstance().longestStreakOfDays(2024, 3, 1, 10000, BAND));
        // With 11500 only 12000 and 13000 pass, and they are not adjacent.
        assertEquals(1, SportTotalManager.getInstance().longestStreakOfDays(2024, 3, 1, 11500, BAND));
    }

    @Test
    public void sleepIsTheNightFromFallingAsleepToWakingAcrossMidnight() {
        sleep(20240304, 1380, 1440, 4);
        sleep(20240305, 0, 120, 3);
        sleep(20240305, 140, 400, 4);
        sleep(20240305, 400, 400, 2);
        sleep(20240306, 60, 200, 3);
        sleep(20240306, 200, 300, 4);
        sleep(20240306, 300, 300, 2);
        sleep(20240307, 1400, 1440, 4);
        SleepDataManager sleep = SleepDataManager.getInstance();
        HashMap<String, Object> night = sleep.getSleepDayData("TAG_DATE_DAY", 20240305L);
        // The night starts at the previous evening's 1380 and ends at 400; DURING is the whole
        // span, 60 + 400 = 460, the 20-minute gap from 120 to 140 included.
        assertEquals(Arrays.asList("1380", "400", 460), Arrays.asList(night.get("START_TIME"), night.get("END_TIME"), night.get("DURING")));
        assertEquals(120, sleep.getSleepActivityAverage("TAG_DATE_DAY", 20240305L, 3));
        // Light is 60 + 260 = 320, without the gap.
        assertEquals(320, sleep.getSleepActivityAverage("TAG_DATE_DAY", 20240305L, 4));
        // The one gap in the night, 140 − 120 = 20 minutes.
        assertEquals(Arrays.asList(20), sleep.getSleepList2("20240305"));
        assertEquals(10 + 10 + 38 + 10 + 24, sleep.getSleepRating(new HashMap<String, Object>(Map.of("to", 1380, "up", 400,
                "total", 460, "deep", 120, "light", 320, "wakeList", sleep.getSleepList2("20240305")))));
        // The second night runs from 60 to 300, 240 minutes.
        assertEquals(240, sleep.getSleepDayData("TAG_DATE_DAY", 20240306L).get("DURING"));
        // The evening segment with no morning after it is not counted: (460 + 240) / 2 = 350.
        assertEquals(350, sleep.getSleepAverage("TAG_DATE_MONTH", 3L, 2024));
        assertEquals(350, sleep.getSleepAverage5("TAG_DATE_MONTH", 3L, 2024, 2));
        // Light per night, 320 and 100, averages 210.
        assertEquals(210, sleep.getSleepActivityAverage("TAG_DATE_MONTH", 3L, 2024, 4));
        sleep(20240409, 1200, 1250, 3);
        sleep(20240409, 1250, 1300, 4);
        sleep(20240409, 1300, 1300, 2);
        // Segments from 1200 to 1300 on one evening count under the following day, 100 minutes.
        assertEquals(100, sleep.getSleepDayData("TAG_DATE_DAY", 20240410L).get("DURING"));
    }

    @Test
    public void heartZonesSumTheirMinutesAndRatesAverageOverMinutes() {
        String today = DateUtils.getToday();
        int year = Integer.parseInt(today.substring(0, 4)), month = Integer.parseInt(today.substring(4, 6));
        int day = Integer.parseInt(today.substring(6)), week = DateUtils.getWeekOfDate(today);
        for (int[] z : new int[][]{{30, 20, 0, 5, 0}, {10, 0, 15, 0, 2}}) {
            HeartRateDao.getInstance().saveRecord(new TbV3HeartRateModel(1, BAND, "1", 0, 60, 10, z[0], z[1], z[2], z[3], z[4],
                    0, 0, 0, 0, 0, 100, 120, 130, 150, 170, week, year, month, day, Long.parseLong(today), 0));
        }
        HeartRateDao zones = HeartRateDao.getInstance();
        // Zone sums over both records: aerobic 30 + 10 = 40, fat burning 0 + 15 = 15, warning 0 +
        // 2 = 2, anaerobic 20 + 0 = 20.
        assertEquals(Arrays.asList(40, 15, 2, 20, 120), Arrays.asList(zones.sumTime("TAG_DATE_DAY", today, HeartType.HEART_HAVE_OXYGEN),
                zones.sumTime("TAG_DATE_WEEK", "" + week, HeartType.HEART_FAT_BURNING), zones.sumTime("TAG_DATE_MONTH", "" + month, HeartType.HEART_WARNING),
                zones.sumTime("TAG_DATE_YEAR", "" + year, HeartType.HEART_NO_OXYGEN), zones.estimateDuration("TAG_DATE_WEEK", "" + week, HeartType.HEART_NO_OXYGEN)));
        for (int[] h : new int[][]{{8, 70, 30}, {9, 100, 60}}) {
            TbV3HeartRateHourModel hour = new TbV3HeartRateHourModel();
            hour.setBluetoothDeviceId(BAND);
            hour.setYear(2024);
            hour.setMonth(3);
            hour.setDay(4);
            hour.setHour(h[0]);
            Integer[] minutes = new Integer[60];
            Arrays.fill(minutes, 0);
            // The last h[2] minutes of the hour carry the rate: 8 o'clock has minutes 30 to 59 at
            // 70, and 9 o'clock all 60 at 100.
            Arrays.fill(minutes, 60 - h[2], 60, h[1]);
            hour.setHeartRateArray(Arrays.toString(minutes));
            HeartDataDao.getInstance().saveHourRecord(hour);
        }
        HashMap<String, Object> minutes = HeartDataDao.getInstance().getDayHeartData(20240304L, "1", BAND, HeartType.HEART_HAVE_OXYGEN);
        // Only minutes with a rate become entries, keyed hour:minute, 30 + 60 = 90 of them, so
        // 8:29 has none.
        assertEquals(Arrays.asList(90, 70, null), Arrays.asList(minutes.size(), minutes.get("8:30"), minutes.get("8:29")));
        // (30 × 70 + 60 × 100) / 90 = 90 lands in the first of the seven day slots.
        assertEquals("[90,0,0,0,0,0,0]", HeartDataDao.getInstance().getWeekHeartData(2024, 20240304, "1", BAND).get("heart_data_y"));
        // Third element of the comma list, the month of the rows.
        assertEquals("90", HeartDataDao.getInstance().getYearHeartData(2024, "1", BAND).get("heart_data_y").split(",")[2]);
        for (int[] y : new int[][]{{2023, 100}, {2024, 140}}) {
            zones.saveRecord(new TbV3HeartRateModel(1, BAND, "1", 0, 60, 10, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, y[1], 0, 0, 0,
                    10, y[0], 3, 4, y[0] * 10000L + 304, 0));
        }
        // Only the row of the year asked for counts: 140, not the other year's 100.
        assertEquals(140d, zones.queryYearChart("TAG_DATE_YEAR", "2024", HeartType.HEART_NO_OXYGEN).get(0).get("y_point"));
    }
}
