/*
 * Displays GPS sport totals (count, minutes and pace) for the sport type picked in SportTypeLayout
 * and launches tracking for it. Choosing a type or resuming sends CMD_GPS_TOTAL_DATA with the type
 * index. registNotifications binds that name to GpsTotalCmd, removeNotifications unbinds it, and
 * updateSportData draws the RES_GPS_TOTAL_DATA reply. Starting a session first checks Google Play
 * services, then opens ShowGPSAct with the layout's current index.
 */
package com.lanvolia.heart.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.IWOWNBaseFragment;
import com.lanvolia.heart.activity.common.ShowGPSAct;
import com.lanvolia.heart.activity.common.ShowGPSListAct;
import com.lanvolia.heart.command.GpsTotalCmd;
import com.lanvolia.heart.ui.SportTypeLayout;
import com.lanvolia.heart.util.ActivityRecorder;
import com.lanvolia.heart.util.ChangeDialog;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.Map;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.gps_fragmeent)
public class GPSSportFragment extends IWOWNBaseFragment implements View.OnClickListener, SportTypeLayout.OnIndexChangeListener {
    @EWidget(id = R.id.start_sport)
    private TextView start;
    @EWidget(id = R.id.sport_count)
    private TextView sportCount;
    @EWidget(id = R.id.sport_time)
    private TextView sportTime;
    @EWidget(id = R.id.sport_pace)
    private TextView sportPace;
    @EWidget(id = R.id.iv_show_list)
    private ImageView show;
    @EWidget(id = R.id.back)
    private ImageView back;
    @EWidget(id = R.id.sport_type)
    private SportTypeLayout sportType;
    /**
     * The index last chosen: onIndexChanged stores it and onResume requests its totals again.
     */
    int selectedSportType = 1;
    ChangeDialog changeDialog;

    private void updateSportData(INotification notification) {
        // Expects key as an Integer and TIME and PACE as Doubles; a missing key or another type
        // fails on the unboxing cast.
        Map<String, Object> maps = (Map<String, Object>) notification.getObj();
        int totalCount = (int) maps.get("key");
        double totalTime = (double) maps.get("TIME");
        double totalPace = (double) maps.get("PACE");
        sportCount.setText("" + totalCount);
        // The result of CommonUtil.roundToScale(totalPace, 2, 0d) is multiplied by 60 before
        // DateUtils.formatSeconds formats it.
        double pace = CommonUtil.roundToScale(totalPace, 2, 0d) * 60;
        sportPace.setText("" + DateUtils.formatSeconds(pace));
        // The cast applies before the division, so TIME is truncated and then integer-divided:
        // 3599.9 becomes 3599 and shows 59.
        sportTime.setText("" + (int) totalTime / 60);
    }

    private void initListeners() {
        start.setOnClickListener(this);
        back.setOnClickListener(this);
        // The dialog is created once and kept across repeated initListeners calls.
        if (changeDialog == null)
            changeDialog = new ChangeDialog(getActivity());
        show.setOnClickListener(this);
        sportType.setListener(this);
    }

    @Override
    public void onIndexChanged(int index) {
        selectedSportType = index;
        // The reply comes back as RES_GPS_TOTAL_DATA and is drawn by updateSportData through
        // handNotification.
        sendNotification(new Notification("CMD_GPS_TOTAL_DATA", mediatorName, index));
    }

    public boolean getTipDialog() {

        // 0 means Google Play services are available
        if (com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(MelsaviaMyApplication.sharedInstance())
                == 0) {
            return true;
        } else {
            // A false result makes onClick return before starting the session.
            Toast.makeText(getActivity(), getResources().getString(R.string.not_Google_service), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_GPS_TOTAL_DATA".equals(notification.getName())) {
            updateSportData(notification);
        }
    }

    @Override
    public void registNotifications() {
        this.registNotification("CMD_GPS_TOTAL_DATA", new GpsTotalCmd());
    }

    @Override
    public void removeNotifications() {
        this.removeNotification("CMD_GPS_TOTAL_DATA");
    }

    @Override
    public void initView(View v, Bundle savedInstanceState) {
        initListeners();
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "RES_GPS_TOTAL_DATA",
                "RES_PROJECT_PUBLIC",
        };
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                getActivity().finish();
                break;
            case R.id.start_sport:
                if (!getTipDialog()) {
                    return;
                }
                Intent intent = new Intent(getActivity(), ShowGPSAct.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // sportId is read from the layout at click time.
                intent.putExtra("sportId", sportType.getIndex());
                startActivity(intent);
                // The start is recorded with actCode8 only after ShowGPSAct has been launched.
                ActivityRecorder activityRecorder = new ActivityRecorder();
                activityRecorder.recordActivity(getContext(), activityRecorder.actCode8);
                break;
            case R.id.iv_show_list:
                startActivity(new Intent(getActivity(), ShowGPSListAct.class));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before any choice this requests type 1, the field's starting value.
        sendNotification(new Notification("CMD_GPS_TOTAL_DATA", mediatorName, selectedSportType));
    }
}
