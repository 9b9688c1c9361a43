/*
 * Lists the user's stored bracelet devices from BraceletDeviceDao and manages which one is active.
 * Tapping a row switches the active device, the swipe-revealed right action deletes an inactive
 * one, and the title-bar button unbinds and opens the binding screen. The active device is the one
 * whose id sits in the application Session. Switching writes enable flags "0" and "1" to the old
 * and new DAO records, updates the Session and saves it in preferences under PARAM_SESSION.
 * Requests go out as CMD_PROJECT_PUBLIC notifications, and refreshDeviceList reloads the list on
 * resume, on becoming visible, after switches and deletes, and on a RES_PROJECT_PUBLIC reply.
 */
package com.lanvolia.heart.fragment.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.DeviceBindNewAct;
import com.lanvolia.heart.activity.common.IWOWNBaseFragment;
import com.lanvolia.heart.activity.common.SettingAct;
import com.lanvolia.heart.adapter.DeviceListAdapter;
import com.lanvolia.heart.adapter.RightClickAdapter;
import com.lanvolia.heart.dao.BraceletDeviceDao;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.ui.SwipeListView;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.LoadingDialog;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.fragment_bracelet_device_list)
public class BraceletDeviceListFragment extends IWOWNBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, RightClickAdapter.OnRightClickListener {

    @EWidget(id = R.id.title)
    private TextView titleView;
    @EWidget(id = R.id.ivScanCode)
    private ImageView scanCodeButton;
    @EWidget(id = R.id.tvRight)
    private ImageView rightButton;
    @EWidget(id = R.id.listView)
    private SwipeListView listView;

    /**
     * Handed to the adapter in setupViews; refreshDeviceList refills this same object rather than
     * assigning a new list.
     */
    private List<TbV3BraceletDeviceModel> deviceList;
    private DeviceListAdapter deviceAdapter;
    /**
     * Part of the list header, shown only when the DAO returns no devices.
     */
    private LinearLayout headerLayout;
    private LoadingDialog loadingDialog;

    /**
     * Made lazily once the fragment has an activity and returns null before that. The bind and
     * unbind prompts share this one dialog and set its message and confirm action each time.
     */
    private LoadingDialog getLoadingDialog() {
        if (loadingDialog == null && getActivity() != null) {
            loadingDialog = new LoadingDialog(getActivity(), R.style.Dialog);
        }
        return loadingDialog;
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void initView(View view, Bundle bundle) {
        setupViews();
    }

    /**
     * The header is added before setAdapter, as older ListView versions require, and it puts list
     * positions one ahead of deviceList indices.
     */
    private void setupViews() {
        rightButton.setOnClickListener(this);
        scanCodeButton.setOnClickListener(this);
        titleView.setText(R.string.device_name);

        deviceList = new ArrayList<>();
        deviceAdapter = new DeviceListAdapter(deviceList, getActivity(), listView.getRightViewWidth(), this);
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.ui_error, null);
        headerLayout = (LinearLayout) header.findViewById(R.id.header_childone);
        listView.addHeaderView(header);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivScanCode:
                scanCode();
                break;
            case R.id.tvRight:
                showUnbindDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshDeviceList();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TbV3BraceletDeviceModel clickedDevice = (TbV3BraceletDeviceModel) listView.getItemAtPosition(position);
        // getItemAtPosition accounts for the header; a tap on the header yields null and is
        // ignored.
        if (clickedDevice != null) {
            Session session = MelsaviaMyApplication.sharedInstance().getSession();
            String currentDeviceId = session.getBluetoothDeviceId();
            // Tapping the current device opens SettingAct, and any other device goes through bind
            // confirmation; the Session must hold a non-null device id.
            if (!currentDeviceId.equals(clickedDevice.getBluetoothDeviceId())) {
                bindDevice(clickedDevice);
            } else {
                changeView(SettingAct.class);
            }
        }
    }

