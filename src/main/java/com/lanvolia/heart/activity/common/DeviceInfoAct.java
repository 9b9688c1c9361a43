/*
 * Shows the app version and the bound device's firmware version, and is the entry point to the
 * firmware update and DFU aid screens. initView fills both labels from local values, then sends a
 * CMD_PROJECT_PUBLIC request for the device's current version. The RES_PROJECT_PUBLIC reply
 * updates the label and rewrites the stored bracelet record. Tapping the firmware row checks that
 * the device can be set before choosing which update activity to open from the device model.
 * deviceModel is carried across recreation through the saved-instance bundle.
 */
package com.lanvolia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.dao.BraceletDeviceDao;
import com.lanvolia.heart.model.BluetoothDeviceModel;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.model.TbV3BraceletDeviceModel;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.dw038update.DeviceActivity038;
import com.lanvolia.heart.util.i6update.DeviceActivity;
import com.melsavia.android_melsavia_ble.util.HexUtils;

import org.aiven.framework.controller.util.imp.DevicesUtils;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_device_info)
public class DeviceInfoAct extends IWOWNBaseAct  implements View.OnClickListener{

    @EWidget(id = R.id.goBack)
    private ImageView goBackButton;
    @EWidget(id = R.id.title)
    private TextView titleView;
    @EWidget(id = R.id.appVersionTextView)
    private TextView appVersionView;
    @EWidget(id = R.id.gujianLayout)
    private RelativeLayout gujianLayout;
    @EWidget(id = R.id.gujianTextView)
    private TextView gujianTextView;

    @EWidget(id = R.id.DFUAid)
    private RelativeLayout dfuLayout;

    /**
     * In this class deviceModel is only restored from and saved to the instance bundle under
     * "bean", and stays null on a fresh launch.
     */
    BluetoothDeviceModel deviceModel;

    public DeviceInfoAct() {
    }


    @Override
    public void initView(View view, Bundle savedInstanceState) {
         if(savedInstanceState!=null){
            deviceModel= (BluetoothDeviceModel) savedInstanceState.getSerializable("bean");
         }
        this.titleView.setText(R.string.version_info);
        this.goBackButton.setOnClickListener(this);
        this.gujianLayout.setOnClickListener(this);
        this.dfuLayout.setOnClickListener(this);

        //根据绑定标志显示DFU辅助入口
        if(PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(), "HADI5_BIND",false)){
            // The DFU aid row appears only when the "HADI5_BIND" flag is true; a missing flag
            // reads as false and hides it.
            this.dfuLayout.setVisibility(View.VISIBLE);
        }else {
            this.dfuLayout.setVisibility(View.GONE);
        }

        //设置当前app版本号
        appVersionView.setText(DevicesUtils.getVersion(this)+"("+HexUtils.getBleVersion()+")");
        //设置当前设备固件版本号
       String device_version= PreferenceUtil.getString(this,MelsaviaMyApplication.sharedInstance().getSession().getBluetoothDeviceId(),"GUJIAN_VERSION");
        // The cached firmware version is stored per Bluetooth device id under "GUJIAN_VERSION". A
        // null or empty value shows the unknown text until the device answers the request sent
        // below.
        if(!CommonUtil.isNullOrEmpty(device_version)){
            gujianTextView.setText(device_version);
        }else {
            gujianTextView.setText(R.string.unknow);
        }

        //请求当前设备的版本号
        this.sendNotification(new Notification("CMD_PROJECT_PUBLIC",this.mediatorName,1048618,null));
    }



    @Override
    public void handNotification(INotification notification) {
        if ("RES_PROJECT_PUBLIC".equals(notification.getName())){
            switch (notification.getType()){
                  // Only this reply type is handled; any other RES_PROJECT_PUBLIC type is ignored.
                  case 1048594:
                      BluetoothDeviceModel devicemodel=(BluetoothDeviceModel)notification.getObj();
                      // A null model leaves both the label and the stored record unchanged.
                      if(devicemodel!=null) {
                          gujianTextView.setText(devicemodel.getDeviceVersion());
                          Session session = MelsaviaMyApplication.sharedInstance().getSession();
                          // A fresh record is built from session fields, with today's date as
                          // yyyy-MM-dd and the uid as text, and is then written over the row
                          // matched by uid and device id.
                          TbV3BraceletDeviceModel braceletDeviceModel=new TbV3BraceletDeviceModel(session.getBluetoothDeviceName(),
                                  session.getBluetoothDeviceId(),"","",
                                  DateUtils.formatMillis(System.currentTimeMillis(),"yyyy-MM-dd"),
                                  String.valueOf(session.getUid()),
                                  String.valueOf(1),
                                  session.getDeviceImagePath());
                          braceletDeviceModel.setBluetoothDeviceVersion(devicemodel.getDeviceVersion());
                          // The model name is copied only when it is non-null and non-empty, so an
                          // empty report never sets a blank model.
                          if (devicemodel.getDeviceModel()!=null && !devicemodel.getDeviceModel().equals("") ){
                              braceletDeviceModel.setBluetoothDeviceModel(devicemodel.getDeviceModel());
                          }
                          BraceletDeviceDao.getInstance().updateByDeviceId(String.valueOf(session.getUid()),session.getBluetoothDeviceId(),braceletDeviceModel);
                      }
                      break;
            }
        }

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void removeNotifications() {

    }

    @Override
    public void handleException(SoftException softException) {

    }

    @Override
    public void onClick(View v) {
          switch (v.getId()){
              case R.id.goBack:
                    this.finish();
                  break;
              case R.id.DFUAid:
                  this.startActivity(new Intent(this,DFUAidAct.class));
                  break;
              case R.id.gujianLayout:
                   // isCanSet gates the update flow; when it is false, a toast asks the user to
                   // reconnect the device.
                   if(isCanSet()) {
                       showGuideOverlay();
                   }else {
                       super.showToast(R.string.try_aglin_connect_device);
                   }

                  break;
          }
    }

    private void showGuideOverlay() {
        // With no known device model, only a tip toast is shown. Otherwise the checks run in
        // order: i6 first, then F1 or P, with DFUAct as the fallback. A device that matches more
        // than one check opens the first matching screen.
        if (CommonUtil.hasNoDeviceModel(DeviceInfoAct.this)) {
            Toast.makeText(this,R.string.device_update_tip, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent=null;
            if (CommonUtil.isI6DeviceModel(DeviceInfoAct.this)) {
                intent = new Intent(DeviceInfoAct.this, DeviceActivity.class);
            } else if (CommonUtil.isF1OrPModel()){
                intent = new Intent(DeviceInfoAct.this, DeviceActivity038.class);
            } else {
                intent = new Intent(DeviceInfoAct.this, DFUAct.class);
            }
            startActivity(intent);

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null model is saved, so initView reads null back when none was stored.
        if(deviceModel!=null) {
            outState.putSerializable("bean", deviceModel);
        }
    }
}
