/*
 * Shows the detail screen for one recorded workout: summary values, step-frequency and heart-rate
 * charts, a per-segment pace list, and the GPS route on a Google map. initView calls setupMap,
 * then setupSportInfo. setupSportInfo reads the sport model from the intent, picks unit labels and
 * which panels are visible, and posts a CMD_GPS_MAPS_DATA notification. The RES_GPS_MAPS_DATA
 * reply reaches handNotification, and onMapDataReceived fills the summary, charts, pace list and
 * route from its map. The map callback and the data reply can arrive in either order: gpsList and
 * googleMap are shared, and whichever side arrives second draws the route.
 */
package com.lanvolia.heart.activity.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.lanvolia.heart.adapter.PaceListAdapter;
import com.lanvolia.heart.command.GpsMapsDataCmd;
import com.lanvolia.heart.model.GpsModel;
import com.lanvolia.heart.model.TbV3SportModel;
import com.lanvolia.heart.model.entry.PaceListEntry;
import com.lanvolia.heart.ui.MyMapFrameLayout;
import com.lanvolia.heart.ui.SportHeartChartView;
import com.lanvolia.heart.ui.StepFrequencyChartView;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.DensityUtil;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.SportNewType;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.geo.CoordinatePoint;
import com.lanvolia.heart.util.geo.WgsCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.controller.net.bitmap.FinalBitmap;
import org.aiven.framework.controller.net.bitmap.tsz.bitmap.core.BitmapDisplayConfig;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.aiven.framework.view.BaseActivity;

@ELayout(Layout = R.layout.activity_detail)
public class DetailActivityAct extends BaseActivity implements View.OnClickListener{

    private static final LatLng DEFAULT_LOCATION = new LatLng(22.558984, 113.958379);

    @EWidget(id = R.id.time_pause_value)
    private TextView timePauseValue;

    @EWidget(id = R.id.pace_value)
    private TextView paceValue;

    @EWidget(id = R.id.steps_value)
    private TextView stepsValue;

    @EWidget(id = R.id.cal_value)
    private TextView calValue;

    @EWidget(id = R.id.heart_value)
    private TextView heartValue;

    @EWidget(id = R.id.heart_value2)
    private TextView heartValue2;


    @EWidget(id = R.id.cal_value2)
    private TextView calValue2;

    @EWidget(id = R.id.times_value)
    private TextView timesValue;

    @EWidget(id = R.id.step_frequency_value)
    private TextView stepFrequencyValue;

    @EWidget(id = R.id.speed_value)
    private TextView speedValue;

    @EWidget(id = R.id.average_step_frequency)
    private TextView averageStepFrequency;

    @EWidget(id = R.id.tag_steps_frequency_right)
    private TextView tagStepsFrequencyRight;

    @EWidget(id = R.id.step_frequency_chart_view)
    private StepFrequencyChartView stepFrequencyChartView;

    @EWidget(id = R.id.tag_heart_right)
    private TextView tagHeartRight;

    @EWidget(id = R.id.sport_heart_chart_view)
    private SportHeartChartView sportHeartChartView;

    @EWidget(id = R.id.best_pace)
    private TextView bestPace;

    @EWidget(id = R.id.tag_pace_right)
    private TextView tagPaceRight;

    @EWidget(id = R.id.pace_list_view)
    private ListView paceListView;

    @EWidget(id = R.id.below_map_view)
    private LinearLayout belowMapView;

    @EWidget(id = R.id.title_view)
    private RelativeLayout titleView;

    @EWidget(id = R.id.center_total_layout)
    private RelativeLayout centerTotalLayout;

    @EWidget(id = R.id.scrollView)
    private ScrollView scrollView;

    /**
     * Found by id R.id.map the first time setupMap runs while googleMap is still null.
     */
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady stores the instance; setGpsData and onRequestPermissionsResult skip
     * their map work while it is null.
     */
    private GoogleMap googleMap;
    /**
     * A copy of the GPS points from the data reply, which drawRoute and showCurrentPosition read.
     * onMapReady creates an empty list if no data has arrived yet.
     */
    private ArrayList<GpsModel> gpsList;

