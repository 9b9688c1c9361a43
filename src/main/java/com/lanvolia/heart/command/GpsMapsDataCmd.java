/*
 * Gathers one workout's summary for the map screen on a worker thread. excute reads the date, the
 * start and end minute, and the sport type from the incoming map. It loads the minute health rows
 * and the GNSS rows for that span, then walks the health rows once to total distance, steps,
 * calories, active seconds, heart rate and cadence. From those totals it derives speed, an overall
 * pace string, and per-kilometre pace points through computePacePoints, and formats durations with
 * formatTime. Every result is written back into the same map it received, which handleCompleted
 * posts as RES_GPS_MAPS_DATA to the mediator saved in excute.
 */
package com.lanvolia.heart.command;

import android.util.Log;

import com.lanvolia.heart.dao.GnssDao;
import com.lanvolia.heart.dao.HealthDataStore;
import com.lanvolia.heart.model.GpsModel;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3GNSSModel;
import com.lanvolia.heart.model.TbV3MinHealthModel;
import com.lanvolia.heart.model.entry.GnssEntity;
import com.lanvolia.heart.model.entry.PaceListEntry;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

public class GpsMapsDataCmd extends ComplexCmd {

    private INotification notification;

    /**
     * Splits a second count into hours, minutes and seconds, e.g. 3725 seconds gives 1, 2 and 5.
     * Type 0 joins all three with colons, and any other type gives only hours and minutes. Each
     * part passes through DateUtils.formatTimeUnit.
     */
    private String formatTime(int totalSecond,int type) {
        // 计算小时
        long hours = totalSecond / 3600;
        // 计算剩余的秒数
        long remainingSeconds = totalSecond % 3600;

        // 计算分钟
        long minutes = remainingSeconds / 60;

        // 计算最后的秒数
        long finalSeconds = remainingSeconds % 60;
        // 格式化输出，使用自定义的格式化类或方法
        if (type==0){
            return  DateUtils.formatTimeUnit((int) hours) + ":" +
                    DateUtils.formatTimeUnit((int) minutes) + ":" +
                    DateUtils.formatTimeUnit((int) finalSeconds);
        }
        return  DateUtils.formatTimeUnit((int) hours) + ":" +
                DateUtils.formatTimeUnit((int) minutes);
    }

    /**
     * Cuts the rows into 1000-unit distance segments and returns one pace per segment, in time
     * units per 1000 distance units. Each non-paused row counts as one time unit. When a row
     * crosses the boundary, the part past 1000 and the matching share of that row's time carry
     * into the next segment. The last row, unless it is paused, closes a final segment even when
     * that segment is short. When target_yingzhi is true, distances are scaled by 0.621 first.
     */
    private List<Float> computePacePoints(List<TbV3MinHealthModel> items, boolean target_yingzhi) {
        List<Float> pacePoints = new ArrayList<>();
        float currentSegmentDistance = 0f;
        float currentSegmentTime = 0f;

        for (int i = 0; i < items.size(); i++) {
            TbV3MinHealthModel item = items.get(i);
            if (item.getState_type() == 3) {
                continue; // 跳过暂停数据
            }

            float itemDistance;
            float itemTime = 1; // 假设每个数据点的时间单位为1

            // 根据 target_yingzhi 调整距离（如果需要）
            if (target_yingzhi) {
                itemDistance = item.getDistance() *0.621f;
            } else {
                itemDistance = item.getDistance();
            }

            float nextSegmentDistance = currentSegmentDistance + itemDistance;

            // 检查是否超过1公里，或者这是最后一个数据点
            if (nextSegmentDistance > 1000 || i == items.size() - 1) {
                // 如果超过1公里，则计算超出的部分
                float excessDistance = nextSegmentDistance - 1000;
                // Goes negative only when the segment closes because this is the last row, so
                // clamping makes the whole row count and nothing carry over.
                if (excessDistance < 0) {
                    excessDistance = 0;
                }

                // 计算当前数据点超出当前1公里段落的比例
                float proportion = excessDistance / (itemDistance != 0 ? itemDistance : 1);

                // 更新当前1公里段落的时间和距离
                float adjustedTime = currentSegmentTime + (itemTime * (1 - proportion));
                // Example: 900 accumulated over 5 rows, then a row of 300 gives next 1200, excess
                // 200 and proportion 2/3. Time becomes 5 + 1/3 and distance 900 + 100 = 1000, so
                // the pace is about 5.33. The next segment then starts at 200 distance with 2/3
                // time.
                float adjustedDistance = currentSegmentDistance + (itemDistance * (1 - proportion));

                // 转换为配速（分钟/公里）
                float adjustedKilometres = adjustedDistance / 1000;
                // A zero-length segment falls back to a divisor of 1, so its pace equals the raw
                // time.
                float pacePerKilometer = adjustedTime / (adjustedKilometres != 0 ? adjustedKilometres : 1);

                pacePoints.add(pacePerKilometer);

                // 为下一个1公里段落准备
                currentSegmentDistance = excessDistance;
                currentSegmentTime = itemTime * proportion;
            } else {
                // 更新当前1公里段落的时间和距离
                currentSegmentDistance = nextSegmentDistance;
                currentSegmentTime += itemTime;
            }
        }

        return pacePoints;
    }


