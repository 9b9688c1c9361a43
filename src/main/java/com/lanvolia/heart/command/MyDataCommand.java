/*
 * Gathers six figures for the bound device on a worker thread, each from one SportTotalManager
 * call, and returns them in one map that handleCompleted publishes. The notification is held in a
 * field between those two calls so the reply reaches the requesting mediator.
 */
package com.lanvolia.heart.command;

import com.lanvolia.heart.dao.SportTotalManager;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.SportType;

import java.util.Calendar;
import java.util.HashMap;

import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * "Me" page summary of the bound device, as RES_MY_DATA: today's steps, total distance (m),
 * today's calories, average sleep (min), days over the step goal and the longest run of such days.
 * All six keys are always present.
 */
public class MyDataCommand extends ComplexCmd {
    private INotification notification;

    @Override
    public void excute(INotification notification) {
        this.notification = notification;
        doRunNewThread(notification.getObj(), new OnRunInNewThread<Object>() {
            @Override
            public Object run(Object obj) {
                Session session = MelsaviaMyApplication.sharedInstance().getSession();
                SportTotalManager manager = SportTotalManager.getInstance();
                String deviceId = session.getBluetoothDeviceId();
                // The step goal from the session, used by both goal-based figures below.
                int target = session.getTargetSteps();
                // One Calendar instance supplies today's date key and the year and month of the
                // streak query, so the two agree.
                Calendar now = Calendar.getInstance();
                // Today's yyyyMMdd text read as a number, or 0 if it fails to parse.
                long today = CommonUtil.parseLongOr(DateUtils.formatDate(now.getTimeInMillis(), "yyyyMMdd"), 0);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("totalSteps", manager.getTotalSportValue(session.getUid(), deviceId, SportType.SPORT_STEPS));
                map.put("totalDistance", manager.getTotalSportValue(session.getUid(), deviceId, SportType.SPORT_DISTANCE));
                map.put("todayKcal", manager.getCaloriesByDate(today, String.valueOf(session.getUid()), deviceId));
                map.put("sleepTime", manager.averageSleepMinutes(session.getUid(), deviceId));
                // The session's step goal is the threshold for the days that are counted.
                map.put("doneCount", manager.countDaysAboveSteps(target, target, deviceId));
                // Calendar months count from 0, so 1 is added. The call gets the current year, the
                // 1-based month, day 1 and the step goal.
                map.put("lianXuCount", manager.longestStreakOfDays(now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH) + 1, 1, target, deviceId));
                return map;
            }
        });
    }

    @Override
    public void handleCompleted(Object obj) {
        addComplexResult(new Notification("RES_MY_DATA", notification.getMediatorName(), obj));
    }
}
