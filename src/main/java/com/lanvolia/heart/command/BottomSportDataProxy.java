/*
 * Runs on a worker thread: it reads key, data_value and YEAR from the request map and asks
 * SportTotalManager for the totals of the matching period. It then copies the four known keys into
 * the reply, with zero for anything absent. The notification is held in a field from excute to
 * handleCompleted so the reply reaches the requesting mediator.
 */
package com.lanvolia.heart.command;

import com.lanvolia.heart.dao.SportTotalManager;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.HashMap;
import java.util.Map;

import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * Totals of one week, month or year for the sport detail screen, read from the local day totals
 * (no HTTP despite the name). The request map holds "key" (TAG_DATE_WEEK/MONTH/YEAR),
 * "data_value" (the week's first day yyyyMMdd, or the month number) and "YEAR". The reply
 * RES_GET_BOTTOM_SPORT_DATA always carries TOTAL_STEP, TOTAL_DISTANCE (m), TOTAL_CAL and TOTAL_TIME.
 */
public class BottomSportDataProxy extends ComplexCmd {
    /**
     * These are the only totals copied into the reply; any other keys from the manager are
     * dropped.
     */
    private static final String[] KEYS = {"TOTAL_STEP", "TOTAL_DISTANCE", "TOTAL_CAL", "TOTAL_TIME"};
    private INotification notification;

    @Override
    public void excute(INotification notification) {
        this.notification = notification;
        doRunNewThread(notification.getObj(), new OnRunInNewThread<Object>() {
            @Override
            public Object run(Object obj) {
                Map<?, ?> request = (Map<?, ?>) obj;
                // String.valueOf turns a missing entry into the text null, so an absent key
                // matches none of the branches below.
                String tag = String.valueOf(request.get("key"));
                String value = String.valueOf(request.get("data_value"));
                String year = String.valueOf(request.get("YEAR"));
                Session session = MelsaviaMyApplication.sharedInstance().getSession();
                String uid = String.valueOf(session.getUid());
                String deviceId = session.getBluetoothDeviceId();
                // Stays null when the tag is none of the three periods, which makes all four
                // totals 0.
                HashMap<String, Double> totals = null;
                if ("TAG_DATE_WEEK".equals(tag)) {
                    totals = SportTotalManager.getInstance().getTotalsByPeriod(tag, uid, value, tag, deviceId);
                } else if ("TAG_DATE_MONTH".equals(tag)) {
                    totals = SportTotalManager.getInstance().getTotalsByPeriod(tag, year, value, tag, deviceId);
                } else if ("TAG_DATE_YEAR".equals(tag)) {
                    // The year view uses the four-argument form of getTotalsByPeriod.
                    totals = SportTotalManager.getInstance().getTotalsByPeriod(tag, year, uid, deviceId);
                }
                HashMap<String, Object> result = new HashMap<String, Object>();
                for (String key : KEYS) {
                    Double v = totals == null ? null : totals.get(key);
                    // A missing key or a null value becomes 0d, so receivers can unbox each total
                    // without a null check.
                    result.put(key, v == null ? 0d : v);
                }
                // The tag is sent back so the receiver knows which period these totals belong to.
                result.put("key", tag);
                return result;
            }
        });
    }

    @Override
    public void handleCompleted(Object obj) {
        addComplexResult(new Notification("RES_GET_BOTTOM_SPORT_DATA", notification.getMediatorName(), obj));
    }
}
