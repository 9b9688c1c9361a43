/*
 * Shows the ECG recordings for one day and pages through days with previous and next buttons. The
 * day is kept as a yyyyMMdd string that starts from the "data_date" extra or today. Each change of
 * day sends CMD_ECG_SHOW_DATA, which is handled by the registered EcgShowDataCmd. The
 * RES_ECG_SHOW_DATA reply refills the list shared with EcgListAdapter. A loading flag blocks
 * paging while a request is outstanding, and tapping a row opens DetailECGAct with that
 * recording's samples.
 */
package com.lanvolia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.adapter.EcgListAdapter;
import com.lanvolia.heart.command.EcgShowDataCmd;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_ecgshow)
public class ECGShowAct extends IWOWNBaseAct implements  View.OnClickListener {

    @EWidget(id=R.id.lv_show_ecg)
    ListView ecgListView;
    @EWidget(id=R.id.back)
    ImageView backButton;
    @EWidget(id=R.id.preButton)
    ImageView preButton;
    @EWidget(id=R.id.nextButton)
    ImageView nextButton;
    @EWidget(id=R.id.title)
    TextView titleView;

    @EWidget(id=R.id.not_data)
    TextView notDataView;

    EcgListAdapter ecgAdapter;
    /**
     * This list object is shared with the adapter. Each map holds "TIME" and "DPM" as Integer and
     * "data_value" as a list of Float samples.
     */
    List<Map> ecgRecords;
    String date;
    /**
     * loading is set when a request is sent and cleared when the reply arrives. While it is true,
     * taps on previous and next are ignored, so the date cannot move twice before one day's data
     * is shown.
     */
    boolean loading;

    /**
     * The samples are turned into strings because they travel as a string array-list Intent extra.
     */
    private ArrayList<String> toStringList(List<Float> data) {
        ArrayList<String> strings = new ArrayList<String>();
        for (Float i : data) {
            strings.add(String.valueOf(i));
        }
        return strings;
    }

    private void showGuideOverlay() {
        this.backButton.setOnClickListener(this);
        this.preButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
    }

    private void loadInitialData() {
      this.date = DateUtils.formatMillis(System.currentTimeMillis(), "yyyyMMdd");
      String date = getIntent().getStringExtra("data_date");
      if (!CommonUtil.isNullOrEmpty(date)) {
          // Only an extra longer than six characters replaces today. A shorter or empty value
          // keeps today's date.
          if (date.length() > 6) {
              this.date = date;
          }
      }
      // The next button is disabled when the shown date is today, because there are no later
      // days.
      if (this.date.equals(DateUtils.formatMillis(System.currentTimeMillis(), "yyyyMMdd"))) {
          this.nextButton.setEnabled(false);
      }
      this.titleView.setText(DateUtils.formatDisplay(DateUtils.parseDate(this.date)));
      this.ecgRecords = new ArrayList<Map>();
      this.ecgAdapter = new EcgListAdapter(this.ecgRecords, this, new EcgListAdapter.EcgItemClickListener() {
          @Override
          public void onItemClick(int position) {
              openDetail(position);
          }
      });
      this.ecgListView.setAdapter(this.ecgAdapter);
      requestEcgData();
    }

    private void openDetail(int position) {
        Intent intent = new Intent(this, DetailECGAct.class);
        // The casts require TIME and DPM to be Integer and data_value to be a List of Float; any
        // other type throws ClassCastException.
        Map map = this.ecgRecords.get(position);
        int time = (Integer)map.get("TIME");
        List<Float> ecg = (List<Float>)map.get("data_value");
        int heartRate = (Integer)map.get("DPM");
        intent.putExtra("TIME", time);
        intent.putStringArrayListExtra("data_value", toStringList(ecg));
        intent.putExtra("data_date", date);
        intent.putExtra("DPM", heartRate);
        this.startActivity(intent);
    }

    private void requestEcgData() {
      this.loading = true;
       this.sendNotification(new Notification("CMD_ECG_SHOW_DATA",this.mediatorName,this.date));
    }

    private void showNextDay() {
      this.date = DateUtils.nextDay(this.date);
      this.titleView.setText(DateUtils.formatDisplay(DateUtils.getDisplayDate(this.date, this)));
      this.requestEcgData();
      // Reaching today disables next, and showPreviousDay re-enables it, so the user never pages
      // past today.
      if (this.date.equals(DateUtils.formatMillis(System.currentTimeMillis(), "yyyyMMdd"))) {
          this.nextButton.setEnabled(false);
      }
    }

    private void showPreviousDay() {
      this.date = DateUtils.previousDay(this.date);
      this.titleView.setText(DateUtils.formatDisplay(DateUtils.getDisplayDate(this.date, this)));
      this.requestEcgData();
      if (!this.date.equals(DateUtils.formatMillis(System.currentTimeMillis(), "yyyyMMdd"))) {
          this.nextButton.setEnabled(true);
      }
   }

    @Override
    public void handNotification(INotification notification) {
        // 显示内容
        if ("RES_ECG_SHOW_DATA".equals(notification.getName())) {
            Map<String, Object> map = (Map<String, Object>) notification.getObj();
            if (map != null) {
                List<Map> dataList = (List<Map>) map.get("data_value");
                // The old rows are cleared before the new day's rows are added. A null map keeps
                // the current rows, and loading is still reset below.
                this.ecgRecords.clear();

                // An empty list shows the no-data view instead of rows.
                if (dataList.size() > 0) {
                    this.ecgRecords.addAll(dataList);
                    this.notDataView.setVisibility(View.GONE);
                } else {
                    this.notDataView.setVisibility(View.VISIBLE);
                }
                this.ecgAdapter.notifyDataSetChanged();
            }
            this.loading = false;
        }
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
       this.loadInitialData();//加载心电图数据
       this.showGuideOverlay();//设置按钮的点击事件
    }


    /**
     * @return notification name list
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_ECG_SHOW_DATA","RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;
            case R.id.preButton:
                if (!loading) {
                    this.showPreviousDay();
                }
                break;
            case R.id.nextButton:
                if (!loading) {
                    this.showNextDay();
                }
                break;
        }
    }

    @Override
    public void registNotifications() {
       // CMD_ECG_SHOW_DATA is bound to EcgShowDataCmd, which answers the request sent by
       // requestEcgData; removeNotifications unbinds it.
       this.registNotification("CMD_ECG_SHOW_DATA", new EcgShowDataCmd());
    }

    @Override
    public void removeNotifications() {
        this.removeNotification("CMD_ECG_SHOW_DATA");
    }

}