    @EWidget(id = R.id.layout_detail)
    View layoutDetail;
    private FinalBitmap bitmapLoader;
    private String sex;
    @EWidget(id = R.id.layout_detail2)
    View layoutDetail2;
    @EWidget(id = R.id.layout_heart)
    View layoutHeart;
    @EWidget(id = R.id.layout_step)
    View layoutStep;
    @EWidget(id = R.id.layout_pace)
    View layoutPace;
    @EWidget(id = R.id.layout_distance)
    View layoutDistance;
    @EWidget(id = R.id.detail_times)
    View layoutDetailTimes;
    @EWidget(id = R.id.pace_unit)
    TextView paceUnit;
    @EWidget(id = R.id.speed_unit)
    TextView speedUnit;
    @EWidget(id = R.id.pace_list_unit)
    TextView paceListUnit;
    /**
     * Built only when at least one pace entry is above zero, so it stays null for workouts without
     * pace data.
     */
    PaceListAdapter paceListAdapter;
    /**
     * Read from the "sportModel" intent extra; when it is absent the screen shows the unknown-mode
     * title and requests no data.
     */
    TbV3SportModel sportModel;
    @EWidget(id = R.id.goBack)
    private ImageView goBackButton;

    @EWidget(id = R.id.title)
    private TextView titleText;

    @EWidget(id = R.id.exercise_record_map)
    private MyMapFrameLayout mapFrameLayout;

    @EWidget(id = R.id.null_map_text)
    private TextView nullMapText;

    @EWidget(id = R.id.p_layout)
    private FrameLayout mapContainer;

    @EWidget(id = R.id.is_screen_full)
    private ImageView screenFullButton;

    @EWidget(id = R.id.tv_record_time)
    private TextView recordTimeText;

    @EWidget(id = R.id.total_distance)
    private TextView totalDistanceText;

    @EWidget(id = R.id.total_distance_unit)
    private TextView totalDistanceUnit;

    @EWidget(id = R.id.ivHead1)
    private FrameLayout headLayout ;

    @EWidget(id = R.id.ivHead)
    private ImageView headImage;

    @EWidget(id = R.id.time_total_value)
    private TextView timeTotalValue;


    @EWidget(id = R.id.time_sport_value)
    private TextView timeSportValue;

    /**
     * Largest allowed difference between getTime values of neighbouring points for drawRoute to
     * join them in one polyline.
     */
    private int gpsGapMillis = 3;

    private BitmapDisplayConfig headDisplayConfig = null;

    /**
     * Tracks which of the two map sizes toggleMapFullScreen applied last, so the next tap picks
     * the other one.
     */
    private boolean isFullScreen = false;

    /**
     * Set to end_time minus start_time; while it is 0, including when no sport model was passed,
     * dispatchChartData skips both charts.
     */
    int durationSeconds = 0;


