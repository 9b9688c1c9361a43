/*
 * Shows an ECG trace passed in the launching intent as a list of numeric strings. The title
 * combines a time given in seconds with a date. When there are more than 5000 samples, the first
 * 800 are dropped. updateChartSize sizes the chart from the sample count, and setChartData then
 * parses and plots the samples. A heart-rate line is shown unless the "DPM" extra is 0.
 */
package com.lanvolia.heart.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.ui.ECGChart;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.DensityUtil;
import com.lanvolia.heart.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.detail_ecg_act)
public class DetailECGAct extends IWOWNBaseAct implements View.OnClickListener {

    /**
     * 返回
     */
    @EWidget(id = R.id.back)
    ImageView backButton;
    /**
     * 标题
     */
    @EWidget(id = R.id.title)
    TextView titleText;
    /**
     * 心率
     */
    @EWidget(id = R.id.heart_rate)
    TextView heartRateText;
    /**
     * 曲线图
     */
    @EWidget(id = R.id.chart)
    ECGChart chart;

    /**
     * Index of the first plotted sample when trimming applies; updateChartSize uses the same 800
     * as a literal.
     */
    int startIndex = 800;

    /**
     * Trimming applies only above this count, so exactly 5000 samples are all plotted;
     * updateChartSize repeats 5000 as a literal, and both must change together.
     */
    int maxSize = 5000;

    ArrayList<String> dataValues = new ArrayList<String>();

    @Override
    public void handNotification(INotification notification) {

    }

    /**
     * The "DPM" extra defaults to 70 when absent, so only an explicit 0 hides the heart-rate text.
     * Sizing runs before the data is set so the chart has its width first.
     */
    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        Intent intent = getIntent();
        int time = intent.getIntExtra("TIME", -1);
        dataValues = (ArrayList<String>) intent.getStringArrayListExtra("data_value");
        String date = intent.getStringExtra("data_date");
        int dpm = intent.getIntExtra("DPM", 70);
        if (time != -1 && !CommonUtil.isNullOrEmpty(date)) {
            // Hours and minutes are zero-padded below 10. Example: time 3725 gives 3725/3600 = 1
            // and 3725%3600/60 = 2, so the title is "01:02" followed by the formatted date. The
            // title is set only when time is present and date is non-empty.
            titleText.setText(((time / 3600) > 9 ? (time / 3600) : ("0" + time / 3600)) + ":" +
                    ((time % 3600 / 60) > 9 ? (time % 3600 / 60) : ("0" + time % 3600 / 60)) + " " +
                    DateUtils.formatDate(DateUtils.parseDate(date, this)));
        }

        if (dpm != 0) {
            heartRateText.setText("Heart rate:" + dpm + " bpm");
        }
        updateChartSize();
        showGuideOverlay();
        setChartData(dataValues);

    }

    private void showGuideOverlay() {
        backButton.setOnClickListener(this);
    }

    /**
     * Expects a non-null list of numeric strings; a non-numeric entry makes Float.parseFloat
     * throw. For 6000 entries, indices 800 to 5999 are plotted, 5200 values in all.
     */
    private void setChartData(ArrayList<String> dataLst) {

        List<Float> value = new ArrayList<Float>();
        for (int i = 0; i < dataLst.size(); i++) {
            String temp = dataLst.get(i);
            // 数据过多时跳过前面的部分
            if (dataLst.size() > maxSize) {
                if (i >= startIndex) {
                    value.add(Float.parseFloat(temp));
                }
            } else {
                value.add(Float.parseFloat(temp));
            }
        }
        chart.setList(value);
    }

    /**
     * The height is fixed at 150 dp, and the width grows with the sample count. Example: 6000
     * samples become 5200 after trimming; with a height of 450 px the width is (450/30)*(5200/10)
     * = 15*520 = 7800 px. Integer division means fewer than 10 samples, or a height under 30 px,
     * gives width 0. A null or empty list leaves the layout unchanged.
     */
    private void updateChartSize() {

        int chartHeight = DensityUtil.dpToPx(this, 150.0F);
        if (dataValues != null && dataValues.size() > 0) {
            int size = dataValues.size();
            if (size > 5000) {
                size = size - 800;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chart.getLayoutParams();
            params.height = chartHeight;
            params.width = (chartHeight / 30) * (size / 10);
            chart.setLayoutParams(params);
        }

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }

    /**
     * Only the back button has this listener, and it closes the screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

}
