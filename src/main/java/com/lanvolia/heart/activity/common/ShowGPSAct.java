/*
 * Runs a live GPS workout screen for cycling, walking or running. After a start countdown it sends
 * a start command, then updates the route, the current-position marker, the stats and the signal
 * icon from RES_PROJECT_PUBLIC notifications, where the notification type selects track points,
 * stats or a single location. Track points are kept in gpsModels, and each point goes through
 * WgsCoordinate.toGcj02 before it reaches the Google map. A map button and the back key switch
 * between the map layer and the stats layer with a circular reveal. Saving takes a map snapshot,
 * writes a square crop as a JPEG on a worker thread, sends the save record and finishes through
 * the main-looper handler, with a 4-second fallback that saves without an image.
 */
package com.lanvolia.heart.activity.common;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.model.TbV3GpsModel;
import com.lanvolia.heart.ui.ButtonSelectView;
import com.lanvolia.heart.ui.StartLayout;
import com.lanvolia.heart.util.ActivityRecorder;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.TimeUtil;
import com.lanvolia.heart.util.TipDialog;
import com.lanvolia.heart.util.geo.CoordinatePoint;
import com.lanvolia.heart.util.geo.WgsCoordinate;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.net.bitmap.tsz.utils.BitmapUtils;
import org.aiven.framework.controller.util.imp.FrameworkApplication;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * GPS跑步、骑车、健走显示页面
 */
@ELayout(Layout = R.layout.sport_show_gps)
public class ShowGPSAct extends IWOWNBaseAct implements View.OnClickListener, ButtonSelectView.SelectListener, StartLayout.OnEndListener {
    // 地图控制器
    private GoogleMap map;
    private static final LatLng DEFAULT_LOCATION = new LatLng(22.558984, 113.958379);

    private SupportMapFragment mapFragment;
    /**
     * Set in onCreate and handed to ActivityRecorder when a saved record is logged.
     */
    private Context context;
    /**
     * Read from the "sportId" intent extra, defaulting to 1; it picks the title (0 cycling, 2
     * walk, anything else run) and is sent with the start command.
     */
    private int sportId;

    // 启动倒计时控件
    @EWidget(id = R.id.start_view)
    StartLayout startLayout;

    @EWidget(id = R.id.sport_maps_gps)
    RelativeLayout mapLayout;
    @EWidget(id = R.id.sport_layout)
    RelativeLayout sportLayout;

    @EWidget(id = R.id.btn_maps)
    ImageView mapButton;

    @EWidget(id = R.id.sport_title)
    TextView titleView;

    @EWidget(id = R.id.maps_distance)
    TextView mapDistanceView;
    @EWidget(id = R.id.maps_speed)
    TextView mapSpeedView;
    @EWidget(id = R.id.maps_time)
    TextView mapTimeView;

    @EWidget(id = R.id.sport_cal)
    TextView calView;
    @EWidget(id = R.id.sport_distance)
    TextView distanceView;
    @EWidget(id = R.id.sport_speed)
    TextView speedView;
    @EWidget(id = R.id.sport_time)
    TextView timeView;

    @EWidget(id = R.id.GPS_value)
    ImageView gpsIcon;
    @EWidget(id = R.id.iv_maps_gps)
    ImageView mapGpsIcon;

    @EWidget(id = R.id.button_select)
    ButtonSelectView buttonSelect;

    // 是否暂停
    boolean paused;
    /**
     * True only after saveRecord(true); onDestroy sends a discard record when this is still false.
     */
    boolean saved;

    // GPS数据
    List<TbV3GpsModel> gpsModels;
    /**
     * Display size captured in initView; captureMap uses it to crop a centred square from the
     * snapshot.
     */
    int screenWidth;
    int screenHeight;
    // 总距离
    double distance;
    // 秒计数
    int elapsedSeconds;
    // 当前坐标标记
    Marker currentMarker;

    /**
     * Bound to the main looper so that saveBitmapFile, which runs on a worker thread, can finish
     * the activity by sending what == -1; anything finish throws is only printed.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == -1) {
                try {
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * The single fallback runnable that getSaveTask creates lazily; keeping one instance lets the
     * snapshot thread cancel it with removeCallbacks.
     */
    Runnable saveTask;
    // 图标等级
    int iconLevel = 0;
    /**
     * Zero until the countdown ends; it names the snapshot file and keys the save or discard
     * record.
     */
    private long startTime;
    // 判断是否第一次定位
    boolean firstFix = true;
    // 地图图层是否显示
    boolean mapVisible = true;

