/*
 * Stores and queries exercise-group rows (TbV3SportGroupModel) for a Bluetooth device through the
 * application's FinalDb, filtering by device id and by the weekly repeat bitmask in weekRepeat.
 * Some methods read the device id from the application Session and others take it as a parameter;
 * every query quotes it through escape. findGroupForDate and listSportTypeStates turn a
 * day-of-week index into a bit, while listByDeviceAndDay and hasAtLeastFiveGroupsOnDay take the
 * bit index directly. Errors are printed and become null, false, 0 or an empty list.
 * addDefaultGroupAndNotify fills a new group with defaults, saves it, then regroups the device's
 * rows per set day and posts them in a notification.
 */
package com.lanvolia.heart.dao;

import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.SportTypeStateModel;
import com.lanvolia.heart.model.TbV3SportGroupModel;
import com.lanvolia.heart.util.SportNewType;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.database.FinalDb;
import org.aiven.framework.controller.database.sqlite.DbModel;
import org.aiven.framework.model.controlMode.imp.Notification;

/**
 * 运动分组管理器（单例）
 */
public class SportGroupManager {

    /**
     * Created lazily by the first getInstance call and then reused for every later call.
     */
    private static SportGroupManager instance;
    
    private SportGroupManager() {
       
    }

    public static SportGroupManager getInstance() {
        if (instance == null) {
            instance = new SportGroupManager();
        }
        return instance;
    }
    