    @Override
    public void excute(INotification iNotification) {
        notification=iNotification;
        doRunNewThread(iNotification.getObj(),new OnRunInNewThread<Object>() {
            @Override
            public Object run(Object param) {
                // Reads the same object that arrives as param. All results are put into this map
                // and returned, so a null map makes the method return null.
                HashMap<String,Object> hashMap= (HashMap<String, Object>) iNotification.getObj();
                Session session= MelsaviaMyApplication.sharedInstance().getSession();
                // The imperial flag is read per Bluetooth device id under the key target_yingzhi.
                boolean isImperial = PreferenceUtil.getBoolean(MelsaviaMyApplication.sharedInstance(), session.getBluetoothDeviceId(),
                        "target_yingzhi");
                List<Float> activityFrequencyList = new ArrayList<>();
                List<Integer> activityHeartList = new ArrayList<>();
                List<GpsModel> activityGpsList=new ArrayList<>();
                List<PaceListEntry> activityPaceList=new ArrayList<>();

                float d = 0;
                float da = 0;
                int steps=0;

                int time = 0;
                int lastSecond = 0;
                // Holds the previous row's state type, starting at 2, and the sport-time branches
                // below compare each row's state against it.
                int state_type = 2;
                int totalTime = 0;
                int totalDuration = 0;
                int totalSportTime=0;
                int totalPauseTime=0;
                int info_avg_bpm_chun = 0;
                // Holds the second field of the last state-1 row, which is later subtracted in
                // totalTime.
                int info_avg_bpm = 0;
                int n = 0;
                int frequency = 0;
                int avgFrequency = 0;
                int sport_time = 0;
                int sport_type=0;
                int cur_min = 0;
                int pre = 0;
                String pace="0";
                float speed = 0;
                float maxPace =0;
                String name="";
                if (hashMap!=null){
                    // The map must hold data_date as a Long and the other three values as
                    // Integers. A missing key makes the unboxing cast throw.
                    long data_date= (long) hashMap.get("data_date");
                    int startTime= (int) hashMap.get("data_start_time");
                    int endTime= (int) hashMap.get("data_end_time");
                    sport_type= (int) hashMap.get("data_sport_type");
                    List<TbV3MinHealthModel> items= HealthDataStore.getInstance().queryMinHealthByDate(data_date,startTime,endTime,session.getUid(),session.getBluetoothDeviceId(),sport_type);
                    if (items!=null&&items.size()>0){
                        TbV3MinHealthModel lastItem = items.get(items.size()-1);
                        TbV3MinHealthModel lastItem2 = items.get(0);
                        // A final row in state 1 moves startTime to its minute, and a first row in
                        // state 2 moves endTime to its minute. These narrowed bounds select the
                        // GNSS rows and feed totalTime.
                        if (lastItem.getState_type() == 1){
                            startTime = lastItem.getMinOfDay();
                        }
                        if (lastItem2.getState_type() == 2){
                            endTime = lastItem2.getMinOfDay();
                        }
                    }
                    // The GNSS points of every row are flattened, in row order, into one
                    // latitude/longitude list.
                    List<TbV3GNSSModel> upItems= GnssDao.getInstance().findByDateRange(data_date,startTime,endTime,session.getUid(),session.getBluetoothDeviceId());
                    if (upItems!=null&&upItems.size()>0){
                        for (int i=0;i<upItems.size();i++){
                            List<GnssEntity> gnssEntityList = GnssDao.getInstance().parseGnssEntities(upItems.get(i).getGnssDataList());
                            if(gnssEntityList.size()>0){
                                for (int j=0;j<gnssEntityList.size();j++){
                                    activityGpsList.add(new GpsModel(gnssEntityList.get(j).getLatitude(),gnssEntityList.get(j).getLongitude()));

                                }

                            }
                        }

                    }

                    if (items!=null&&items.size()>0){
                        for (int i = 0; i < items.size(); i++){

                            TbV3MinHealthModel item = items.get(i);
                            // per_item walks the list from the opposite end, so the heart and
                            // cadence lists are filled in the reverse order of item.
                            TbV3MinHealthModel per_item=items.get(items.size()-1-i);
                            int current_state_type = item.getState_type();

                            // Adjusts sport_time from this row's state, the previous row's state,
                            // and whether the minute changed. Partial minutes come from the second
                            // fields, and a minute change adds 60. For example, a previous state 3
                            // at second 20 followed by state 4 in a new minute adds 20 + 60 = 80.
                            if (current_state_type == 4 && state_type == 3 && cur_min == item.getMinOfDay()) {
                                sport_time += lastSecond;
                            } else if (item.getState_type() == 4 && state_type == 3 && cur_min != item.getMinOfDay()) {
                                lastSecond += 60;
                                sport_time += lastSecond;
                            } else if (item.getState_type() == 3 && state_type == 4 && cur_min == item.getMinOfDay()) {
                                sport_time -= lastSecond;
                            } else if (item.getState_type() == 1 && state_type == 4 && cur_min == item.getMinOfDay()) {
                                sport_time -= item.getSecond();
                            } else if (item.getState_type() == 1 && state_type == 4 && cur_min != item.getMinOfDay()) {
                                sport_time -= item.getSecond();
                                sport_time += 60;
                            } else if (item.getState_type() == 1 && state_type == 3 && cur_min == item.getMinOfDay()) {
                                lastSecond -= item.getSecond();
                                sport_time += lastSecond;
                            } else if (item.getState_type() == 1 && state_type == 3 && cur_min != item.getMinOfDay()) {
                                lastSecond -= item.getSecond();
                                lastSecond += 60;
                                sport_time += lastSecond;
                            } else if (item.getState_type() == 4 && state_type == 2 && cur_min == item.getMinOfDay()) {
                                sport_time += lastSecond;
                            } else if (item.getState_type() == 4 && state_type == 2 && cur_min != item.getMinOfDay()) {
                                sport_time += lastSecond;
                                sport_time += 60;
                            } else if (item.getState_type() == 4 && cur_min != item.getMinOfDay()) {
                                sport_time += 60;
                            }

                            // These three values are remembered for the next row's comparison.
                            state_type = item.getState_type();
                            lastSecond = item.getSecond();
                            cur_min = item.getMinOfDay();
                            if (item.getState_type() == 1) {
                                info_avg_bpm = item.getSecond();
                            }
                            if (item.getState_type() == 2) {
                                time = item.getSecond();
                            }

                            // Only rows with a nonzero bpm count toward the heart-rate average, so
                            // n can stay 0.
                            if (item.getAvg_bpm() != 0) {
                                info_avg_bpm_chun += item.getAvg_bpm();
                                n++;
                            }

                            if (frequency < item.getSteps()) {
                                frequency = item.getSteps();
                            }

                            if (per_item.getAvg_bpm() != 0) {
                                // Until a nonzero pre_min has been seen, every nonzero bpm is
                                // added. After that, a value is added only when item's sport type
                                // is nonzero.
                                if ((pre > 0 && item.getSport_type() != 0) || pre == 0) {
                                    activityHeartList.add(per_item.getAvg_bpm());
                                }
                            }
                            if (per_item.getSteps()!=0){
                                activityFrequencyList.add(per_item.getSteps()/1.0f);
                            }
                            // Rows in states 1 and 2 add distance, steps and calories only when
                            // their pre_min is nonzero, and that pre_min is kept in pre. Rows in
                            // every other state always add.
                            if (item.getState_type() != 1 && item.getState_type() != 2) {
                                da = CommonUtil.addFloatsRounded(item.getDistance(), da);
                                steps+=item.getSteps();
                                d = CommonUtil.addFloatsRounded(item.getCalorie(), d);
                            }
                            if (item.getState_type() == 1 || item.getState_type() == 2) {
                                if (item.getPre_min() != 0) {
                                    pre = item.getPre_min();
                                    da = CommonUtil.addFloatsRounded(item.getDistance(), da);
                                    steps+=item.getSteps();
                                    d = CommonUtil.addFloatsRounded(item.getCalorie(), d);
                                }
                            }
                        }
                    }
                    if (items!=null&&items.size()>0) {
                        // Minutes between the bounds in seconds, plus the state-2 second, minus
                        // the state-1 second. For example, 600 to 630 with seconds 15 and 40 gives
                        // 1800 + 15 - 40 = 1775.
                        totalTime = (endTime - startTime) * 60 + (time - info_avg_bpm);
                        // The pre minutes are added to both the total and the sport time.
                        if (pre > 0) {
                            totalTime += pre * 60;
                            sport_time += pre * 60;
                        }
                        totalDuration=totalTime-sport_time;
                        // A negative pause time is clamped to zero, which caps sport_time at
                        // totalTime.
                        if (totalDuration<0){
                            totalDuration=0;
                            sport_time=totalTime;
                        }
                        name=CommonUtil.reformatDate(""+data_date,"yyyy.MM.dd")+" "+formatTime(startTime*60,1);
                        // Sport type 1 reports the whole span as sport time with no pause.
                        if (sport_type==1){
                            totalSportTime=totalTime;
                            totalPauseTime=0;
                        }else {
                            totalSportTime=sport_time;
                            totalPauseTime=totalDuration;
                        }
                        if (totalTime==0){
                            // Guards the speed, pace and cadence divisions, and the formatted
                            // totalTime output then shows this one second.
                            totalTime=1;
                        }
                        Log.d("tracelog1","run: ****");
                        int paceMinutes;
                        double paceSeconds;
                        if (da!= 0 && totalTime != 0) {
                            float totalSeconds = totalTime;
                            float totalMinutes = totalSeconds / 60.0f;

                            // 计算速度 (km/h)
                            speed = (float) ((isImperial ? da * 0.621 : da) / 1000.0 / (totalSeconds / 3600.0f));

                            // 计算配速 (分钟/公里)
                            double pacePerKilometer;
                            // In imperial mode, minutes per 1000 distance is multiplied by 1.609.
                            if (isImperial) {
                                // 转换单位用于显示
                                pacePerKilometer = totalMinutes / da * 1000.0 * 1.609;
                            }else {
                                // For example, 30 minutes over 5000 gives 6.0, which the lines
                                // below turn into 6'0''.
                                pacePerKilometer = totalMinutes / da * 1000.0;
                            }
                            paceMinutes = (int) pacePerKilometer;
                            // The fractional minute becomes seconds, and the cast below truncates
                            // it.
                            paceSeconds=(pacePerKilometer - paceMinutes) *60.0;
                            pace=paceMinutes+
                                    "'"+(int)(paceSeconds)+"''" ;
                        } else {
                            pace="0";
                            paceSeconds=0.0;
                            paceMinutes=0;
                            speed=0.0f;
                        }
                        List<TbV3MinHealthModel> itemsMax= new ArrayList<>();
                        // Only state-4 rows are collected, and iterating backwards hands
                        // computePacePoints the rows in reverse list order.
                        for(int i = items.size()-1; i>=0;i--){
                            TbV3MinHealthModel item = items.get(i);
                            if (item.getState_type()==4){
                                itemsMax.add(item);
                            }

                        }
                        List<Float> pacePoints = GpsMapsDataCmd.this.computePacePoints(itemsMax, isImperial);
                        for (int j=0;j<pacePoints.size();j++){
                            // maxPace keeps the smallest pace point, with 0 meaning not yet set.
                            if (maxPace>pacePoints.get(j)||maxPace==0){
                                maxPace=pacePoints.get(j);
                            }
                            int time_chun;
                            // With a single segment, the overall pace in seconds replaces the
                            // point and also overrides maxPace in minutes.
                            if (pacePoints.size()==1){
                                // 只有一段时使用整体配速
                                time_chun=(int) (paceMinutes*60+paceSeconds);
                                maxPace=time_chun/60.0f;
                            }else {
                                // Converts the point's pace from minutes to whole seconds.
                                time_chun=(int) (pacePoints.get(j)*60);
                            }
                            activityPaceList.add(new PaceListEntry(j+1, time_chun));
                        }
                        // Steps per minute over totalTime, e.g. 3000 steps in 1800 seconds gives
                        // 100.
                        avgFrequency = (int) (steps/(totalTime/60.0f));
                        // Integer division produces the average bpm, and 0 is used when no row had
                        // a bpm.
                        info_avg_bpm_chun = n == 0 ? 0 : (info_avg_bpm_chun / n);
                    }

                    // Distance is reported in miles or kilometres, rounded to two decimals.
                    if (isImperial){
                        hashMap.put("activityDistance",
                                String.valueOf(CommonUtil.roundToScale(CommonUtil.parseDoubleOr(CommonUtil.kmToMiles(""+da/1000.0f), 0.0), 2, 0.0)));
                    }else {
                        hashMap.put("activityDistance",
                                String.valueOf(CommonUtil.roundFloatToScale(da/1000.0f, 2, 0.0f)));
                    }
                    Log.d("tracelog1","run: *****");
                    hashMap.put("activitySteps", String.valueOf(steps));
                    hashMap.put("activityCalories", String.valueOf((int) d));
                    hashMap.put("activityFrequency", String.valueOf(avgFrequency));
                    hashMap.put("activityHeartRate", String.valueOf(info_avg_bpm_chun));
                    hashMap.put("activitySpeed", String.valueOf(CommonUtil.roundToScale(speed, 2, 0.0)));
                    hashMap.put("activityPace", String.valueOf(pace));
                    // Stored as a Float, unlike the string values around it.
                    hashMap.put("activityMaxPace", maxPace);
                    hashMap.put("activityTime", String.valueOf(name));
                    hashMap.put("activityMaxFrequency", String.valueOf(frequency));
                    // Durations are formatted as hours, minutes and seconds.
                    hashMap.put("activityPauseTime", formatTime(totalPauseTime,0));
                    hashMap.put("totalTime",formatTime(totalTime,0));
                    hashMap.put("activitySportTime", formatTime(totalSportTime,0));
                    hashMap.put("activityPaceList", activityPaceList);
                    hashMap.put("activityHeartList", activityHeartList);
                    hashMap.put("activityFrequencyList", activityFrequencyList);
                    hashMap.put("activityGpsList", activityGpsList);
                    Log.d("tracelog1","run: ********");
                }
                return hashMap;
            }
        });
    }

    @Override
    public void handleCompleted(Object o) {
        // Uses the notification stored by excute to route the filled map back to its mediator.
        addComplexResult(new Notification("RES_GPS_MAPS_DATA",notification.getMediatorName(),o));
    }
}