    /**
     * Every point drawn on the map goes through this method. The stored latitude and longitude are
     * passed through WgsCoordinate.toGcj02, and the converted coordinates build the map LatLng.
     */
    private LatLng toLatLng(GpsModel gpsModel) {
        WgsCoordinate wgsCoordinate = new WgsCoordinate(gpsModel.getLatitude(),
                gpsModel.getLongtitude());
        CoordinatePoint gcjCoordinatePoint = wgsCoordinate.toGcj02();

        LatLng m = new LatLng(gcjCoordinatePoint.getLatitude(), gcjCoordinatePoint.getLongitude());
        return m;
    }
    /**
     * Looks the type value up through CommonUtil first. Value 7 gets the running label only when
     * that lookup returns null, and anything else unresolved gets the unknown-model label.
     */
    private String getSportTypeName(TbV3SportModel sportModel) {
        SportNewType type = CommonUtil.getSportTypeByValue(sportModel.getSport_type());
        if(type != null) {
            return getString(type.getSportName());
        } else if(sportModel.getSport_type() == 7) {
            return getString(R.string.running);
        }
        return getString(R.string.unknow_model);
    }
    /**
     * Both branches set up the back button, the full-screen button, the title and the head image.
     * Only the branch with a sport model computes durationSeconds, requests data and picks panels
     * by sport type.
     */
    private void setupSportInfo() {
        if(getIntent().getExtras().get("sportModel") != null) {
            sportModel = (TbV3SportModel) getIntent().getSerializableExtra("sportModel");
        }

        // A boolean preference stored under the current Bluetooth device id chooses between two
        // sets of unit strings. The same choice is applied to the distance, pace, speed and
        // pace-list labels so they stay consistent.
        if(PreferenceUtil.getBoolean(MelsaviaMyApplication.sharedInstance(),MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(),"target_yingzhi")){

            totalDistanceUnit.setText(getString(R.string.unit_distance_km));
            paceUnit.setText(getString(R.string.unit_pase_name));
            speedUnit.setText(getString(R.string.unit_speed_name));
            paceListUnit.setText(getString(R.string.unit_pase_name));
        } else {

            totalDistanceUnit.setText(getString(R.string.distance_km));
            paceUnit.setText(getString(R.string.pace_unit_name));
            speedUnit.setText(getString(R.string.speed_unit));
            paceListUnit.setText(getString(R.string.pace_unit_name));
        }

        if(sportModel != null) {

            goBackButton.setImageResource(R.drawable.btn_back);
            titleView.setBackgroundResource(R.color.layout_sport_color);
            goBackButton.setOnClickListener(this);
            screenFullButton.setOnClickListener(this);
            titleText.setText(getSportTypeName(sportModel));
            loadHeadImage();

            // Both times come from the model as ints, so the difference is in the model's own time
            // unit. It is also the right end of each chart's x axis.
            durationSeconds = sportModel.getEnd_time() - sportModel.getStart_time();

            // The reply to this request arrives later through handNotification, so none of the
            // data views are filled when this method returns.
            requestMapData(sportModel.getDate(), sportModel.getStart_time(), sportModel.getEnd_time(),
                    sportModel.getSport_type());

            paceListView.setFocusable(false);
            // Types 2 and 4 show the times panel. 7, 5, 136 and 147 show pace, step and distance
            // panels. Any other type shows only the second detail layout with heart rate.
            switch (sportModel.getSport_type()) {
                case 2:
                case 4:
                    layoutDetail2.setVisibility(View.VISIBLE);
                    layoutDetail.setVisibility(View.GONE);
                    layoutPace.setVisibility(View.GONE);
                    layoutStep.setVisibility(View.GONE);
                    layoutHeart.setVisibility(View.VISIBLE);
                    layoutDetailTimes.setVisibility(View.VISIBLE);
                    break;
                case 7:
                case 5:
                case 136:
                case 147:
                    layoutDetail2.setVisibility(View.GONE);
                    layoutDetail.setVisibility(View.VISIBLE);
                    layoutPace.setVisibility(View.VISIBLE);
                    layoutStep.setVisibility(View.VISIBLE);
                    layoutHeart.setVisibility(View.VISIBLE);
                    layoutDetailTimes.setVisibility(View.GONE);
                    layoutDistance.setVisibility(View.VISIBLE);
                    // Returns instead of breaking, so these four types keep the distance panel
                    // VISIBLE; every other type reaches the INVISIBLE line below.
                    return;
                default:
                    layoutDetail2.setVisibility(View.VISIBLE);
                    layoutDetail.setVisibility(View.GONE);
                    layoutPace.setVisibility(View.GONE);
                    layoutStep.setVisibility(View.GONE);
                    layoutHeart.setVisibility(View.VISIBLE);
                    layoutDetailTimes.setVisibility(View.GONE);
                    break;
            }
            // Uses INVISIBLE rather than GONE, so the distance panel still takes its space in the
            // layout.
            layoutDistance.setVisibility(View.INVISIBLE);
        } else {
            goBackButton.setImageResource(R.drawable.btn_back);
            titleView.setBackgroundResource(R.color.layout_sport_color);
            goBackButton.setOnClickListener(this);
            screenFullButton.setOnClickListener(this);
            titleText.setText(R.string.unkown_mode);
            loadHeadImage();
            paceListView.setFocusable(false);
        }
    }

