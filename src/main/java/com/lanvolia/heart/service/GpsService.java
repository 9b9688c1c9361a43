/*
 * Records a GPS workout as a foreground service. Framework notifications of types 1048653, 1048652
 * and 1048654 start a session, pause or resume it, and end it. Each location callback appends a
 * point and updates the running distance, speed, pace and calories. A java.util.Timer ticks once a
 * second through the Handler, which counts elapsed seconds and publishes a status map. Per-segment
 * values are written into the newest point and the whole point list is broadcast. When a session
 * ends, the totals can be saved with their points through the DAOs, after which the counters are
 * reset.
 */
package com.lanvolia.heart.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;
import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.SplshAct;
import com.lanvolia.heart.dao.GpsDao;
import com.lanvolia.heart.dao.GpsTotalDao;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3GpsModel;
import com.lanvolia.heart.model.TbV3GpsTotalModel;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.LocationHelper;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

public class GpsService extends BluetoothAbsService implements LocationHelper.LocationCallback {
    /**
     * One Timer is reused across pauses. Only its task is cancelled and replaced, and the Timer
     * itself is cancelled only in onDestroy.
     */
    private Timer timer;
    private TimerTask timerTask;
    int time;//秒
    double distance;//距离km
    double pace;//配速分钟每km
    double speed;//时速,km/h
    double calorie;//卡路里
    /**
     * Holds the latest satellite count reported through LocationHelper, sent as "Status" on each
     * tick.
     */
    int status;
    boolean isState;//是否暂停
    int sportId;
    /**
     * Set when a session starts, then overwritten by the "startTime" value sent with the end
     * request. A value of 0 makes buildTotalModel fall back to the current time.
     */
    long startTime;
    /**
     * Points of the current session in arrival order. Cleared when a session starts and after
     * saveTotal.
     */
    List<TbV3GpsModel> gpsList = new ArrayList<>();
    /**
     * Replaced in onStartCommand by the session weight when one is stored. Used as kilograms in
     * the calorie formula.
     */
    int weight = 65;//默认65kg
    /**
     * Created without an explicit Looper, so it is bound to the looper of the thread that
     * constructs the service. The Timer thread posts ticks here, so time is changed on that thread
     * only. msg.arg1 selects the action: 1 is a tick, 2 a start, 3 an end.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1){
                case 1://计时
                    time++;
                    sendStatusNotification();
                    break;
                case 2://开始运动
                    // Dropping old points means the first new fix starts fresh, so no segment is
                    // measured from the previous session's last point.
                    gpsList.clear();
                    LocationHelper.getInstance().start();
                    LocationHelper.getInstance().addLocationCallback(GpsService.this);
                    startTime = System.currentTimeMillis();
                    break;
                case 3://结束运动
                    // The end request must carry a Map with a long "startTime" and a boolean
                    // "isSave". A missing key or another type fails at these unboxing casts.
                    Map<String ,Object> map = (Map<String ,Object>)msg.obj;
                    startTime= (long) map.get("startTime");
                    boolean isSave= (boolean) map.get("isSave");
                    LocationHelper.getInstance().stop();
                    LocationHelper.getInstance().removeLocationCallback(GpsService.this);
                    stopTimer();
                    // Totals are built from the counters before they are zeroed below, so saving
                    // has to come first.
                    if(isSave){
                        saveTotal();
                    }
                    time=0;
                    distance=0;
                    pace=0;
                    speed=0;
                    calorie=0;
                    status=0;
                    break;
            }
        }
    };


    /**
     * Saves the summary row first and uses its returned id to link the points. An id of -1 means
     * the summary was not stored, so no points are written for it.
     */
    private void saveTotal(){
        TbV3GpsTotalModel totalModel = buildTotalModel();
        int id = GpsTotalDao.getInstance().saveTotal(totalModel);
        if(id!=-1){
            GpsDao.getInstance().saveWithActivity(gpsList,id);
        }
        if(totalModel.getTotalTime()>600) {
            totalModel.getTotalDistance();
        }
        // Points are cleared whether or not the summary was stored.
        gpsList.clear();
    }

    /**
     * The notification object must be a Boolean. True pauses by cancelling the tick task and false
     * resumes by scheduling a new one, so paused time is not counted. New points also take this
     * flag as their state.
     */
    private void handleStateChange(INotification smNotification){
        isState=(boolean)smNotification.getObj();
        if(isState){
            stopTimer();
        }else {
            startTimer();
        }
    }

