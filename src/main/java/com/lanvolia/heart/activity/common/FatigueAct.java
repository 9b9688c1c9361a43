/*
 * Shows one day's fatigue readings as a time-value list, together with a chart over a nine-day
 * window centred on that day. The day is kept as a yyyyMMdd string, starting from the "data_date"
 * extra or today, and the back and next buttons move it one day at a time. Each change of day
 * sends CMD_FATIGUE_SHOW_DATA, which is handled by FatigueDataCmd. The reply map carries
 * "data_value" (the rows to list) and "dataList" (rows grouped per day). showDetailList renders
 * the list, and showFatigueChart reduces each group to average, max and min values for
 * FatigueView.
 */
package com.lanvolia.heart.activity.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.model.TbV3MinHealthModel;
import com.lanvolia.heart.model.entry.FatigueValue;
import com.lanvolia.heart.ui.FatigueView;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 疲劳页面
 *
 *
 */

@ELayout(Layout = R.layout.activity_fatigue)
public class FatigueAct extends IWOWNBaseAct  implements View.OnClickListener{

    @EWidget(id = R.id.date)
    TextView dateView;
    @EWidget(id = R.id.detail)
    TextView detailView;
    @EWidget(id=R.id.back)
    ImageView backButton;
    @EWidget(id=R.id.preButton)
    ImageView preButton;
    @EWidget(id=R.id.nextButton)
    ImageView nextButton;
    @EWidget(id = R.id.list_layout)
    LinearLayout listLayout;
    @EWidget(id = R.id.fatigue_view)
    FatigueView fatigueView;

    /**
     * The date is always in yyyyMMdd form, which the helpers in DateUtils step and parse.
     */
    String date;//显示的date 字符串

    public FatigueAct() {
    }

    /**
     * 显示疲劳的数据到图类视图
     *  @param datalist
     */
    private void showFatigueChart(List<List<TbV3MinHealthModel>> datalist) {
           List<FatigueValue> values=new ArrayList<>();
        String[] weekDay = computeWeekDates(this.date);

        // Each of the nine window slots is matched against every group. Matching days get computed
        // values, and unmatched slots get a zero entry.
        for (String day : weekDay) {
            FatigueValue fatigueValue = null;
            if (datalist != null && datalist.size() > 0) {
                for (List<TbV3MinHealthModel> dataitem: datalist) {
                    // The first row of each group supplies the group's date, so every inner list
                    // must hold at least one row. That date is compared as text with the slot's
                    // yyyyMMdd string. If several groups share a day, each adds its own entry.
                    TbV3MinHealthModel minHealthModel = dataitem.get(0);
                    //判断月份和日期好是否相等
                    String fatigueDate = minHealthModel.getDate() + "";
                    if (day.equals(fatigueDate)) {
                        double min = minHealthModel.getFatigue();
                        double sum = 0;
                        double max = minHealthModel.getFatigue();

                        for (TbV3MinHealthModel row : dataitem) {
                            if(row.getFatigue() > max) {
                                max = row.getFatigue();
                            }
                            if(row.getFatigue() < min) {
                                min = row.getFatigue();
                            }
                            sum += row.getFatigue();
                        }

                        fatigueValue = new FatigueValue();
                        fatigueValue.setDate(day);
                        // The sum is truncated to int before integer division. For example, rows
                        // of 30.6 and 40.2 give a sum of 70.8, which becomes 70 / 2 = 35.
                        fatigueValue.setAvg(((int) sum) / dataitem.size());
                        fatigueValue.setMax((int) max);
                        fatigueValue.setMin((int) min);
                        values.add(fatigueValue);
                    }
                }
            }

            // Slots with no matching group, including blank future slots, still get a zero entry,
            // so each slot contributes at least one value.
            if ( fatigueValue == null) {
                values.add(new FatigueValue(day, 0, 0, 0));
            }
        }

        // This scan finds the chart range and skips zero averages once a non-zero value is seen.
        // For example, averages 0, 50, 30, 0 give min 30 and max 50. If every average is zero,
        // both stay 0.
        int min = 0, max = 0;
        for (FatigueValue value : values) {
            if ((value.getAvg() < min && value.getAvg() != 0) || min == 0) {
                min = value.getAvg();
            }
            if ((value.getAvg() > max && value.getAvg() != 0) || max == 0) {
                max = value.getAvg();
            }
        }

        this.fatigueView.setData(values, min, max);
    }

    /**
     * 按次序计算以date为中心的9天日期，晚于今天的为空
     * @param date
     * @return
     */
    private String[] computeWeekDates(String date) {
        // Slot 4 holds the date itself. Slots 3 down to 0 hold the four previous days, nearest
        // first, and slots 5 to 8 hold the four following days, nearest first. When the date is
        // today, slots 5 to 8 are all "".
        String[] weekDay = new String[9];
        String beforeDay = DateUtils.previousDay(date);
        String afterDay = DateUtils.nextDay(date);

        for (int i = 0; i < 4; i++) {
            long r = Long.parseLong(afterDay);
            // yyyyMMdd strings compared as numbers order like calendar days, so any day after
            // today is blanked.
            if (r > Long.parseLong(DateUtils.formatMillis(System.currentTimeMillis(), "yyyyMMdd"))) {
                weekDay[i + 5] = "";
            } else {
                weekDay[i + 5] = afterDay;
            }
            afterDay = DateUtils.nextDay(afterDay);
        }

        for (int i = 0; i < 4; i++) {
            long r = Long.parseLong(beforeDay);
            // Earlier days can exceed today only when the shown date itself lies after today.
            if (r > Long.parseLong(DateUtils.formatMillis(System.currentTimeMillis(), "yyyyMMdd"))) {
                weekDay[3 - i] = "";
            } else {
                weekDay[3 - i] = beforeDay;
            }
            beforeDay = DateUtils.previousDay(beforeDay);
        }

        weekDay[4] = date;
        return weekDay;
    }

