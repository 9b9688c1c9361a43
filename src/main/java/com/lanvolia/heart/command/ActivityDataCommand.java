/*
 * Runs on a worker thread: it picks the record source for the band model, cuts one page from it,
 * gathers today's calories and sport types, and returns the map that handleCompleted publishes.
 * The notification is kept in a field between excute and handleCompleted so the reply goes to the
 * requesting mediator, which means the two calls must come in that order.
 */
package com.lanvolia.heart.command;

import com.lanvolia.heart.dao.SleepChartHelper;
import com.lanvolia.heart.dao.SportGroupManager;
import com.lanvolia.heart.dao.SportTotalManager;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.SportTypeStateModel;
import com.lanvolia.heart.model.TbV3SportTotalModel;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * One page (10 records, newest first) of the Activity tab, from "offset" in the request. The
 * records are the band's sport segments, or the day totals on I3 bands. The reply
 * RES_GET_ACTIVITY_DATA holds "data_value" (the offset), "dataList", "firstLoadId" (the number of
 * stored records, which ends the F1/P paging), "sportCalories" (today's) and
 * "sportNewTypeArrayList" (today's target sport types, at most 5).
 */
public class ActivityDataCommand extends ComplexCmd {
    private static final int PAGE = 10;
    private INotification notification;

    @Override
    public void excute(INotification notification) {
        this.notification = notification;
        doRunNewThread(notification.getObj(), new OnRunInNewThread<Object>() {
            @Override
            public Object run(Object obj) {
                Map<?, ?> request = (Map<?, ?>) obj;
                // A missing or non-Integer offset means the first page.
                int offset = request.get("offset") instanceof Integer ? (Integer) request.get("offset") : 0;
                Session session = MelsaviaMyApplication.sharedInstance().getSession();
                String deviceId = session.getBluetoothDeviceId();
                // Today's yyyyMMdd text read as a number, or 0 if it does not parse, and passed as
                // the day to getCaloriesByDate.
                long today = CommonUtil.parseLongOr(DateUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd"), 0);

                // On I3 bands the day totals are built here; other bands use the sport segments
                // from SleepChartHelper.
                List<?> records = CommonUtil.isI3Model() ? dayTotals(deviceId)
                        : SleepChartHelper.getInstance().listSports(deviceId);
                ArrayList<Object> page = new ArrayList<Object>();
                // Takes at most ten records starting at offset. With 25 records, offset 20 gives
                // indices 20 to 24, and offset 30 gives none. A negative offset starts at 0 but
                // still stops at offset + 10, so -3 gives seven records.
                for (int i = Math.max(0, offset); i < records.size() && i < offset + PAGE; i++) {
                    page.add(records.get(i));
                }
                ArrayList<SportTypeStateModel> types = new ArrayList<SportTypeStateModel>();
                for (SportTypeStateModel state : SportGroupManager.getInstance().listSportTypeStates()) {
                    // Types without a SportNewType are skipped, and the first five that have one
                    // are kept in list order.
                    if (state.getmSportNewType() != null && types.size() < 5) {
                        types.add(state);
                    }
                }
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("data_value", offset);
                result.put("dataList", page);
                result.put("firstLoadId", records.size());
                result.put("sportCalories", SportTotalManager.getInstance()
                        .getCaloriesByDate(today, String.valueOf(session.getUid()), deviceId));
                result.put("sportNewTypeArrayList", types);
                return result;
            }
        });
    }

    /**
     * Day totals for I3 bands: only records of sport type 1 from the bound device, sorted newest
     * first by date. A null device id matches nothing, which gives an empty list.
     */
    private static List<TbV3SportTotalModel> dayTotals(String deviceId) {
        List<TbV3SportTotalModel> list = new ArrayList<TbV3SportTotalModel>();
        for (TbV3SportTotalModel m : MelsaviaMyApplication.sharedInstance().getFinalDb()
                .findAllByWhere(TbV3SportTotalModel.class, null)) {
            if (m.getSportType() == 1 && deviceId != null && deviceId.equals(m.getBluetoothDeviceId())) {
                list.add(m);
            }
        }
        Collections.sort(list, new Comparator<TbV3SportTotalModel>() {
            @Override
            public int compare(TbV3SportTotalModel a, TbV3SportTotalModel b) {
                // Comparing b before a gives descending order, so larger date values come first.
                return Long.compare(b.getDate(), a.getDate());
            }
        });
        return list;
    }

    @Override
    public void handleCompleted(Object obj) {
        addComplexResult(new Notification("RES_GET_ACTIVITY_DATA", notification.getMediatorName(), obj));
    }
}