    /**
     * Called once the countdown registered in initView ends: sends command 1048653 with sportId,
     * then stamps startTime.
     */
    @Override
    public void OnEnd() {
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                1048653, sportId));
        startTime = System.currentTimeMillis();
    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            switch (notification.getType()) {
                // 接收轨迹点
                case 1048649:
                    // Replaces the whole track list with the one delivered, and draws only once
                    // there are at least two points to join.
                    gpsModels = (List<TbV3GpsModel>) notification.getObj();

                    if (gpsModels != null && gpsModels.size() > 1) {
                        onGPSUpdate(gpsModels.get(gpsModels.size() - 1));
                    }
                    break;
                // 接收运动信息
                case 1048651:
                    showStats(notification);
                    break;
                case 1048650:
                    Location location = (Location) notification.getObj();
                    if (location != null) {
                        // 显示当前坐标
                        showLocation(location);
                    }
                    break;
            }
        }
    }

    /**
     * drawRoute reads the latest points from gpsModels itself; nothing is drawn while paused is
     * set.
     */
    public void onGPSUpdate(TbV3GpsModel lastModel) {

        if (!paused) {
            drawRoute();
        }
    }

    // 初始化地图
    private void showGuideOverlay() {
        // The map loads asynchronously and only once; until onMapReady assigns map, drawRoute and
        // moveMarker return early.
        if (map == null) {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
                    R.id.map));
            mapFragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;

                    // 0 is PackageManager.PERMISSION_GRANTED; without it, fine location is
                    // requested with code 1001, and onRequestPermissionsResult enables the
                    // my-location layer on grant.
                    if (ContextCompat.checkSelfPermission(
                            ShowGPSAct.this,
                            "android.permission.ACCESS_FINE_LOCATION") != 0) {
                        ActivityCompat
                                .requestPermissions(ShowGPSAct.this,
                                        new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                                        1001);
                    } else {
                        map.setMyLocationEnabled(true);
                    }
                    map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only for request 1001, once the map exists and the first result is granted.
        if (requestCode == 1001 && map != null && grantResults.length > 0 && grantResults[0] == 0) {
            map.setMyLocationEnabled(true);
        }
    }

    // 显示当前坐标
    private void showLocation(Location location) {
        moveMarker(locationToLatLng(location));
    }

    // 移动当前坐标图标
    private void moveMarker(LatLng latLng) {
        if (map == null) {
            return;
        }
        if (currentMarker != null) {
            currentMarker.a();
        }

        // Keeps the zoom the user left the camera at, except on the first fix, which forces zoom
        // 16.
        float zoom = map.getCameraPosition().b_3;
        if (firstFix) {
            firstFix = false;
            zoom = 16.0f;
        }
        // The camera jumps to the target, then animateCamera is issued for the same target and
        // zoom.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
        MarkerOptions options = new MarkerOptions();
        options.icon(BitmapDescriptorFactory
                .fromResource(R.drawable.marker_icon_purple));
        options.title("GCJ Pointer");
        options.position(latLng);
        // The reference is kept so that the next call can act on this marker before a new one
        // replaces it.
        currentMarker = map.addMarker(options);

    }

    // 绘制最近几个轨迹点之间的线段
    private void drawRoute() {
        if (map == null) {
            return;
        }
        List<LatLng> points = new ArrayList<LatLng>();
        // With 5 points, the last three give two segments; with 2 points, one segment; with 0 or
        // 1, nothing is drawn.
        if (gpsModels.size() > 2) {
            points.add(gpsModelToLatLng(gpsModels.get(gpsModels.size() - 1)));
            points.add(gpsModelToLatLng(gpsModels.get(gpsModels.size() - 2)));
            points.add(gpsModelToLatLng(gpsModels.get(gpsModels.size() - 3)));
        } else if (gpsModels.size() > 1) {
            points.add(gpsModelToLatLng(gpsModels.get(gpsModels.size() - 1)));
            points.add(gpsModelToLatLng(gpsModels.get(gpsModels.size() - 2)));
        } else {
            return;
        }
        int colorRes;
        // The newest segment is red only when both of the last two points report isState() true;
        // otherwise it is blue.
        if (gpsModels.get(gpsModels.size() - 1).isState()
                && gpsModels.get(gpsModels.size() - 2).isState()) {
            colorRes = R.color.red;
        } else {
            colorRes = R.color.color_gps_blue;
        }
        // Each call adds a new 8 px polyline and leaves earlier ones on the map, so with three
        // points consecutive calls redraw one shared segment.
        map.addPolyline(new PolylineOptions().addAll(points)
                .color(getResources().getColor(colorRes)).width(8.0f));
    }

    // 显示运动数据
    private void showStats(INotification notification) {
        // Expects an Integer "TIME", Double "CALORIE", "Distance" and "PACE", and Integer
        // "Status"; a null or empty map leaves the screen unchanged.
        Map map = (Map) notification.getObj();

        if (map == null || map.size() == 0) {
            return;
        }

        int elapsed = (Integer) map.get("TIME");

        double calories = (Double) map.get("CALORIE");
        double distance = (Double) map.get("Distance");
        double speed = (Double) map.get("PACE");

        int stuty = (Integer) map.get("Status");
        // A non-positive time, calorie or distance value keeps the text already shown; time and
        // distance are also cached for the stop-dialog threshold.
        if (elapsed > 0) {
            timeView.setText(formatDuration(elapsed));
            mapTimeView.setText(formatDuration(elapsed));
            elapsedSeconds = elapsed;
        }
        if (calories > 0) {

            calView.setText(((int) calories) + "");

        }
        if (distance > 0) {
            distanceView
                    .setText(CommonUtil.roundToScale(distance, 2, 0.0d) + "");
            mapDistanceView.setText(CommonUtil.roundToScale(distance, 2, 0.0d)
                    + "");
            this.distance = distance;
        }
        // Speed is refreshed on every update, even when zero, as roundToScale(speed, 2, 0.0) times
        // 60 passed to TimeUtil.formatPace.
        speedView.setText(TimeUtil
                .formatPace(CommonUtil.roundToScale(speed, 2, 0.0d) * 60) + "");
        mapSpeedView.setText(TimeUtil.formatPace(CommonUtil.roundToScale(speed, 2,
                0.0d) * 60) + "");

        // The Status value drives the signal icon on both layers.
        updateGpsIcon(stuty);
    }

    /**
     * Called on the worker thread started in captureMap, so finishing is handed to the main-looper
     * handler.
     */
    public void saveBitmapFile(Bitmap bitmap) {
        if (bitmap != null) {

            File file = new File(BitmapUtils.getDiskCacheDir(
                    FrameworkApplication.getFrameworkInstance(),
                    "gps").getAbsolutePath());

            if (!file.exists()) {
                file.mkdirs();
            }
            // Stored as <startTime>.jpg in the "gps" folder under the framework's disk cache
            // directory, creating the folder first if it is absent.
            File photoFile = new File(file, startTime + ".jpg");

            try {
                BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(photoFile));
                // JPEG at quality 80; an IOException is only printed, and the record below is
                // still saved.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs even when bitmap is null or the write failed, so a save always ends with a saved
        // record and a finish.
        saveRecord(true);
        handler.sendEmptyMessage(-1);
    }

    @Override
    public void initView(View view, Bundle bundle) {
        // The countdown starts first; the map loads in parallel, and the track list starts empty
        // so that drawRoute never sees null.
        startLayout.setVisibility(View.VISIBLE);
        startLayout.startCountdown();
        startLayout.setEndListener(this);
        showGuideOverlay();
        mapButton.setOnClickListener(this);
        gpsModels = new ArrayList<TbV3GpsModel>();
        buttonSelect.setListener(this);

        sportId = getIntent().getIntExtra("sportId", 1);
        gpsIcon.setImageResource(R.drawable.img_gps00);
        mapGpsIcon.setImageResource(R.drawable.img_gps00);
        if (sportId == 0) {
            titleView.setText(getString(R.string.Cycling));
        } else if (sportId == 2) {
            titleView.setText(getString(R.string.walk));
        } else {
            titleView.setText(getString(R.string.Run));
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

    }

    private void showMapLayout() {

        // The reveal circle is centred 1.5 × map_offset pixels in from the bottom-right corner,
        // which is where the map button sits in the layout.
        int offset = (int) (getResources().getDimensionPixelSize(R.dimen.map_offset) * 1.5f);
        // 获取获取屏幕的宽和高
        WindowManager windowManager = getWindow().getWindowManager();
        int height = windowManager.getDefaultDisplay().getHeight();
        int width = windowManager.getDefaultDisplay().getWidth();

        //半径根据屏幕的宽高获取
        float radius = (float) Math.sqrt(height * height + width * width);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator revealAnimator = ViewAnimationUtils.createCircularReveal(mapLayout, width - offset, height - offset, 0, radius);
            revealAnimator.setDuration(600);
            revealAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Both layers are visible while the circle grows, so the stats layer shows
                    // outside it until the end hides it.
                    mapLayout.setVisibility(View.VISIBLE);
                    sportLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    sportLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }


            });
            revealAnimator.start();
        } else {
            // Before Lollipop there is no circular reveal, so the layers swap at once.
            sportLayout.setVisibility(View.GONE);
            mapLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideMapLayout() {
        WindowManager windowManager = getWindow().getWindowManager();
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();

        float radius = (float) Math.sqrt(width * width + height * height);

        int offset = (int) (getResources().getDimensionPixelSize(R.dimen.map_offset) * 1.5f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The same centre and radius as showMapLayout, but the circle shrinks from radius to
            // 0.
            Animator revealAnimator = ViewAnimationUtils.createCircularReveal(mapLayout, width - offset, height - offset, radius, 0);
            revealAnimator.setDuration(600);
            revealAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    mapLayout.setVisibility(View.VISIBLE);

                    sportLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The map is hidden only after the circle closes; until then it covers the
                    // stats layer inside the circle.
                    mapLayout.setVisibility(View.GONE);
                    sportLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }


            });
            revealAnimator.start();
        } else {
            mapLayout.setVisibility(View.GONE);
            sportLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Location readings go through WgsCoordinate.toGcj02, the same path that stored track points
     * take.
     */
    private LatLng locationToLatLng(Location location) {
        CoordinatePoint c = (new WgsCoordinate(location.getLatitude(), location
                .getLongitude())).toGcj02();
        return new LatLng(c.getLatitude(), c.getLongitude());
    }

    private LatLng gpsModelToLatLng(TbV3GpsModel gpsModel) {
        // The stored coordinates are strings; a non-numeric value throws NumberFormatException
        // from Double.parseDouble.
        CoordinatePoint c = (new WgsCoordinate(Double.parseDouble(gpsModel
                .getLatitude()), Double.parseDouble(gpsModel.getLongitude())))
                .toGcj02();
        return new LatLng(c.getLatitude(), c.getLongitude());
    }

    @Override
    public String[] listNotificationInterests() {

        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_maps:
                if (mapVisible) {
                    hideMapLayout();
                } else {
                    showMapLayout();
                }
                // The flag flips after the animation starts, so it records which layer the tap has
                // just chosen.
                mapVisible = !mapVisible;
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    @Override
    protected void onDestroy() {
        // A screen closed without a completed save still sends a discard record carrying
        // startTime.
        if (!saved) {
            saveRecord(false);
        }

        // Dismissing the reused dialog before destruction keeps its window from outliving the
        // activity.
        if (tipDialog2 != null && tipDialog2.isShowing()) {
            tipDialog2.dismiss();
        }
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // Back is consumed: it hides the map if it is showing and switches the buttons to the
            // pause view instead of leaving.
            case KeyEvent.KEYCODE_BACK:
                pauseSport();
                return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    // 更新信号图标
    private void updateGpsIcon(int gpsValue) {
        // Levels step every 3 from 7: for example 6 gives 0, 7 to 9 give 1, 10 to 12 give 2, and
        // 13 gives 3.
        int level = 0;
        if (gpsValue >= 7) {
            level = ((gpsValue - 7) / 3) + 1;
        }

        // The cached iconLevel skips setting the image again when the level is unchanged.
        if (iconLevel != level) {
            iconLevel = level;
            // Any level of 3 or higher keeps this default, since the switch only covers 0 to 2.
            int icon = R.drawable.img_gps03;

            switch (iconLevel) {
                case 0:
                    icon = R.drawable.img_gps00;
                    break;
                case 1:
                    icon = R.drawable.img_gps01;
                    break;
                case 2:
                    icon = R.drawable.img_gps02;
                    break;

            }

            gpsIcon.setImageResource(icon);
            mapGpsIcon.setImageResource(icon);
        }
    }

    // 保存
    private void saveRecord(boolean isSave) {
        // The flag follows the last call, so a discard leaves it false and onDestroy sends another
        // discard.
        saved = isSave;
        Map<String, Object> obj = new HashMap<String, Object>();
        obj.put("startTime", startTime);
        obj.put("isSave", isSave);
        // The record command 1048654 carries startTime and the save flag, and is sent through
        // Facede rather than this mediator's sendNotification.
        Facede.getInstance().sendNotification(
                new Notification("CMD_PROJECT_PUBLIC", this.mediatorName,
                        1048654, obj));
        // Only a save is logged with ActivityRecorder, using actCode9.
        if (isSave) {
            ActivityRecorder activityRecorder = new ActivityRecorder();
            activityRecorder.recordActivity(context, activityRecorder.actCode9);
        }
    }

    @Override
    public void onSelect(int selectType) {
        // 0 and 1 send command 1048652 with true or false; -1 opens the stop dialog.
        switch (selectType) {
            case 0:
                requestSave();
                break;
            case 1:
                requestNoSave();
                break;
            case -1:
                promptStop();
                break;
        }
    }

    TipDialog tipDialog2;

    /**
     * 3725 seconds gives hour 1, min 2, secs 5, formatted as "01:02:05"; hours above 99 simply
     * print more digits.
     */
    private String formatDuration(int elapsed) {
        int secs = 0;
        int min = 0;
        int hour = 0;

        secs = elapsed % 60;
        min = (elapsed / 60) % 60;
        hour = (elapsed / 3600);

        StringBuilder timeStr = new StringBuilder();

        timeStr.append(((hour > 9) ? "" : "0")).append(hour).append(":");
        timeStr.append(((min > 9) ? "" : "0")).append(min).append(":");
        timeStr.append(((secs > 9) ? "" : "0")).append(secs);

        return timeStr.toString();
    }

    private void requestSave() {
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                1048652, Boolean.valueOf(true)));
    }

    private void requestNoSave() {
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                1048652, Boolean.valueOf(false)));
    }

    private void promptStop() {

        showStopDialog();
    }

    //弹出Dialog提示用户保存或不保存
    private void showStopDialog() {
        if (tipDialog2 == null) {

            tipDialog2 = new TipDialog(this);
        }

        // A save is offered only when the workout is longer than 60 s and its distance is over
        // 0.1; for example 61 s and 0.2 qualifies, while 60 s does not.
        if (elapsedSeconds > 60 && distance > 0.1) {

            tipDialog2.setTitleText(getString(R.string.save_date_tip) + "");
            tipDialog2.setSureText(getString(R.string.ok));
            tipDialog2.setCancelText(getString(R.string.continue_sport));
            tipDialog2.setSureClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipDialog2.dismiss();
                    // Resetting firstFix makes moveMarker zoom to 16 on the last track point, so
                    // the snapshot is taken at a fixed zoom.
                    firstFix = true;
                    try {
                        // With no track points the dialog just closes, so there is no snapshot, no
                        // save and no finish.
                        if (gpsModels != null && gpsModels.size() > 0) {
                            moveMarker(gpsModelToLatLng(gpsModels.get(gpsModels
                                    .size() - 1)));

                            captureMap();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            tipDialog2.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipDialog2.dismiss();
                }
            });

        } else {

            tipDialog2.setTitleText(getString(R.string.stop_date_tip) + "");
            tipDialog2.setSureText(getString(R.string.no_save));
            tipDialog2.setCancelText(getString(R.string.continue_sport));
            // Discard path: sends the discard record, then finishes directly on the UI thread.
            tipDialog2.setSureClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipDialog2.dismiss();
                    // 不保存

                    saveRecord(false);
                    finish();
                }
            });
            tipDialog2.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipDialog2.dismiss();
                }
            });
        }
        // Skipped while finishing, when showing a dialog window could fail.
        if (!isFinishing()) {

            tipDialog2.show();
        }
    }

    /**
     * Pausing hides the map layer first, so the pause controls on the stats layer are visible.
     */
    private void pauseSport() {
        if (mapVisible) {
            hideMapLayout();
            mapVisible = false;
        }
        buttonSelect.setViewPause();
    }

    private void captureMap() {
        // The snapshot callback hands the cropping and file writing to a new thread.
        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(final Bitmap bitmap) {
                // The crop is a screenWidth square centred vertically; on 1080×1920 it starts at y
                // = 420 and is 1080×1080.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //截取图片
                        Bitmap finalImage = Bitmap.createBitmap(bitmap, 0,
                                (screenHeight - screenWidth) / 2, screenWidth,
                                screenWidth);

                        // The snapshot arrived, so the pending fallback is cancelled before the
                        // file is written and the activity finishes.
                        if (saveTask != null) {

                            handler.removeCallbacks(saveTask);

                        }
                        saveBitmapFile(finalImage);
                    }
                }).start();

            }
        });
        // If no snapshot arrives within 4000 ms, the fallback saves the record without an image
        // and finishes.
        handler.postDelayed(getSaveTask(), 4000);

    }

    /**
     * Returns the same runnable every time, so postDelayed and removeCallbacks refer to one
     * instance.
     */
    private Runnable getSaveTask() {
        if (saveTask == null) {
            saveTask = new Runnable() {
                @Override
                public void run() {

                    saveRecord(true);
                    handler.sendEmptyMessage(-1);

                }
            };
        }
        return saveTask;
    }
}
