/*
 * Lets the user pick a target number on a wheel and returns it to the caller. initView builds the
 * value list for the requested SportNumType and preselects its default. The wheel's settled
 * selection updates value. The confirm button returns value with RESULT_OK, while the back arrow
 * closes without setting a result.
 */
package com.lanvolia.heart.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.ui.WheelView;
import com.lanvolia.heart.util.CommonUtil;

import java.util.ArrayList;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 目标数值选择：步数、次数或分钟数，RESULT_OK 时以 int 放在 "key" 里返回给 AddActivity。
 */
@ELayout(Layout = R.layout.activity_sport_type_num)
public class SportTypeNumAct extends IWOWNBaseAct implements View.OnClickListener {

    /**
     * Passed in the "key" extra; a missing or unknown type falls back to the minutes range.
     */
    public enum SportNumType {
        SPORT_NUM_STEPS, SPORT_NUM_COUNT, SPORT_NUM_TIME
    }

    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.title)
    private TextView titleText;
    @EWidget(id = R.id.weelView)
    private WheelView weelView;
    @EWidget(id = R.id.btnSure)
    private Button sureButton;

    private int value;

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        SportNumType type = (SportNumType) getIntent().getSerializableExtra("key");
        // Steps 1000..30000 by 500 (default 10000), counts 10..500 by 10 (50), minutes 5..240 by 5 (30).
        int min = 5, max = 240, step = 5, def = 30, title = R.string.tv_sport_time;
        if (type == SportNumType.SPORT_NUM_STEPS) {
            min = 1000; max = 30000; step = 500; def = 10000; title = R.string.tv_sport_step;
        } else if (type == SportNumType.SPORT_NUM_COUNT) {
            min = 10; max = 500; step = 10; def = 50; title = R.string.tv_sport_count;
        }
        titleText.setText(title);
        ArrayList<String> values = new ArrayList<>();
        // Steps give (30000 - 1000) / 500 + 1 = 59 entries, counts give 50 and minutes give 48.
        for (int v = min; v <= max; v += step) {
            values.add(String.valueOf(v));
        }
        // value starts at the default, so confirming without turning the wheel returns it.
        value = def;
        weelView.setData(values);
        // The default index is (def - min) / step: 18 for 10000 steps, 4 for 50 counts, 5 for 30
        // minutes.
        weelView.setDefault((def - min) / step);
        weelView.setOnSelectListener(new WheelView.OnSelectListener() {
            @Override
            public void onSelectEnd(int position, String text) {
                if (!CommonUtil.isNullOrEmpty(text)) {
                    // An unreadable entry keeps the previous value.
                    value = CommonUtil.parseIntOr(text, value);
                }
            }

            @Override
            public void onSelecting(int position, String text) {

            }
        });
        backButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the screen, but only the confirm button sets a result.
        if (v.getId() == R.id.btnSure) {
            Intent intent = new Intent();
            intent.putExtra("key", value);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void handNotification(INotification notification) {

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }
}
