/*
 * Lists wrist bands the user can bind, starting from a list passed in the intent or in saved state
 * and growing as scan results arrive. Tapping a band shows a progress dialog and, 500 ms later,
 * posts the band's id and name on the public bus. If the app state is still not connected 10 s
 * after that, a timeout toast appears and resetBinding clears the busy flag and posts a follow-up
 * command. One public reply type closes the dialog and the screen. isBinding stops a second tap
 * from starting another bind while one is pending.
 */
package com.lanvolia.heart.activity.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.adapter.WristBandAdapter;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.melsavia.android_melsavia_ble.model.WristBand;

import java.util.ArrayList;
import java.util.HashMap;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_device_bind_list)
public class DeviceBindListAct extends IWOWNBaseAct implements AdapterView.OnItemClickListener {

    @EWidget(id = R.id.goBack)
    private ImageView backButton;

    @EWidget(id = R.id.title)
    private TextView titleText;

    @EWidget(id = R.id.listView)
    private ListView deviceListView;

    private WristBandAdapter deviceAdapter;
    /**
     * Backing list shared with deviceAdapter; scan results are appended to it in place, so
     * notifyDataSetChanged shows them.
     */
    private ArrayList<WristBand> bandList;

    private ProgressDialog bindingDialog;
    /**
     * True from a tap until resetBinding clears it; while set, taps only show a toast.
     */
    private boolean isBinding = false;

    /**
     * Dismisses the binding dialog if it is showing, then closes the activity. It runs on the
     * reply type dispatched in handNotification.
     */
    private void showGuideOverlay() {

        if (getBindingDialog() != null && getBindingDialog().isShowing()) {
            getBindingDialog().dismiss();
        }

        finish();
    }

    /**
     * The outer delay of 500 ms comes before the bind command. The inner 10 s check is posted only
     * after that command, so the timeout counts from sending, not from the tap.
     */
    private void bindDevice(final WristBand wristBand) {

        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                HashMap map = new HashMap();
                map.put("device_id", wristBand.getDeviceId());
                map.put("device_name", wristBand.getDeviceName());
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048597, map));

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!MelsaviaMyApplication.sharedInstance().getStateModel().isConnect()) {
                            showToast(R.string.connect_time_out);
                            resetBinding();
                        }
                    }
                }, 10000);

            }
        }, 500);
    }

    /**
     * Created once and then reused, so each show and dismiss acts on the same dialog. Calling this
     * also creates the dialog when it does not exist yet.
     */
    private ProgressDialog getBindingDialog() {
        if (bindingDialog == null) {
            bindingDialog = new ProgressDialog(this);
            bindingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            bindingDialog.setTitle(R.string.app_name);
            bindingDialog.setMessage(getResources().getString(R.string.binding_device));
            bindingDialog.setIndeterminate(false);
            bindingDialog.setCancelable(true);
        }

        return bindingDialog;
    }

    /**
     * Clears the busy flag at once so the user can tap again, and posts the follow-up command 1 s
     * later with no payload.
     */
    private void resetBinding() {
        isBinding = false;

        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048612, null));
            }
        }, 1000);
    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            switch (notification.getType()) {
                case 1048599:
                    showGuideOverlay();

                    break;

                case 1048596:
                    handleScanSuccess(notification);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void handleException(SoftException softException) {

    }

    /**
     * Adds a scanned band unless one with the same device id is already listed, checked by a
     * linear scan; the adapter is refreshed either way. A null object or one that is not a
     * WristBand is ignored.
     */
    public void handleScanSuccess(INotification notification) {
        if (notification.getObj() != null && notification.getObj() instanceof WristBand) {
            boolean havePut = false;
            final WristBand wristBand = (WristBand) notification.getObj();

            for (WristBand band : bandList) {
                if (wristBand.getDeviceId().equals(band.getDeviceId())) {
                    havePut = true;
                    break;
                }
            }

            if (!havePut) {
                bandList.add(wristBand);
            }

            deviceAdapter.notifyDataSetChanged();

        }
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {

        // The intent list is read only on first start, and after recreation the saved list is
        // used. A missing list becomes an empty one so later adds, lookups and size checks work.
        if (savedInstanceState == null) {
            bandList = (ArrayList<WristBand>) getIntent().getSerializableExtra("list");

            if (bandList == null) {
                bandList = new ArrayList<WristBand>();
            }
        } else {
            bandList = (ArrayList<WristBand>) savedInstanceState.getSerializable("list");

            // an empty list is not saved, so nothing may come back
            if (bandList == null) {
                bandList = new ArrayList<WristBand>();
            }
        }

        titleText.setText(R.string.more_device);

        String language = getResources().getConfiguration().locale.getLanguage();
        // Romanian and Danish titles get a smaller text size of 10 sp.
        if (language.equals("ro") || language.equals("da")) {
            titleText.setTextSize(10);
        }
        deviceAdapter = new WristBandAdapter(this, bandList);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(this);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The band is looked up by position in bandList, which is the same list the adapter shows.
        WristBand band = bandList.get(position);

        if (!isBinding) {
            isBinding = true;

            // The dialog is not shown while the activity is finishing, but the bind still starts.
            if (!isFinishing()) {
                getBindingDialog().show();
            }

            bindDevice(band);
        } else {
            showToast(R.string.is_binding);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bandList.size() > 0) {
            // Stored as a Serializable under "list", the same key initView reads back.
            outState.putSerializable("list", bandList);
        }
    }

}
