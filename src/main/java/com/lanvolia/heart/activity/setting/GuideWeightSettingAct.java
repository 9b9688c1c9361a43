/*
 * Lets the user pick a weight on a wheel, keeping the chosen kg as a string in weight and the
 * value at entry in savedWeight. Opened with no "from" extra, it is a guide step: Next stores the
 * weight in the session and moves to the height step. Opened with "from" set, it acts as an
 * editor: the guide frame is hidden, both buttons finish with the weight as a result, and Back
 * returns the entry value. A 1048619 notification closes it in either mode.
 */
package com.lanvolia.heart.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.IWOWNBaseAct;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.ui.WheelView;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;
import com.lanvolia.heart.util.PreferenceUtil;

import java.util.ArrayList;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * Guide step for weight, between the sex and height steps. The wheel lists 30 to 150 kg, shown as
 * pounds when the imperial flag is set; the value kept and returned under "weight" is always kg.
 */
@ELayout(Layout = R.layout.activity_guide_weight_setting)
public class GuideWeightSettingAct extends IWOWNBaseAct implements View.OnClickListener {

    /**
     * Wheel position 0 is this weight, so position p always means MIN_KG + p kg.
     */
    private static final int MIN_KG = 30;

    @EWidget(id = R.id.tvWeight)
    private TextView weightName;
    @EWidget(id = R.id.preButton)
    private Button preButton;
    @EWidget(id = R.id.nextButton)
    private Button nextButton;
    @EWidget(id = R.id.iv_body)
    private ImageView ivBody;
    @EWidget(id = R.id.weelView)
    private WheelView weelView;
    @EWidget(id = R.id.frameLayout)
    private FrameLayout frameLayout;

    private String weight = "60";
    private String savedWeight;
    private String from;
    private boolean useImperial;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        from = getIntent().getStringExtra("from");
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        // The imperial flag changes only the labels; positions and the returned value stay in kg.
        useImperial = PreferenceUtil.getBoolean(this, session.getBluetoothDeviceId(), "target_yingzhi");
        // A sex value of 1 shows the girl image; anything else, including an unparsable value,
        // shows the boy image.
        ivBody.setImageResource(CommonUtil.parseIntOrZero(session.getSex()) == 1
                ? R.drawable.girl_image : R.drawable.boy_image);
        preButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        ArrayList<String> data = new ArrayList<>();
        for (int kg = MIN_KG; kg <= 150; kg++) {
            // For example, 70 kg is listed from 154.323582 lb after roundToScale.
            data.add(useImperial ? toPounds(kg) : String.valueOf(kg));
        }
        weelView.setData(data);
        // The stored weight must be a whole number of kg (GpsService parses it as an int).
        int kg = CommonUtil.parseIntOr(CommonUtil.firstDigits(CommonUtil.orDefault(session.getWeight(), "")), 60);
        // An out-of-range or unreadable weight falls back to 60 kg, wheel index 30, so setDefault
        // and data.get stay inside the 121 entries.
        if (kg < MIN_KG || kg > 150) {
            kg = 60;
        }
        weight = String.valueOf(kg);
        // Kept for the Back key, which returns this entry value whatever is selected later.
        savedWeight = weight;
        weelView.setDefault(kg - MIN_KG);
        showWeight(data.get(kg - MIN_KG));
        weelView.setOnSelectListener(new WheelView.OnSelectListener() {
            @Override
            public void onSelectEnd(final int position, final String text) {
                // The label and weight both change in the runnable posted to the main thread, so a
                // click handled before it runs still returns the previous weight.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showWeight(text);
                        // For example, position 40 gives "70".
                        weight = String.valueOf(MIN_KG + position);
                    }
                });
            }

            @Override
            public void onSelecting(int position, String text) {

            }
        });
    }

    private void showWeight(String text) {
        weightName.setText(getString(useImperial ? R.string.weight_name_english : R.string.weight_name, text));
    }

    private String toPounds(int kg) {
        return "" + CommonUtil.roundToScale((float) (kg * 2.2046226), 1, 0.0);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void handNotification(INotification notification) {
        // GuideDoneSettingAct ends the guide with 1048619.
        if ("RES_PROJECT_PUBLIC".equals(notification.getName()) && notification.getType() == 1048619) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        // Both buttons end with a result: the previous button returns RESULT_OK, while Next in
        // editor mode returns RESULT_CANCELED, each carrying the current weight.
        int status = Activity.RESULT_OK;
        switch (view.getId()) {
            case R.id.preButton:
                intent.putExtra("weight", weight);
                break;
            case R.id.nextButton:
                // Guide mode: no result is set; the session is updated and the height step opens.
                if (from == null) {
                    Session session = MelsaviaMyApplication.sharedInstance().getSession();
                    session.setWeight(weight);
                    MelsaviaMyApplication.sharedInstance().setSession(session);
                    changeView(GuideHeightSettingAct.class);
                    return;
                }
                status = Activity.RESULT_CANCELED;
                intent.putExtra("weight", weight);
                break;
            default:
                return;
        }
        setResult(status, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The full-screen flags and the title feature are set before super.onCreate, because
        // requestWindowFeature has to run before content is added to the window.
        fullScreen = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // Editor mode hides the guide frame and relabels the previous button as Done.
        if (getIntent().getStringExtra("from") != null) {
            frameLayout.setVisibility(View.GONE);
            preButton.setText(R.string.done_text);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns the weight held at entry, not the current selection.
            Intent intent = new Intent();
            intent.putExtra("weight", savedWeight);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