    /**
     * Sent on every tick. The map carries running distance in km, calories, pace in min/km,
     * elapsed seconds and the satellite count.
     */
    private void sendStatusNotification() {
        Map<String,Object> arg1 = new HashMap<>();
        arg1.put("Distance",distance);
        arg1.put("CALORIE",calorie);
        arg1.put("PACE",pace);
        arg1.put("TIME",time);
        arg1.put("Status",status);
        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048651, arg1));
    }

    /**
     * Runs after addPoint, so the last list entry is the fix just received. Distances and calories
     * pass through CommonUtil.roundToScale before being stored.
     */
    private void updateData(Location location){
        System.out.println(" fitband updateData:*************** "+location+"  "+location.getProvider()+"  list size: "+gpsList.size());
        // Segment values come only from the two newest points, once the list holds two.
        if(gpsList.size()>1){
            TbV3GpsModel cur=gpsList.get(gpsList.size()-1);
            TbV3GpsModel pre=gpsList.get(gpsList.size()-2);
            double dis=0;
            // A segment touching a paused point contributes nothing, so movement between pause and
            // resume is left out of the totals.
            if(cur.isState()||pre.isState()){
                cur.setCalorie(0);
                cur.setDistance(0);
                cur.setSteps(0);
                cur.setSpeed(0);
                cur.setPace(0);
                cur.setSpan_time(0);
            }else {
                dis = LocationHelper.getInstance().calculateDistance(new LatLng(Double.parseDouble(cur.getLatitude()), Double.parseDouble(cur.getLongitude())), new LatLng(Double.parseDouble(pre.getLatitude()), Double.parseDouble(pre.getLongitude())));
                // The helper's result is divided by 1000 here and added as km to the running
                // distance.
                dis = CommonUtil.roundToScale(dis / 1000, 5, 0);
                distance += dis;
                // The span uses the timestamps set in addPoint, which record when each callback
                // arrived, in milliseconds.
                long span_time=cur.getTimestamp() - pre.getTimestamp();
                // With zero distance, speed and pace keep their previous values. This avoids
                // dividing by zero, and those values are still copied into this point.
                if (dis != 0) {
                    // Milliseconds are converted to hours. For example, 0.01 km over 3000 ms gives
                    // 0.01 / (3/3600) = 12 km/h, and then pace is 60 / 12 = 5 min/km.
                    speed = CommonUtil.roundToScale(dis / (span_time/ 1000f/ 3600f), 5, 0);
                    pace = 60.0 / speed;
                }
                // kcal = weight in kg × km × factor. For example, 65 kg, 0.01 km and sportId 1
                // give 65 × 0.01 × 1.036 ≈ 0.673.
                double curCal = CommonUtil.roundToScale(weight * dis * getCalorieFactor(), 5, 0);
                calorie += curCal;
                cur.setCalorie(curCal);
                cur.setDistance(CommonUtil.roundToScale(dis, 5, 0));
                cur.setSteps(0);
                cur.setSpeed(speed);
                cur.setPace(pace);
                cur.setSpan_time(span_time);
            }
            gpsList.set(gpsList.size()-1,cur);
            System.out.println(" fitband  updateData: "+cur);
        }
        // Both broadcasts go out on every fix, including the first one, when no segment exists
        // yet. Type 1048649 carries the point list and type 1048650 carries the raw Location.
        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048649, gpsList));
        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048650, location));
    }



    /**
     * Maps sportId to the calorie factor per kg per km. Id 0 gives 0.6142, id 1 gives 1.036, and 2
     * or any other id gives 0.8214.
     */
    private double getCalorieFactor(){
        double factor=0.8214;
        switch (sportId){
            case 0:
                factor=0.6142;
                break;
            case 1:
                factor=1.036;
                break;
            case 2:
                factor=0.8214;
                break;
        }
        return factor;
    }

    /**
     * Builds a point from the fix and stamps it with the current clock time rather than the fix's
     * own time. The point also carries the current pause flag, the sport id and today's calendar
     * fields.
     */
    private void addPoint(Location location) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(System.currentTimeMillis());
        TbV3GpsModel model = new TbV3GpsModel();
        model.setTimestamp(System.currentTimeMillis());
        model.setLatitude(location.getLatitude()+"");
        model.setLongitude(location.getLongitude()+"");
        model.setAltitude(location.getAltitude());
        model.setState(isState);
        model.setSportId(sportId);
        // The date is a yyyyMMdd digit string parsed to a long.
        model.setDate(Long.parseLong(DateUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd")));
        model.setWeek(DateUtils.getWeek(System.currentTimeMillis()));
        model.setDay(ca.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH is zero-based, hence the +1 to give a month from 1 to 12.
        model.setMonth(ca.get(Calendar.MONTH) + 1);
        model.setYear(ca.get(Calendar.YEAR));
        gpsList.add(model);
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so each start or resume makes a new one.
     * Cancelling the old task first keeps a single task ticking, so seconds are not counted twice.
     */
    private void startTimer(){
        if(timer==null){
            timer=new Timer();
        }
        if(timerTask!=null){
            timerTask.cancel();
        }
        timerTask=new TimerTask() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.arg1 = 1;
                handler.sendMessage(msg);
            }
        };

        // With a delay of 0 the first tick fires immediately. Each start or resume therefore adds
        // one second right away, then one more every 1000 ms.
        timer.schedule(timerTask, 0, 1000);

    }

    /**
     * Summarises the session from the running counters and today's calendar fields. Average heart
     * rate and steps are set to 0.
     */
    private TbV3GpsTotalModel buildTotalModel() {
        TbV3GpsTotalModel totalModel=new TbV3GpsTotalModel();
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(System.currentTimeMillis());
        totalModel.setSportId(sportId);
        totalModel.setDate(Long.parseLong(DateUtils.formatDate(System.currentTimeMillis(),"yyyyMMdd")));
        totalModel.setWeek(DateUtils.getWeek(System.currentTimeMillis()));
        totalModel.setDay(ca.get(Calendar.DAY_OF_MONTH));
        totalModel.setMonth(ca.get(Calendar.MONTH) + 1);
        totalModel.setYear(ca.get(Calendar.YEAR));
        totalModel.setAvg_hr(0);
        totalModel.setTotalCalories(calorie);
        totalModel.setTotalDistance(distance);
        totalModel.setTotalTime(time);
        totalModel.setTotalSteps(0);
        totalModel.setStart_time(startTime==0?System.currentTimeMillis():startTime);
        totalModel.setEnd_time(System.currentTimeMillis());
        // Average pace in min/km from seconds and km. For example, 1800 s over 5 km gives 30 / 5 =
        // 6 min/km, and 0 km gives 0.
        totalModel.setAvg_pace(distance!=0?time/60f/distance:0);
        // Average speed in km/h. For example, 5 km in 1800 s gives 5 / 0.5 = 10 km/h.
        totalModel.setAvg_speed(distance/(time/60f/60f));
        return totalModel;
    }

    /**
     * Cancels only the task. The Timer stays alive so startTimer can schedule a new task on it.
     */
    private void stopTimer(){
        if(timer!=null&&timerTask!=null){
            timerTask.cancel();
        }
    }

    /**
     * LocationHelper callback. The point must be added before updateData so that it becomes the
     * end of the segment.
     */
    @Override
    public void onLocation(Location location) {
        addPoint(location);
        updateData(location);
    }

    /**
     * Handles only "RES_PROJECT_PUBLIC" notifications, the single interest declared below. Other
     * types under that name are ignored.
     */
    @Override
    public void handNotification(INotification smNotification) {
        if("RES_PROJECT_PUBLIC".equals(smNotification.getName())){
            Message msg;
            switch (smNotification.getType()){
                case 1048653://开始
                    // The start request's object must be an Integer sport id. The start message is
                    // queued before startTimer runs, so the Handler clears the list before it
                    // handles the first tick.
                    sportId= (int) smNotification.getObj();
                    msg = Message.obtain();
                    msg.arg1 = 2;
                    handler.sendMessage(msg);
                    startTimer();
                    // A new session always begins unpaused, whatever state the previous one ended
                    // in.
                    isState=false;
                    break;
                case 1048654://结束
                    msg = Message.obtain();
                    msg.arg1 = 3;
                    // The end payload is passed unchanged to the Handler, which unpacks it.
                    msg.obj = smNotification.getObj();
                    handler.sendMessage(msg);
                    break;
                case 1048652://状态改变
                    handleStateChange(smNotification);
                    break;
            }
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    /**
     * Runs the service in the foreground with notification id 1995 on channel "hinteen_noti". The
     * channel is created only on API 26 and later, where NotificationChannel exists. Tapping the
     * notification opens SplshAct.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("hinteen_noti", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(getResources().getColor(R.color.color_gray_base));
            channel.setDescription(getString(R.string.server_name));
            notificationManager.createNotificationChannel(channel);
        }
        Intent notificationIntent = new Intent(this, SplshAct.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Bitmap largeIcon = BitmapFactory.decodeResource(MelsaviaMyApplication.sharedInstance().getResources(),R.drawable.ic_launcher);
        android.app.Notification notification =new NotificationCompat.Builder(this)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_launcher_alpha)
                .setTicker(getString(R.string.app_name))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText((CharSequence) getResources().getString(R.string.server_name))
                .setLargeIcon(largeIcon)
                .setContentIntent(pendingIntent)
                .setChannelId("hinteen_noti").build();
        startForeground(1995, notification);
    }

    /**
     * Cancelling the Timer ends its thread, and nulling it lets startTimer build a new one.
     * Location updates and this callback are also detached.
     */
    @Override
    public void onDestroy() {
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        LocationHelper.getInstance().stop();
        LocationHelper.getInstance().removeLocationCallback(GpsService.this);
        super.onDestroy();
    }

    /**
     * Runs on every start request. It loads the user's weight, initialises LocationHelper again
     * and registers a callback that stores the satellite count in status.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //预加载体重
        Session session=MelsaviaMyApplication.sharedInstance().getSession();
        // The stored weight must be an integer string such as "70". Any other text makes parseInt
        // throw a NumberFormatException.
        if(!CommonUtil.isNullOrEmpty(session.getWeight())){
            weight=Integer.parseInt(session.getWeight());
        }
        LocationHelper.getInstance().init();
        LocationHelper.getInstance().setSatelliteCallback(new LocationHelper.SatelliteCountCallback() {
            @Override
            public void onSatelliteCount(int count) {
                status=count;
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }
}