    /**
     * Switching happens only when the user confirms. The prompt names the device or falls back to
     * the "unknown" string, and an empty device id shows an error toast instead.
     */
    private void bindDevice(TbV3BraceletDeviceModel device) {
        if (!CommonUtil.isNullOrEmpty(device.getBluetoothDeviceId())) {
            getLoadingDialog().setMessage(getString(R.string.bind_device_by_address,
                    CommonUtil.orDefault(device.getBluetoothDeviceName(), getString(R.string.unknow))));
            getLoadingDialog().setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog(getLoadingDialog());
                    switchBoundDevice(device);
                }
            });
            showDialog(getLoadingDialog());
        } else {
            showToast(R.string.bracelet_mac_error);
        }
    }

    /**
     * Order: notify first, then the DAO enable flags, then the in-memory and stored Session.
     */
    private void switchBoundDevice(TbV3BraceletDeviceModel device) {
        HashMap<String, Object> msgMap = new HashMap<>();
        msgMap.put("device_id", device.getBluetoothDeviceId());
        msgMap.put("device_name", device.getBluetoothDeviceName());
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                1048597, msgMap));

        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        String userId = String.valueOf(session.getUid());
        String oldDeviceId = session.getBluetoothDeviceId();

        TbV3BraceletDeviceModel oldDevice = BraceletDeviceDao.getInstance().findByDeviceId(userId, oldDeviceId);
        // Flags change and the list reloads only when the old device has a DAO record; otherwise
        // only the Session is switched.
        if (oldDevice != null) {
            oldDevice.setEnable(String.valueOf(0));
            BraceletDeviceDao.getInstance().updateByDeviceId(userId, oldDeviceId, oldDevice);

            TbV3BraceletDeviceModel newDevice = BraceletDeviceDao.getInstance().findByDeviceId(userId, device.getBluetoothDeviceId());
            if (newDevice != null) {
                newDevice.setEnable(String.valueOf(1));
                BraceletDeviceDao.getInstance().updateByDeviceId(userId, device.getBluetoothDeviceId(), newDevice);
            }
            refreshDeviceList();
        }

        session.setBluetoothDeviceId(device.getBluetoothDeviceId());
        session.setBluetoothDeviceName(device.getBluetoothDeviceName());
        MelsaviaMyApplication.sharedInstance().setSession(session);
        if (getActivity() != null) {
            // Saved only while attached, so a detached fragment updates the in-memory Session
            // alone.
            PrefsUtil.putObject(getActivity(), "PARAM_SESSION", session);
        }
    }

    private void queryDeviceState() {
        sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048618, null));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The state query is posted 1 s after resume, while the list reloads at once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                queryDeviceState();
            }
        }, 1000L);
        refreshDeviceList();
    }

    @Override
    public void handNotification(INotification note) {
        if ("RES_PROJECT_PUBLIC".equals(note.getName())) {
            switch (note.getType()) {
                // Reads the current device's record and writes it back unchanged, then reloads the
                // list.
                case 1048594:
                    Session session = MelsaviaMyApplication.sharedInstance().getSession();
                    String userId = String.valueOf(session.getUid());
                    String deviceId = session.getBluetoothDeviceId();

                    TbV3BraceletDeviceModel device = BraceletDeviceDao.getInstance().findByDeviceId(userId, deviceId);
                    if (device != null) {
                        BraceletDeviceDao.getInstance().updateByDeviceId(userId, deviceId, device);
                    }
                    refreshDeviceList();
                    break;
                default:
                    break;
            }
        }
    }

    private void scanCode() {
    }

    /**
     * On confirm it marks the state model disconnected, sends CMD_PROJECT_PUBLIC type 1048612,
     * stores 284280 under "from_where" if attached, then after 200 ms opens DeviceBindNewAct.
     */
    private void showUnbindDialog() {
        getLoadingDialog().setMessage(getResources().getString(R.string.is_aglin_bind_device));
        getLoadingDialog().setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(getLoadingDialog());
                MelsaviaMyApplication.sharedInstance().getStateModel().setConnect(false);
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048612, null));
                if (getActivity() != null) {
                    PrefsUtil.putInt2(getActivity(), "from_where", 284280);
                }
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeView(DeviceBindNewAct.class);
                    }
                }, 200L);
            }
        });
        showDialog(getLoadingDialog());
    }

    /**
     * Out-of-range positions are ignored. A device whose enable value parses to 1 can't be
     * deleted, and an unparsable value counts as 0, so not in use. The last remaining device can't
     * be deleted either.
     */
    @Override
    public void onRightClick(View view, int position) {
        if (position >= 0 && position < deviceList.size()) {
            listView.hideRightView();
            TbV3BraceletDeviceModel device = deviceList.get(position);
            int isEnabled = CommonUtil.parseIntOr(device.getEnable(), 0);
            if (isEnabled == 1) {
                showToast(R.string.not_delete_using_device);
            } else if (deviceList.size() != 1) {
                deleteDevice(device);
            } else {
                showToast(R.string.not_delete_last_device);
            }
        }
    }

    private void deleteDevice(TbV3BraceletDeviceModel device) {
        BraceletDeviceDao.getInstance().delete(device);
        refreshDeviceList();
    }

    /**
     * Clears and refills from findAll, so the list always mirrors the DAO; a null or empty result
     * shows the header.
     */
    private void refreshDeviceList() {
        if (deviceList.size() > 0) {
            deviceList.clear();
        }
        List<TbV3BraceletDeviceModel> allDevices = BraceletDeviceDao.getInstance().findAll();
        if (allDevices != null && allDevices.size() > 0) {
            deviceList.addAll(allDevices);
            headerLayout.setVisibility(View.GONE);
        } else {
            headerLayout.setVisibility(View.VISIBLE);
        }
        deviceAdapter.notifyDataSetChanged();
    }
}