    /**
     * 设定按钮的点击事件相同的实现方法
     */
    private void bindClickListeners(){
        this.backButton.setOnClickListener(this);
        this.preButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
    }

    private void showDetailList(List<TbV3MinHealthModel> dataList) {
        // The previous day's rows are removed before the new rows are added.
        if (this.listLayout.getChildCount() > 0) {
            this.listLayout.removeAllViews();
        }

        if (dataList.size() > 0) {
            for (TbV3MinHealthModel dItem : dataList) {
                // One row is inflated per reading. The time shows as zero-padded hour " : "
                // minute, and the value as the fatigue reading truncated to an int.
                View view = LayoutInflater.from(this).inflate(R.layout.fatigue_list, null);
                TextView time = (TextView) view.findViewById(R.id.time);
                TextView value = (TextView) view.findViewById(R.id.value);
                time.setText(DateUtils.padTwo(dItem.getHour()) + " : " + DateUtils.padTwo(dItem.getMin()));
                value.setText((int)dItem.getFatigue() + "");
                this.listLayout.addView(view);
            }
            this.detailView.setVisibility(View.VISIBLE);
        } else {
            // The detail header is hidden when there are no readings.
            this.detailView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the request for the current date; the result comes back through RES_FATIGUE_SHOW_DATA
     * in handNotification.
     */
    void showGuideOverlay() {
        this.sendNotification(new Notification("CMD_FATIGUE_SHOW_DATA", this.mediatorName, this.date));
    }


    @Override
    public void handNotification(INotification notification) {
        if ("RES_FATIGUE_SHOW_DATA".equals(notification.getName())) {
            Map<String, Object> map = (Map<String, Object>) notification.getObj();
            // A null map leaves both the list and the chart as they were.
            if (map != null) {
                List<List<TbV3MinHealthModel>> fatigueHList = (List<List<TbV3MinHealthModel>>) map.get("dataList");
                List<TbV3MinHealthModel> fatigueDList = (List<TbV3MinHealthModel>) map.get("data_value");
                showDetailList(fatigueDList);
                showFatigueChart(fatigueHList);
            }
        }
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        this.date = DateUtils.formatMillis(System.currentTimeMillis(),"yyyyMMdd");
        String date = getIntent().getStringExtra("data_date");
        if (!CommonUtil.isNullOrEmpty(date)){
            // Only an extra longer than six characters replaces today's date.
            if(date.length()>6){
                this.date = date;
            }
      }
      this.dateView.setText(DateUtils.formatDisplay(DateUtils.parseDate(this.date)));
        if(this.date.equals(DateUtils.formatMillis(System.currentTimeMillis(),"yyyyMMdd"))){
            this.nextButton.setEnabled(false);//今天之后没有数据，禁用下一天
          }
      this.bindClickListeners();
        this.showGuideOverlay();//请求疲劳数据
    }


    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_FATIGUE_SHOW_DATA","RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onClick(View v) {
         switch (v.getId()){
        case R.id.back:
          this.finish();
          break;
          case R.id.preButton:
              // Stepping back a day moves away from today, so the next button is enabled again
              // after the request is sent.
              this.date = DateUtils.previousDay(this.date);
              this.dateView.setText(DateUtils.formatDisplay(DateUtils.parseDate(this.date)));
              this.showGuideOverlay();//请求疲劳数据
              if(this.date.equals(DateUtils.formatMillis(System.currentTimeMillis(),"yyyyMMdd"))){
                  return;
          }
                this.nextButton.setEnabled(true);
          break;

          case R.id.nextButton:
              this.date = DateUtils.nextDay(this.date);
              this.dateView.setText(DateUtils.formatDisplay(DateUtils.parseDate(this.date)));
              this.showGuideOverlay();//请求疲劳数据
              // Reaching today disables next, so paging never goes past today.
              if(this.date.equals(DateUtils.formatMillis(System.currentTimeMillis(),"yyyyMMdd"))){
                this.nextButton.setEnabled(false);//今天之后没有数据，禁用下一天
                return;
          }
              break;
      }
    }

    @Override
    public void registNotifications() {
          // CMD_FATIGUE_SHOW_DATA is bound to FatigueDataCmd, which answers the request from
          // showGuideOverlay; removeNotifications unbinds it.
          this.registNotification("CMD_FATIGUE_SHOW_DATA",new FatigueDataCmd());
    }

    @Override
    public void removeNotifications() {
        this.removeNotification("CMD_FATIGUE_SHOW_DATA");
    }
}
