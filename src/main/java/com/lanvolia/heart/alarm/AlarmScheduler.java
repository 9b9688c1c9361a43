/*
 * Turns the sport groups stored for the session's user and device into a cache of reminders keyed
 * by day index, and posts a notification when the current minute matches one of them. loadAlarms
 * fills the shared alarmsByDay map, getAlarmsByDay loads it lazily when it is empty, and
 * triggerDueAlarm, called repeatedly, reads today's key through getAlarmsByDay. The single
 * instance keeps the cache, a reused Calendar and the last shown key between calls.
 */
package com.lanvolia.heart.alarm;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.dao.SportGroupManager;
import com.lanvolia.heart.model.AlarmControllerModel;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3SportGroupModel;
import com.lanvolia.heart.receiver.ConnectionReceiver;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.SportNewType;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AlarmScheduler {


    private AlarmScheduler() {

    }


    /**
     * Created on the first getInstance call; the constructor is private, so every caller shares
     * this one cache.
     */
    private static AlarmScheduler instance;


    public static AlarmScheduler getInstance() {
        if (null == instance) {
            instance = new AlarmScheduler();
        }
        return instance;
    }

    /**
     * Maps a day index to the reminders for that day. It is null until first use, and loadAlarms
     * rebuilds it in place, so callers holding the returned map see the new contents.
     */
    private HashMap<Integer, ArrayList<AlarmControllerModel>> alarmsByDay = null;

    @SuppressLint("UseSparseArrays")
    public void loadAlarms(Context context) {
        try {
            if (null == alarmsByDay) {
                alarmsByDay = new HashMap<>();
            }
            // Cleared before rebuilding, so groups switched off or deleted since the last load
            // drop out.
            alarmsByDay.clear();
            Session session = MelsaviaMyApplication.sharedInstance().getSession();

            SportGroupManager sportGroupManager = SportGroupManager.getInstance();
            // Only groups stored for the session's uid and Bluetooth device are read. A null
            // session throws here and is caught below, which leaves the map empty.
            List<TbV3SportGroupModel> allGroupList = sportGroupManager.listByDevice(String.valueOf(session.getUid()), session.getBluetoothDeviceId());
            for (TbV3SportGroupModel sportGroupModel : allGroupList) {

                // Groups whose clockSwitch is not 1 get no reminder.
                if (sportGroupModel.getClockSwitch() == 1) {

                    // CommonUtil.listSetBits turns weekRepeat into a list of day indices, and the
                    // group is added once under each of them. A group repeated on three days
                    // therefore yields three entries.
                    ArrayList<Integer> lists = CommonUtil.listSetBits(sportGroupModel.getWeekRepeat());
                    for (int j = 0; null != lists && j < lists.size(); j++) {
                        // When the day already has a list, the reminder is appended to it. Storing
                        // the list again with put also covers a null value mapped to that key.
                        if (alarmsByDay.containsKey(lists.get(j))) {
                            ArrayList<AlarmControllerModel> alarmControllerModels = alarmsByDay.get(lists.get(j));
                            if (null == alarmControllerModels) {
                                alarmControllerModels = new ArrayList<>();
                            }
                            // A sport type that CommonUtil cannot resolve yields null, and the
                            // group is skipped for this day because its title needs the sport's
                            // name.
                            SportNewType sportNewType = CommonUtil.getSportTypeByValue(sportGroupModel.getSportType());
                            if (null != sportNewType) {
                                // The title is clock_time_title filled with the sport's name. The
                                // entry also carries the clock time, the group id and whether
                                // defaultSport is 1.
                                alarmControllerModels.add(new AlarmControllerModel(context.getString(R.string.clock_time_title,
                                        context.getString(sportNewType.getSportName())),
                                        sportGroupModel.getClockTime(),
                                        sportGroupModel.getId(),
                                        sportGroupModel.getDefaultSport()==1));
                                alarmsByDay.put(lists.get(j), alarmControllerModels);
                            }
                        } else {
                            SportNewType sportNewType = CommonUtil.getSportTypeByValue(sportGroupModel.getSportType());
                            if (null != sportNewType) {
                                ArrayList<AlarmControllerModel> alarmControllerModels = new ArrayList<>();
                                alarmControllerModels.add(new AlarmControllerModel(context.getString(R.string.clock_time_title,
                                        context.getString(sportNewType.getSportName())), sportGroupModel.getClockTime(), sportGroupModel.getId(), sportGroupModel.getDefaultSport()==1));
                                alarmsByDay.put(lists.get(j), alarmControllerModels);
                            }

                        }

                    }
                }
            }

        } catch (Exception e) {

            // Any failure stops the build and keeps whatever days were filled before it.
            e.printStackTrace();
        }
    }

    /**
     * Returns the live map and never null. An empty map triggers a reload through the application
     * context, so with no enabled reminders every call queries the database again.
     */
    public HashMap<Integer, ArrayList<AlarmControllerModel>> getAlarmsByDay() {
        if (alarmsByDay == null) {
            alarmsByDay = new HashMap<>();
        }
        if (alarmsByDay.isEmpty()) {
            loadAlarms(MelsaviaMyApplication.sharedInstance());
        }
        return alarmsByDay;
    }

    private Calendar calendar = null;
    /**
     * Half-width of the match window in minutes. With 1, the strict comparisons below accept only
     * the exact minute.
     */
    private int toleranceMinutes = 1;

    /**
     * Key of the last notification shown; each due reminder's key is compared against it to skip
     * repeats.
     */
    private String lastKey = "";

    public void triggerDueAlarm(Context context) {
        // Any index other than 0 is mapped to 7 minus itself, so 2 becomes 5 and 0 stays 0, to
        // line up with the keys loadAlarms stored.
        int dayOfWeekIndex = DateUtils.getDayOfWeekIndex(System.currentTimeMillis(), 7);
        if (0 != dayOfWeekIndex) {
            dayOfWeekIndex = 7 - dayOfWeekIndex;
        }
        if (getAlarmsByDay().containsKey(dayOfWeekIndex)) {

            ArrayList<AlarmControllerModel> alarmControllerModels = getAlarmsByDay().get(dayOfWeekIndex);
            if (null == calendar) {
                calendar = Calendar.getInstance();
            }

            // Current time in minutes since midnight: 08:30 gives 8*60+30 = 510. Reminder times
            // are compared on the same scale.
            int nowTimeValue = (DateUtils.getCalendarField(calendar, System.currentTimeMillis(), Calendar.HOUR_OF_DAY) * 60 +
                    DateUtils.getCalendarField(calendar, System.currentTimeMillis(), Calendar.MINUTE));
            for (int j = 0; null != alarmControllerModels && j < alarmControllerModels.size(); j++) {
                // The bounds are strict, so with toleranceMinutes 1 and a time of 510, only 510
                // passes; 509 and 511 fail.
                if (nowTimeValue > alarmControllerModels.get(j).getTime() - toleranceMinutes &&
                        nowTimeValue < alarmControllerModels.get(j).getTime() + toleranceMinutes

                        ) {

                    // The 15 s tick finds a reminder due several times in its minute: it is shown
                    // once for its title, day and time.
                    String key = alarmControllerModels.get(j).getTitle() + " "
                            + DateUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd") + " " + alarmControllerModels.get(j).getTime();
                    if (!key.equals(lastKey)) {

                        // Only the reminder's title is passed to
                        // ConnectionReceiver.showNotification.
                        ConnectionReceiver.showNotification(alarmControllerModels.get(j).getTitle(), context);
                        lastKey = key;
                    }

                }
            }
        }
    }

}