    /**
     * The four values go out under data_* keys in a notification. GpsMapsDataCmd is registered for
     * this command name in registNotifications, so the two names must stay equal.
     */
    private void requestMapData(long dateTime, int startTime, int endTime,
                                int sportType) {
        HashMap<String, Object> hashParams = new HashMap<String, Object>();
        hashParams.put("data_date", dateTime);
        hashParams.put("data_start_time", startTime);
        hashParams.put("data_end_time", endTime);
        hashParams.put("data_sport_type", sportType);

        sendNotification(new Notification("CMD_GPS_MAPS_DATA", this.mediatorName, hashParams));
    }

    /**
     * A ListView inside the ScrollView is sized to show every row: the measured height of each
     * item plus one divider between each pair. For example, 3 rows of 40 px with a 2 px divider
     * give 120 + 2 × 2 = 124 px.
     */
    private void fixListViewHeight(ListView listView) {

        // 如果没有设置数据适配器，则ListView没有子项，返回。
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int index = 0, len = listAdapter.getCount(); index < len; index++) {
            View listViewItem = listAdapter.getView(index, null, listView);
            // 计算子项View 的宽高
            listViewItem.measure(0, 0);
            // 计算所有子项的高度和
            totalHeight += listViewItem.getMeasuredHeight();
        }

        // The existing layout params object is changed and set again, which triggers a new layout
        // with the summed height.
        ViewGroup.LayoutParams params = listView.getLayoutParams();

        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

