/*
 * Shows one recorded workout: a summary from the intent's TbV3GpsTotalModel, then its GPS track on
 * a Google map. initView reads the summary and starts loading the map in the background. Only once
 * the map is ready does messageHandler send CMD_GPS_MAPS_DATA with the start time, end time and
 * id. The RES_GPS_MAPS_DATA reply carries the point list that handleGpsData stores in gpsModels.
 * Each point is converted from WGS to GCJ-02 coordinates before use, the camera is moved to the
 * track, and drawRoute splits the track into blue and red runs by each point's state flag and adds
 * start and end markers.
 */
package com.lanvolia.heart.activity.common;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.command.GpsMapsCmd;
import com.lanvolia.heart.model.TbV3GpsModel;
import com.lanvolia.heart.model.TbV3GpsTotalModel;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.DensityUtil;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.geo.CoordinatePoint;
import com.lanvolia.heart.util.geo.WgsCoordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * Description:运动记录，使用谷歌地图显示运动轨迹
 */
@ELayout(Layout = R.layout.gps_record)
public class GpsRecordAct extends IWOWNBaseAct implements android.view.View.OnClickListener {
    /**
     * Taken from the summary model in initView and sent as the time range of the GPS point
     * request.
     */
    long startTime, endTime;//开始时间 结束时间
    TbV3GpsTotalModel totalModel;
    @EWidget(id = R.id.button_back)
    ImageView backButton;
    @EWidget(id = R.id.iv_maps_gone)
    ImageView mapTypeToggle;
    @EWidget(id = R.id.iv_maps_location)
    ImageView locationButton;
    @EWidget(id = R.id.time)
    TextView timeText;
    @EWidget(id = R.id.tv_distance)
    TextView distanceText;
    @EWidget(id = R.id.value_speed)
    TextView speedText;
    @EWidget(id = R.id.value_cal)
    TextView caloriesText;
    @EWidget(id = R.id.value_time)
    TextView durationText;
    private static final LatLng defaultLatLng = new LatLng(22.558984, 113.958379);
    boolean mapReady;
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    private ArrayList<TbV3GpsModel> gpsModels;
    private int mapType = GoogleMap.MAP_TYPE_TERRAIN;
    /**
     * Summary id, sent with the time range in the CMD_GPS_MAPS_DATA request.
     */
    int activityId = 0;

    @Override
    public void registNotifications() {
        // GpsMapsCmd handles the request that messageHandler sends; removeNotifications drops the
        // same name.
        registNotification("CMD_GPS_MAPS_DATA", new GpsMapsCmd());
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_GPS_MAPS_DATA");
    }