    /**
     * 计算分组的重复天数（用于总目标值折算）
     */
    private int countRepeatDays(TbV3SportGroupModel group) {
        // Counts the set bits among bits 0 to 6 of weekRepeat and ignores higher bits, so 127
        // gives 7 and 5 (bits 0 and 2) gives 2. A result of 0 makes the integer division in
        // totalDailyGoalCalorie throw, which that method catches, returning 0 for the whole sum.
        int days = 0;
        try {
            int weekDays = group.getWeekRepeat();
            if (CommonUtil.isBitSet(6, weekDays))
                days++;
            if (CommonUtil.isBitSet(5, weekDays))
                days++;
            if (CommonUtil.isBitSet(4, weekDays))
                days++;
            if (CommonUtil.isBitSet(3, weekDays))
                days++;
            if (CommonUtil.isBitSet(2, weekDays))
                days++;
            if (CommonUtil.isBitSet(1, weekDays))
                days++;
            if (CommonUtil.isBitSet(0, weekDays))
                days++;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return days;
    }
    
    /**
     * 填充默认字段：时钟/默认运动/周目标卡路里/用户与设备/周重复等
     */
    private TbV3SportGroupModel fillDefaults(TbV3SportGroupModel model) {
        // Overwrites the model's fields in place and returns the same object. An unknown sport
        // value falls back to walking. If a step throws, for example when there is no session, the
        // model comes back only partly filled. Daily goal is the type's energy factor times target
        // steps, truncated to int: a factor of 0.04 with 10000 steps gives 400 a day and a
        // goalCalorie of 2800. The weekly total pairs with the full-week weekRepeat, so
        // totalDailyGoalCalorie later divides 2800 by 7 and gets 400 back.
        try {
            SportNewType type = CommonUtil.getSportTypeByValue(model.getSportType());
            if (type == null) {
                type = SportNewType.SPORT_TYPE_WALKING;
            }
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            model.setClockSwitch(0);
            model.setClockTime(0);
            model.setDefaultSport(1);
            // 默认各天平均卡路里，按活动类型系数×目标步数
            int goalCaloriesDay = (int) (type.getEnergy() * session.getTargetSteps());
            model.setMonGoalCal(goalCaloriesDay);
            model.setTueGoalCal(goalCaloriesDay);
            model.setWedGoalCal(goalCaloriesDay);
            model.setThurGoalCal(goalCaloriesDay);
            model.setFriGoalCal(goalCaloriesDay);
            model.setSatGoalCal(goalCaloriesDay);
            model.setSunGoalCal(goalCaloriesDay);
            model.setGoalCalorie(goalCaloriesDay * 7);
            model.setUid(String.valueOf(session.getUid()));
            model.setBluetoothDeviceId(session.getBluetoothDeviceId());
            model.setSportType(type.getSportValue());
            model.setWeekRepeat(127); // 全周重复
            model.setDuration(0);
            model.setCount(0);
            model.setSportSteps(session.getTargetSteps());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    private FinalDb getDb() {
        return MelsaviaMyApplication.sharedInstance().getFinalDb();
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal; String.valueOf turns
     * a null id into the text "null", which is then matched literally.
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }
    
    /**
     * 获取当前设备某活动类型在指定日期（yyyyMMdd）所属的分组
     */
    public TbV3SportGroupModel findGroupForDate(int sportType, long date) {
        // date is a yyyyMMdd number. Day index 0 reads bit 0, and indexes 1 to 6 read bits 6 to 1.
        // Returns the first matching row in query order, or null when
        // none matches or any step throws.
        try {
            // Walks the matching rows in the order findAllByWhere returns them, so when two groups
            // of the same sport cover the same day, that order decides which one is returned.
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            FinalDb db = getDb();
            String deviceId = session.getBluetoothDeviceId();
            String where = " sportType=" + sportType + " and bluetoothDeviceId='" + escape(deviceId) + "'";
            List<TbV3SportGroupModel> list = db.findAllByWhere(TbV3SportGroupModel.class, where);
            // 由日期求星期序号，再换算为周重复位图中的位
            int dow = DateUtils.dayOfWeekIndex(DateUtils.parseToMillis(String.valueOf(date), "yyyyMMdd"), 7) ;
            int bit = dow==0?0:7 - dow;
            for (int i = 0; list != null && i < list.size(); i++) {
                TbV3SportGroupModel g = list.get(i);
                if (CommonUtil.isBitSet(bit, g.getWeekRepeat())) {
                    return g;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * userId is not used; rows are filtered by device id only. Returns null when there is no
     * database or the query throws.
     */
    public List<TbV3SportGroupModel> listByDevice(String userId, String deviceId) {
        try {
            if(getDb()!=null) {
                String where = "  bluetoothDeviceId='" + escape(deviceId) + "'";
                return getDb().findAllByWhere(TbV3SportGroupModel.class,where);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * day is a raw bit index into weekRepeat, not a day-of-week index. Rows come ordered by
     * sportType ascending, and the returned list keeps that order. The method returns an empty
     * list when nothing matches, but null when there is no database or an error occurs.
     */
    public List<TbV3SportGroupModel> listByDeviceAndDay(String userId, String deviceId,int day) {
        try {
            if(getDb()!=null) {
                final List<TbV3SportGroupModel> finalResult  = new ArrayList<>();
                String where = " bluetoothDeviceId='" + escape(deviceId) + "' order by sportType asc";
                List<TbV3SportGroupModel> result =  getDb().findAllByWhere(TbV3SportGroupModel.class,where);
                for (TbV3SportGroupModel group : result){
                    int weekDay = group.getWeekRepeat();
                    if (CommonUtil.isBitSet(day, weekDay)){
                        finalResult.add(group);
                    }
                }
                return finalResult;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes the row whose primary key equals groupId; does nothing when there is no database.
     */
    public void deleteById(int groupId) {
        try {
            if(getDb()!=null) {
                getDb().deleteById(TbV3SportGroupModel.class,groupId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the given model to the rows matching id=groupId; the model's own id field is not
     * consulted to pick the row.
     */
    public void updateById(int groupId, TbV3SportGroupModel recentBindData2) {
        try {
            if(getDb()!=null) {
                String where = " id="+groupId;
                getDb().update(recentBindData2,where);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Inserts the model as a new row; failures are only printed.
     */
    public void save(TbV3SportGroupModel model) {
        try {
            if(getDb()!=null) {
                getDb().save(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 返回当前设备的所有分组
     */
    public List<TbV3SportGroupModel> listAllForCurrentDevice() {
        // Same query as listByDevice, but the device id comes from the current Session.
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            if (getDb()!=null) {
                FinalDb db = getDb();
                String deviceId = session.getBluetoothDeviceId();
                String where = " bluetoothDeviceId='" + escape(deviceId) + "'";
                return db.findAllByWhere(TbV3SportGroupModel.class, where);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * In SQLite the bare "AND sportType" term is a truth test, so rows whose sportType is 0 or
     * NULL are left out; the rest come sorted by sportType ascending.
     */
    public List<TbV3SportGroupModel> listByDeviceOrdered(String userId, String deviceId) {

        try {
            if(getDb()!=null){
                String where = " bluetoothDeviceId='"+escape(deviceId)+"'AND sportType order by sportType asc";
                return getDb().findAllByWhere(TbV3SportGroupModel.class, where);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counts the current device's groups whose weekRepeat has bit dayIndex set and returns true as
     * soon as the fifth is found; fewer than five, no database or an error gives false.
     */
    public boolean hasAtLeastFiveGroupsOnDay(int dayIndex) {
        try {
            if(null == getDb()){
                return false;
            }
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            FinalDb db = getDb();
            String deviceId = session.getBluetoothDeviceId();
            String where = " bluetoothDeviceId='"+escape(deviceId)+"'";
            List<TbV3SportGroupModel> all = db.findAllByWhere(TbV3SportGroupModel.class, where);
            int count = 0;
            for (TbV3SportGroupModel g : all) {
                if (CommonUtil.isBitSet(dayIndex, g.getWeekRepeat())) {
                    count++;
                    if (count >= 5) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sums each group's per-day share, goalCalorie divided by its repeat-day count with integer
     * division before adding: 2800 over 7 days adds 400, and 1000 over 3 days adds 333. userId is
     * unused. Any exception, including a group with no repeat days, discards the partial sum and
     * returns 0.
     */
    public double totalDailyGoalCalorie(String userId, String deviceId) {
        try {
            if(getDb()!=null) {
                double total = 0;
                String where = " bluetoothDeviceId='"+escape(deviceId)+"'";
                List<TbV3SportGroupModel> all = getDb().findAllByWhere(TbV3SportGroupModel.class,where);
                for (TbV3SportGroupModel g : all) {
                    int every = g.getGoalCalorie() / countRepeatDays(g);
                    total = total + every;
                }
                return total;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Today's day index is mapped to a bit the same way as in findGroupForDate. One state entry,
     * marked false, is added per group active today, so two groups of the same sport give two
     * entries. Errors leave whatever was collected so far.
     */
    public ArrayList<SportTypeStateModel> listSportTypeStates() {
        ArrayList<SportTypeStateModel> reslut = new ArrayList<>();
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            if(getDb()!=null) {
                FinalDb db = getDb();
                String deviceId = session.getBluetoothDeviceId();
                String where = " bluetoothDeviceId='"+escape(deviceId)+"'";
                List<TbV3SportGroupModel> all = db.findAllByWhere(TbV3SportGroupModel.class,where);
                int dow = DateUtils.dayOfWeekIndex(System.currentTimeMillis(), 7);
                for (TbV3SportGroupModel g : all) {
                    int bit = dow==0?0:7 - dow;
                    if (CommonUtil.isBitSet(bit, g.getWeekRepeat())) {
                        SportNewType sportNewType = CommonUtil.getSportTypeByValue( g.getSportType());
                        final SportTypeStateModel tmp = new SportTypeStateModel(sportNewType,false);
                        reslut.add(tmp);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reslut;
    }

    /**
     * Any row returned for this device and sport value means true. A missing database or a query
     * error is caught and reported as false.
     */
    public boolean existsSportType(int activityType) {
        try {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            FinalDb db = getDb();
            String sql = "select * from tb_v3_sport_group where "+"bluetoothDeviceId='"+escape(session.getBluetoothDeviceId())+"' and sportType="+activityType;
            DbModel dbModel = db.findDbModelBySQL(sql);
            if (dbModel != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The new group is saved before the per-day lists are read, so each list includes it. The body
     * maps each set-bit index from listSetBits, as a string, to that day's groups from
     * listByDeviceAndDay. The lists are then sent with the fixed notification name and code shown.
     * If saving fails silently, the notification is still sent.
     */
    public void addDefaultGroupAndNotify() {
        try {
            TbV3SportGroupModel group = new TbV3SportGroupModel();
            group =  fillDefaults(group);
            SportGroupManager.getInstance().save(group);
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            HashMap<String,List<TbV3SportGroupModel>> body = new HashMap<>();
            ArrayList<Integer> days = CommonUtil.listSetBits(group.getWeekRepeat());
            for (int i = 0; days != null && i < days.size(); i++) {
                int day = days.get(i);
                List<TbV3SportGroupModel> allByDay = SportGroupManager.getInstance().listByDeviceAndDay(String.valueOf(session.getUid()),session.getBluetoothDeviceId(),day);
                body.put(String.valueOf(day),allByDay);
            }
            Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC","", 1048629,body));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
  
}