        listView.setLayoutParams(params);
    }

    /**
     * 划分数据
     *
     * @param hashMap
     */
    private void dispatchChartData(HashMap<String, Object> hashMap) {
        // The values are cast to raw Lists and passed on without type checks. Each target method
        // returns early on null or too few items, so missing keys just leave that view empty.
        List frequencyList = (List) hashMap.get("activityFrequencyList");
        List heartList = (List) hashMap.get("activityHeartList");
        List paceList = (List) hashMap.get("activityPaceList");
        List gpsDataList = (List) hashMap.get("activityGpsList");

        // Both charts use durationSeconds for their axis labels, so they are skipped while it is
        // zero. The pace list and route do not depend on it.
        if (durationSeconds != 0){
            // 显示步频图表
            drawStepFrequencyChart(frequencyList, durationSeconds);
            // 显示心率图表
            drawHeartChart(heartList, durationSeconds);
        }
        // 显示配速列表
        setPaceList(paceList);
        // 显示GPS数据，绘制路径
        setGpsData(gpsDataList);

    }


    /**
     * 设置配速列表
     *
     * @param paceList
     */
    private void setPaceList(List<PaceListEntry> paceList) {
        // Empty or null input leaves the list view with no adapter.
        if (paceList == null || paceList.size() <= 0) {
            return;
        }

        // The largest pace is handed to the adapter together with the list.
        int maxPace = 0;
        for (int index = 0; index < paceList.size(); index++) {
            int pace = paceList.get(index).getPace();
            if (pace > maxPace)
                maxPace = pace;
        }

        // 如果所有配速值为零，不显示配速列表
        if (maxPace == 0) {
            return;
        }

        // fixListViewHeight must run after setAdapter, because it measures rows through the
        // adapter and returns at once when there is none.
        paceListAdapter = new PaceListAdapter(this, paceList, maxPace);
        paceListView.setAdapter(paceListAdapter);
        fixListViewHeight(paceListView);
    }

    /**
     * Needs at least two samples. x gets one label per sample, all empty except the first ("0"),
     * the one at index size/2 (half the duration) and the last (the full duration). For 5 samples
     * and a duration of 600 the labels are "0", "", "300", "", "600".
     */
    private void drawHeartChart(List<Integer> heartList, int durationTime) {
        if (heartList == null || heartList.size() <= 1) {
            return;
        }

        List<Integer> colors = new ArrayList<>();
        List<List<Integer>> datas = new ArrayList<>();
        List<Float> y = new ArrayList<>();
        List<String> x = new ArrayList<>();
        // Two colours with the same RGB and alpha 204 then 0 are passed to the chart view.
        colors.add(Color.argb(204, 255, 76, 57));
        colors.add(Color.argb(0, 255, 76, 57));
        sportHeartChartView.setColors(colors);
        datas.add(heartList);
        for (int index = 0; index < heartList.size(); index++) {
            String text = "";
            if (index == 0) {
                text = "0";
            } else if (index == heartList.size() / 2) {
                text = durationTime / 2 + "";
            } else if (index == heartList.size() - 1) {
                text = durationTime + "";
            }
            x.add(text);
        }

        // The y axis has three ticks: 0, half the maximum and the maximum. For a peak of 150 they
        // are 0, 75 and 150.
        float maxNum = Collections.max(heartList);
        Collections.min(heartList);
        y.add(0.0f);
        y.add(maxNum / 2);
        y.add(maxNum);
        sportHeartChartView.setDateX(x);
        sportHeartChartView.setDateY(y);
        sportHeartChartView.setData(datas);
        sportHeartChartView.invalidate();
    }

    /**
     * Handles the RES_GPS_MAPS_DATA reply. The summary is filled first, then charts, pace list and
     * route are drawn from the same map.
     */
    private void onMapDataReceived(INotification notification) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> hashMap = (HashMap<String, Object>) notification.getObj();
        // 显示运动信息
        showSportSummary(hashMap);
        // 划分数据
        dispatchChartData(hashMap);
    }

    /**
     * Reads sex and the image URL from the application session each call. The display config is
     * created once and reused, which includes its 200 × 200 size and corner value.
     */
    private void loadHeadImage() {
        sex = MelsaviaMyApplication.sharedInstance().getSession().getSex();
        bitmapLoader = FinalBitmap.create(this);
        if (headDisplayConfig == null) {
            headDisplayConfig = bitmapLoader.loadDefautConfig();
            headDisplayConfig.setBitmapHeight(200);
            headDisplayConfig.setBitmapWidth(200);
            headDisplayConfig.setCornerPx(200);
        }
        // Any sex value other than "0" gets the girl head drawable as the load-failure image; "0"
        // gets the default head.
        if (!sex.equals("0")) {
            headDisplayConfig.setLoadfailBitmap(BitmapFactory.decodeResource(MelsaviaMyApplication.sharedInstance().getResources(), R.drawable.me_head_gril));
        } else {
            headDisplayConfig.setLoadfailBitmap(BitmapFactory.decodeResource(MelsaviaMyApplication.sharedInstance().getResources(), R.drawable.me_head));
        }
        String imgUri = MelsaviaMyApplication.sharedInstance().getSession().getUrl();
        // The head image view shows the image from the session URL, with the failure bitmap chosen
        // above when loading fails.
        bitmapLoader.display(headImage, CommonUtil.orDefault(imgUri, ""), headDisplayConfig);
    }

    /**
     * 显示运动信息
     *
     * @param hashMap
     */
    private void showSportSummary(HashMap<String, Object> hashMap) {
        // Apart from activityMaxPace, which is unboxed from a Float, every value is read as a
        // ready-formatted String and placed straight into its view.
        String activityTime = (String) hashMap.get("activityTime");
        String totalTime = (String) hashMap.get("totalTime");
        String activitySportTime = (String) hashMap.get("activitySportTime");
        String activityPauseTime = (String) hashMap.get("activityPauseTime");
        String activityDistance = (String) hashMap.get("activityDistance");
        String activityPace = (String) hashMap.get("activityPace");
        // The float reads as whole minutes plus a fraction; it is formatted below as minutes and
        // seconds.
        float activityMaxPace = (Float) hashMap.get("activityMaxPace");
        String activitySteps = (String) hashMap.get("activitySteps");
        String activityCalories = (String) hashMap.get("activityCalories");
        String activityHeartRate = (String) hashMap.get("activityHeartRate");
        String activityFrequency = (String) hashMap.get("activityFrequency");
        String activityMaxFrequency = (String) hashMap.get("activityMaxFrequency");
        String activitySpeed = (String) hashMap.get("activitySpeed");

        recordTimeText.setText(activityTime);
        timeTotalValue.setText(totalTime);
        timeSportValue.setText(activitySportTime);
        timePauseValue.setText(activityPauseTime);
        totalDistanceText.setText(activityDistance);
        paceValue.setText(activityPace);

        // The same value fills each of these view pairs: steps and times, both calorie views, and
        // both heart-rate views.
        stepsValue.setText(activitySteps);
        timesValue.setText(activitySteps);
        calValue.setText(activityCalories);
        calValue2.setText(activityCalories);
        heartValue.setText(activityHeartRate);

        heartValue2.setText(activityHeartRate);

        stepFrequencyValue.setText(activityFrequency);
        speedValue.setText(activitySpeed);

        averageStepFrequency.setText(
                getString(R.string.average_step_frequency, activityFrequency));
        tagStepsFrequencyRight.setText(
                getString(R.string.maximum_step_frequency, activityMaxFrequency));
        tagHeartRight.setText(
                getString(R.string.average_heart_rate, activityHeartRate));

        // A max pace of 0 falls back to the average pace string for the best-pace label.
        if(activityMaxPace == 0) {
            bestPace.setText(
                    getString(R.string.best_match_speed, activityPace));
        } else  {
            // Whole minutes come from the int cast; seconds are the fraction × 60 mod 60. For
            // example, 5.5 gives 5 and (int)330 % 60 = 30, shown as 5'30''.
            bestPace.setText(
                    getString(R.string.best_match_speed,
                              ((int)activityMaxPace)+"'"+((int)(activityMaxPace*60))%60+"''"));
        }
        tagPaceRight.setText(getString(R.string.average_speed, activityPace));
    }
    /**
     * Copies the points into gpsList. The route is drawn here only if the map is already ready;
     * otherwise onMapReady draws it from gpsList later.
     */
    private void setGpsData(List<GpsModel> gpsDataList) {
        if (gpsDataList == null || gpsDataList.size() <= 0) {
            return;
        }
        gpsList = new ArrayList<GpsModel>();
        gpsList.addAll(gpsDataList);
        // Inside this branch gpsList holds at least one point, since empty input returned above.
        if (googleMap != null) {
            if (gpsList.size() > 0) {
                mapFrameLayout.setVisibility(View.VISIBLE);
                showCurrentPosition();
                drawRoute();
            } else {
                mapFrameLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 显示步频图
     *
     * @param list
     * @param durationTime 总时长 ，sportModel.getEnd_time()-sportModel.getStart_time()
     */
    private void drawStepFrequencyChart(List<Float> list, int durationTime) {
        // Works like drawHeartChart but on Float samples in blue, with the same label placement
        // and the same three y ticks from zero to the maximum.
        if (list == null || list.size() <= 1)
            return;
        List<Integer> colors = new ArrayList<>();
        List<List<Float>> datas = new ArrayList<>();
        List<Float> y = new ArrayList<>();
        List<String> x = new ArrayList<>();
        colors.add(Color.argb(204, 19, 149, 238));
        colors.add(Color.argb(0, 19, 149, 238));
        stepFrequencyChartView.setColors(colors);
        datas.add(list);
        for (int i = 0; i < list.size(); i ++) {
            String text = "";
            if (i == 0) {
                text = "0";
            } else if (i == list.size() / 2) {
                text = durationTime / 2 + "";
            } else if (i == list.size() - 1) {
                text = durationTime + "";
            }
            x.add(text);
        }

        float maxNum = Collections.max(list);
        Collections.min(list);
        y.add(0.0f);
        y.add(maxNum / 2);
        y.add(maxNum);
        stepFrequencyChartView.setDateX(x);
        stepFrequencyChartView.setDateY(y);
        stepFrequencyChartView.setData(datas);
        stepFrequencyChartView.invalidate();
        Log.d("sport_debug", "setFrequencyData: 22222");
    }


    /**
     * The map listener is registered only while googleMap is null, so repeat calls reuse the
     * existing map. The touch-intercept listener is set on every call.
     */
    private void setupMap() {
        if (googleMap == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // The callback reveals the map container, hides the no-map text and stores the map. If
            // data has already arrived, it draws the position and route.
            mapFragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mapContainer.setVisibility(View.VISIBLE);
                    nullMapText.setVisibility(View.GONE);
                    DetailActivityAct.this.googleMap = googleMap;
                    // Fine-location permission is requested with code 1001 when it is not yet
                    // granted; the location layer is turned on once it is.
                    if (ContextCompat.checkSelfPermission(DetailActivityAct.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(DetailActivityAct.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
                    } else {
                        DetailActivityAct.this.googleMap.setMyLocationEnabled(true);
                    }

                    // A null gpsList here means the data reply has not arrived yet. setGpsData
                    // will then draw once it does, since googleMap is set by now.
                    if (gpsList == null) {
                        gpsList = new ArrayList<GpsModel>();
                    }
                    if (gpsList.size() > 0) {
                        showCurrentPosition();
                        drawRoute();
                    }

                    DetailActivityAct.this.googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {
                        }
                    });
                }
            });
        }

        Log.i("hinteen1", "onTouch: 0");
        // Action 1 lets the ScrollView intercept touches again. Any other value stops it, so the
        // ScrollView does not take gestures on the map away from it until the listener reports 1.
        mapFrameLayout.setListener(new MyMapFrameLayout.OnInterceptListener() {
            @Override
            public void onIntercept(int action) {
                if (action == 1) {
                    if (scrollView == null) {
                        return;
                    }
                    scrollView.requestDisallowInterceptTouchEvent(false);
                } else {
                    if (scrollView == null) {
                        return;
                    }
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }


            }
        });


    }

    /**
     * 显示运动轨迹的中间点或起点
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The location layer is turned on only for request 1001, a granted first result and a map
        // that already exists. When googleMap is null here, nothing is enabled.
        if (requestCode == 1001 && googleMap != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Picks the middle point when there are more than 4 points (10 points use index 5), otherwise
     * the first point. It centres the camera there at zoom 15 and adds a purple marker.
     */
    private void showCurrentPosition() {
        LatLng mapPoint;
        new WgsCoordinate(DEFAULT_LOCATION.latitude, DEFAULT_LOCATION.longitude).toGcj02();
        // Callers only reach this with a non-empty gpsList, so index 0 exists.
        if(gpsList.size() > 4) {
            mapPoint = new LatLng(toLatLng(gpsList.get(gpsList.size()/2)).latitude, toLatLng(gpsList.get(gpsList.size()/2)).longitude);
        } else {
            mapPoint = new LatLng(toLatLng(gpsList.get(0)).latitude, toLatLng(gpsList.get(0)).longitude);
        }

        // moveCamera jumps straight to the point, then animateCamera runs an animated update to
        // the same point and zoom.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPoint, 15.0F));
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mapPoint, 15.0F));

        MarkerOptions markerOption = new MarkerOptions();
        markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_icon_purple));
        markerOption.title("GCJ Pointer");
        markerOption.position(mapPoint);

        googleMap.addMarker(markerOption);
    }

    /**
     * 绘制路线
     */
    private void drawRoute() {

        // Clearing first removes polylines and markers from any earlier drawing, so repeat calls
        // do not stack routes.
        try {
            googleMap.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Neighbouring points join the current segment while their time gap is at most
        // gpsGapMillis. A larger gap flushes the segment as a red polyline and starts a new one,
        // and the point before the gap is not added. With gap 3 and times 0, 2, 4, 10, 12 this
        // draws [p0, p1], then [p3, p4].
        List<LatLng> subPoints = new ArrayList<LatLng>();
        for (int index = 0; index < gpsList.size() - 1; index++) {
            // Math.abs makes the check independent of the order of the two times.
            if (Math.abs(gpsList.get(index).getTime() - gpsList.get(index + 1).getTime()) <= gpsGapMillis) {
                subPoints.add(toLatLng(gpsList.get(index)));
                if (index == gpsList.size() - 2) {
                    subPoints.add(toLatLng(gpsList.get(index + 1)));
                }
            } else {
                googleMap.addPolyline(new PolylineOptions().addAll(subPoints).color(
                        Color.RED).width(6.0F));
                subPoints.clear();
            }
        }
        // The last open segment is drawn only if it has at least two points.
        if (subPoints.size() > 1) {
            googleMap.addPolyline(new PolylineOptions().addAll(subPoints).color(
                    Color.RED).width(6.0F));
        }
        // Start and end markers are placed on the first and last stored points, whether or not
        // those points are part of a drawn segment.
        MarkerOptions makerStart = new MarkerOptions();
        makerStart.icon(BitmapDescriptorFactory.fromResource(
                R.drawable.img_start));
        makerStart.title("Start");
        makerStart.position(toLatLng(gpsList.get(0)));

        MarkerOptions markerEnd = new MarkerOptions();
        markerEnd.icon(BitmapDescriptorFactory.fromResource(
                R.drawable.img_end));
        markerEnd.title("End");
        markerEnd.position(
                toLatLng(gpsList.get(gpsList.size() - 1)));

        googleMap.addMarker(makerStart);
        googleMap.addMarker(markerEnd);

    }

    /**
     * Only the back and full-screen buttons register this listener, in setupSportInfo.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                finish();
                break;
            case R.id.is_screen_full:
                toggleMapFullScreen();

                break;
            default:
                break;
        }
    }

    /**
     * 切换地图全屏展示
     */
    private void toggleMapFullScreen() {
        // Full screen sets the map to the display width and height minus 70 dp, and hides the
        // views below the map, the head image and the centre totals. The other branch restores
        // full width at 260 dp and shows those views again.
        RelativeLayout.LayoutParams layoutParams;
        if (isFullScreen) {
            // 恢复高度为260dp
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtil.dpToPx(this, 260.0F));
            mapFrameLayout.setLayoutParams(layoutParams);
            mapFrameLayout.invalidate();
            screenFullButton.setBackgroundResource(R.drawable.btn_enlarge);
            belowMapView.setVisibility(View.VISIBLE);
            headLayout.setVisibility(View.VISIBLE);
            centerTotalLayout.setVisibility(View.VISIBLE);
            isFullScreen = false;
        } else {
            // 全屏
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            // The width and height come from the default display, for example 1080 × 1920 px. If
            // dpToPx returns 210 for 70 dp, the map becomes 1080 × 1710.
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            layoutParams =
                    new RelativeLayout.LayoutParams(width, height - DensityUtil.dpToPx(this, 70.0F));
            belowMapView.setVisibility(View.GONE);
            headLayout.setVisibility(View.GONE);// 头像容器 不显示
            centerTotalLayout.setVisibility(View.GONE);
            mapFrameLayout.setLayoutParams(layoutParams);
            mapFrameLayout.invalidate();
            screenFullButton.setBackgroundResource(R.drawable.btn_shrink);
            isFullScreen = true;
        }
    }

    /**
     * Both names are subscribed to, but handNotification acts only on RES_GPS_MAPS_DATA and
     * ignores the other.
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[] {
                "RES_GPS_MAPS_DATA",
                "RES_PROJECT_PUBLIC"
        };
    }

    /**
     * Sends the data reply on to onMapDataReceived; any other name does nothing.
     */
    @Override
    public void handNotification(INotification notification) {
        String name = notification.getName();
        if ("RES_GPS_MAPS_DATA".equals(name)) {
            onMapDataReceived(notification);
        }
    }

    @Override
    public void handleException(SoftException exception) {

    }

    /**
     * Ties CMD_GPS_MAPS_DATA to GpsMapsDataCmd, which requestMapData relies on;
     * removeNotifications removes the same name.
     */
    @Override
    public void registNotifications() {
        registNotification("CMD_GPS_MAPS_DATA", new GpsMapsDataCmd());
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_GPS_MAPS_DATA");
    }

    /**
     * The map is set up before the data request is sent. setGpsData and onMapReady each check for
     * the other's state, so the route is drawn whichever finishes first.
     */
    @Override
    public void initView(View view, Bundle savedInstanceState) {
        setupMap();
        setupSportInfo();
    }


}