    @Override
    public String[] listNotificationInterests() {
        // Only RES_GPS_MAPS_DATA is acted on in handNotification; any other name listed here
        // arrives and is ignored.
        return new String[]{
                "RES_GPS_MAPS_DATA",
                "RES_PROJECT_PUBLIC"

        };
    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_GPS_MAPS_DATA".equals(notification.getName())) {
            handleGpsData(notification);
        }
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // Reads the "model" extra; the data request that is built after the map loads reads the
        // start time, end time and id stored here.
        totalModel = (TbV3GpsTotalModel) getIntent().getSerializableExtra("model");
        startTime = totalModel.getStart_time();
        endTime = totalModel.getEnd_time();
        activityId = totalModel.getId();
        initMap();
        backButton.setOnClickListener(this);
        mapTypeToggle.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        showSummary(totalModel);
    }

    /**
     * Parses the string coordinates, converts WGS to GCJ-02 and returns a map point. If parsing
     * fails, the error is printed and the values parsed so far, otherwise 0.0, go to the
     * conversion, so callers filter on a converted coordinate of exactly 0.0.
     */
    private LatLng convertToLatLng(TbV3GpsModel m) {
        double lat = 0.0d;
        double lon = 0.0d;
        try {
            lat = Double.parseDouble(m.getLatitude());
            lon = Double.parseDouble(m.getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
        }
        WgsCoordinate wgsCoor = new WgsCoordinate(lat, lon);
        CoordinatePoint nPoint = wgsCoor.toGcj02();
        return new LatLng(nPoint.getLatitude(), nPoint.getLongitude());
    }

    /**
     * Returns the converted points whose latitude and longitude are both non-zero, in input order;
     * null or empty input gives a new empty list. drawRoute relies on this filter matching its own
     * validModels filter, so both lists share indexes.
     */
    private List<LatLng> convertToLatLngList(List<TbV3GpsModel> positions) {
        if (positions != null && positions.size() != 0) {
            List<LatLng> latLngs = new ArrayList<>();
            for (TbV3GpsModel tbV3GpsModel : positions) {
                LatLng latLng = convertToLatLng(tbV3GpsModel);
                if (latLng.longitude != 0.0 && latLng.latitude != 0.0) {
                    latLngs.add(latLng);
                }
            }
            return latLngs;
        } else {
            return new ArrayList<>();
        }
    }

    private void initMap() {
        if (map == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // The map arrives asynchronously and the map field stays null until then, so
            // onRequestPermissionsResult and the location button check it before use.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    //没有位置权限时请求权限
                    if (ContextCompat.checkSelfPermission(GpsRecordAct.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 1001 is matched in onRequestPermissionsResult, which turns
                        // on the my-location layer if access is granted.
                        ActivityCompat.requestPermissions(GpsRecordAct.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
                    } else {
                        map.setMyLocationEnabled(true);
                    }
                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                        }
                    });
                    // handleMessage ignores the message contents, so this only triggers the data
                    // request; sending it here ensures the reply is handled after the map field is
                    // set.
                    messageHandler.sendEmptyMessage(-1);
                    mapReady = true;
                }
            });
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the single permission requested in initMap.
        if (requestCode == 1001 && map != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
    }

    private void showSummary(TbV3GpsTotalModel totalModel) {
        if (totalModel != null) {
            timeText.setText(DateUtils.formatDate(totalModel.getStart_time(), "yyyy-MM-dd HH:mm"));
            distanceText.setText(CommonUtil.roundToScale(totalModel.getTotalDistance(), 2, 0d) + " ");
            // Pace is rounded with scale 2, multiplied by 60 and formatted as a duration; for
            // example 5.5 becomes 330 before formatting.
            speedText.setText(DateUtils.formatDuration(60 * CommonUtil.roundToScale(totalModel.getAvg_pace(), 2, 0d)) + "");
            // The cast truncates toward zero, so 123.9 calories shows as 123.
            caloriesText.setText((int) totalModel.getTotalCalories() + "");
            durationText.setText(DateUtils.formatDuration(totalModel.getTotalTime()) + "");
        }

    }

    @SuppressWarnings("unchecked")
    private void handleGpsData(INotification notification) {
        // This local map is the reply payload and hides the GoogleMap field; the helpers called
        // below use the field.
        Map<String, Object> map = (Map<String, Object>) notification.getObj();
        // The point list is stored under "key". A missing list becomes empty and skips centering
        // and drawing, so the map keeps whatever it already shows.
        gpsModels = (ArrayList<TbV3GpsModel>) map.get("key");
        if (gpsModels == null) {
            gpsModels = new ArrayList<>();
        }
        if (gpsModels.size() > 0) {
            moveCameraToCenter();
            drawRoute();
        }
    }

    /**
     * 将视角移动到中心点
     */
    private void moveCameraToCenter() {
        WgsCoordinate wgsCoor = new WgsCoordinate(defaultLatLng.latitude, defaultLatLng.longitude);
        LatLng position;
        // With more than four points the camera targets the middle point at index size/2 (7 points
        // gives index 3); with four or fewer it targets the first point.
        if (gpsModels.size() > 4) {
            position = new LatLng(convertToLatLng(gpsModels.get(gpsModels.size() / 2)).latitude, convertToLatLng(gpsModels.get(gpsModels.size() / 2)).longitude);
        } else {
            position = new LatLng(convertToLatLng(gpsModels.get(0)).latitude, convertToLatLng(gpsModels.get(0)).longitude);
        }
        // The camera jumps to zoom 16 and then animates to the same target.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16.0f));
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16.0f));
    }

    private void drawRoute() {
        try {
            // Clearing first removes earlier lines and markers, so a repeated reply redraws the
            // route instead of stacking it.
            map.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Line width is 5 dp converted to pixels for this screen.
        int width = DensityUtil.dp2px(this, 5.0f);
        List<LatLng> latLngs = convertToLatLngList(gpsModels);
        // validModels keeps the models whose converted point passes the same non-zero test, so
        // validModels.get(i) and latLngs.get(i) describe the same point.
        List<TbV3GpsModel> validModels = new ArrayList<>();
        for (TbV3GpsModel m : gpsModels) {
            LatLng p = convertToLatLng(m);
            if (p.longitude != 0.0 && p.latitude != 0.0) {
                validModels.add(m);
            }
        }
        List<LatLng> line1 = new ArrayList<>();
        List<LatLng> line2 = new ArrayList<>();
        // Each step reads i+1, and the last point closes the run still open. For example, states
        // F,F,T,F draw blue p0–p1 and red p1–p3.
        for (int i = 0; i < validModels.size() - 1; i++) {
            // The segment from point i to i+1 is red when either end has its state set. line1
            // collects blue runs and line2 red ones. A colour change adds point i to the closing
            // run, draws that run and clears it, so after each step at most one list holds points.
            if (validModels.get(i).isState() || validModels.get(i + 1).isState()) {
                //此点属于红线段
                line2.add(latLngs.get(i));
                if (line1.size() > 0) {
                    //此点同时作为上一段蓝线的终点
                    line1.add(latLngs.get(i));
                    map.addPolyline(new PolylineOptions().addAll(line1).color(getResources().getColor(R.color.color_gps_blue)).width((float) width));
                    line1.clear();
                }
            } else {
                //此点属于蓝线段
                line1.add(latLngs.get(i));
                if (line2.size() > 0) {
                    //此点同时作为上一段红线的终点
                    line2.add(latLngs.get(i));
                    map.addPolyline(new PolylineOptions().addAll(line2).color(getResources().getColor(R.color.red)).width((float) width));
                    line2.clear();
                }
            }
        }
        // The last valid point goes to whichever run is open. With a single valid point it lands
        // alone in line2, and nothing is drawn, because a polyline is added only with at least two
        // points.
        if (latLngs.size() > 0) {
            (line1.size() > 0 ? line1 : line2).add(latLngs.get(latLngs.size() - 1));
        }
        if (line1.size() > 1) {
            map.addPolyline(new PolylineOptions().addAll(line1).color(getResources().getColor(R.color.color_gps_blue)).width((float) width));
        }
        if (line2.size() > 1) {
            map.addPolyline(new PolylineOptions().addAll(line2).color(getResources().getColor(R.color.red)).width((float) width));
        }
        // Markers use the first and last raw models, not validModels, so they are placed even when
        // no line was drawn.
        MarkerOptions start = new MarkerOptions();
        start.icon(BitmapDescriptorFactory.fromResource(R.drawable.img_start));
        start.title("Start");
        start.position(convertToLatLng(gpsModels.get(0)));
        MarkerOptions end = new MarkerOptions();
        end.icon(BitmapDescriptorFactory.fromResource(R.drawable.img_end));
        end.title("End");
        end.position(convertToLatLng(gpsModels.get(gpsModels.size() - 1)));
        map.addMarker(start);
        map.addMarker(end);
    }

    /**
     * Built with the default constructor, so it runs on the looper of the thread that creates the
     * activity. The request it sends carries startTime, endTime and activityId, which GpsMapsCmd
     * is registered to handle.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Map<String, Object> map = new HashMap<>();
            map.put("startTime", startTime);
            map.put("endTime", endTime);
            map.put("activityId", activityId);
            sendNotification(new Notification("CMD_GPS_MAPS_DATA", mediatorName, map));
        }
    };


    private void showEmptyMap() {
        map.setMapType(GoogleMap.MAP_TYPE_NONE);
        mapTypeToggle.setSelected(true);
    }

    private void showNormalMap() {
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mapTypeToggle.setSelected(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.iv_maps_gone:
                // The toggle's selected state records which type is shown: selected means the
                // blank MAP_TYPE_NONE, unselected means the normal map.
                if (mapTypeToggle.isSelected()) {
                    showNormalMap();
                } else {
                    showEmptyMap();
                }
                break;
            case R.id.iv_maps_location:
                // Recentering needs both the map and loaded points; a tap before the reply arrives
                // does nothing.
                if (map != null && gpsModels != null && gpsModels.size() > 0) {
                    moveCameraToCenter();
                }
                break;
            default:
                break;
        }
    }

}
