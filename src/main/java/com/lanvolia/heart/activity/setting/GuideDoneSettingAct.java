/*
 * Final guide step, where the user sets a daily step goal and a sleep goal on two scale rulers.
 * initView takes the sleep goal from the session when it is non-zero, sets up the rulers and
 * labels, and adds listeners that keep stepGoal and sleepGoal in step with the rulers. Next saves
 * both goals to the session and preferences, sends a CMD_PROJECT_PUBLIC notification, opens
 * NewFrameAct, marks the guide done and stores a max heart rate computed from session height,
 * weight and age. The pre button returns the current sleep goal, and the back key returns the one
 * loaded. A "from" extra hides the step-goal controls.
 */
package com.lanvolia.heart.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.IWOWNBaseAct;
import com.lanvolia.heart.activity.common.NewFrameAct;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.ui.ScaleRulerView;
import com.lanvolia.heart.util.ActivityRecorder;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_guide_done)
public class GuideDoneSettingAct extends IWOWNBaseAct implements View.OnClickListener {

    @EWidget(id = R.id.sport_goal)
    private TextView sportGoal;
    @EWidget(id = R.id.tv_target)
    private TextView tvTarget;
    @EWidget(id = R.id.sleep_goal)
    private TextView sleepGoalView;
    @EWidget(id = R.id.preButton)
    private Button preButton;
    @EWidget(id = R.id.nextButton)
    private Button nextButton;
    @EWidget(id = R.id.sport_picker)
    private ScaleRulerView sport_picker;
    @EWidget(id = R.id.sleep_picker)
    private ScaleRulerView sleep_picker;
    @EWidget(id = R.id.frameLayout)
    private FrameLayout frameLayout;
    /**
     * Assigned in onCreate; used only when recording the pre-button activity.
     */
    private Context context;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        // A sleep goal of 0 means unset, so the 490-minute default stays. defaultSpleepGoal
        // follows the loaded value, so the back key returns it.
        if (session != null && session.getTargetSleep() != 0) {
            this.sleepGoal = session.getTargetSleep();
            defaultSpleepGoal = this.sleepGoal;
        }

        this.preButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
        // Ruler units are thousands of steps (15000 becomes 15) and ten-minute blocks of sleep
        // (490 becomes 49). The third argument matches the minimum each listener clamps to.
        this.sport_picker.setRange(this.stepGoal / 1000, 99.0F, 2.0F);
        this.sleep_picker.setRange(this.sleepGoal / 10, 72.0F, 30.0F);
        // Minutes become hours and remainder, for example 490 shows as 8H10M.
        int hour = this.sleepGoal / 60;
        int min = this.sleepGoal % 60;

        sleepGoalView.setText(hour + "H" + min + "M");
        sportGoal.setText(this.stepGoal + getResources().getString(R.string.day_steps));

        this.sport_picker.setValueChangeListener(new ScaleRulerView.ValueChangeListener() {
            @Override
            public void onValueChanged(float value) {
                float cur = value;
                // Values below 2 are clamped to 2. A value of 12.34 gives 12340 steps; 1.5 gives
                // 2000.
                if (value < 2) {
                    cur = 2;
                }
                GuideDoneSettingAct.this.sportGoal.setText((int) (1000F * cur) + GuideDoneSettingAct.this.getResources().getString(R.string.day_steps));
                if (cur != 0.0F) {
                    GuideDoneSettingAct.this.stepGoal = ((int) (1000.0F * cur));
                }
            }
        });
        this.sleep_picker.setValueChangeListener(new ScaleRulerView.ValueChangeListener() {
            @Override
            public void onValueChanged(float value) {
                float cur = value;
                if (value < 30.0F) {
                    cur = 30.0F;
                }
                // The label truncates cur before scaling, while sleepGoal scales first. So 49.7
                // shows 8H10M but stores 497.
                int tTime = (int) cur * 10;
                int hour = tTime / 60;
                int min = tTime % 60;
                GuideDoneSettingAct.this.sleepGoalView.setText(hour + "H" + min + "M");
                if (cur != 0.0F) {
                    GuideDoneSettingAct.this.sleepGoal = ((int) (10.0F * cur));
                }
            }
        });
        // 8 and 0 are View.GONE and View.VISIBLE; edit mode keeps only the sleep controls.
        if (this.getIntent().getStringExtra("from") != null) {
            this.frameLayout.setVisibility(8);
            this.preButton.setText(this.getResources().getString(R.string.done_text));
            this.tvTarget.setVisibility(8);
            this.sportGoal.setVisibility(8);
            this.sport_picker.setVisibility(8);
        } else {
            this.tvTarget.setVisibility(0);
            this.sportGoal.setVisibility(0);
            this.sport_picker.setVisibility(0);
        }
    }

    @Override
    public void handleException(SoftException e) {

    }

    @Override
    public String[] listNotificationInterests() {
        String[] res = {};
        return res;
    }

    @Override
    public void registNotifications() {

    }

    @Override
    public void handNotification(INotification notification) {

    }

    @Override
    public void removeNotifications() {

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.nextButton:
                Session session = MelsaviaMyApplication.sharedInstance().getSession();
                session.setTargetSteps(stepGoal);
                session.setTargetSleep(sleepGoal);
                MelsaviaMyApplication.sharedInstance().setSession(session);
                // The sleep goal is stored under the "target_stepses" key.
                PrefsUtil.putString2(this, "target_steps", stepGoal + "");
                PrefsUtil.putString2(this, "target_stepses", sleepGoal + "");
                // Type 1048619 is the value that GuideAgeSettingAct, GuideHeightSettingAct and
                // GuideSexSettingAct finish on when it arrives as RES_PROJECT_PUBLIC.
                this.sendNotification(new Notification("CMD_PROJECT_PUBLIC", this.mediatorName, 1048619, true));
                changeView(NewFrameAct.class);
                PrefsUtil.putBoolean2(this, "PARAM_GUIDE_SETTING_DONE", true);
                // The height is divided by 100 to turn stored centimetres into metres. A
                // non-numeric height, weight or age throws here, after the goals are saved and
                // NewFrameAct has been started.
                int result = CommonUtil.getMaxHeartRate(Float.parseFloat(session.getHeight()) / 100.0F, Float.parseFloat(session.getWeight()), Integer.parseInt(session.getAge()));
                System.out.println("max heart : " + result);
                PrefsUtil.putInt2(this, "HRMAX", result);
                finish();
                break;
            case R.id.preButton:
                intent = new Intent();
                // Returns the live sleep goal as an int extra and records actCode13 before
                // finishing.
                intent.putExtra("sleep", sleepGoal);
                setResult(Activity.RESULT_OK, intent);
                ActivityRecorder recorder = new ActivityRecorder();
                recorder.recordActivity(context, recorder.actCode13);
                finish();
                break;
        }
    }

    /**
     * The default goals hold until initView or the ruler listeners change them.
     */
    int stepGoal = 15000;
    int sleepGoal = 490;//8 * 60 + 10;
    int defaultSpleepGoal = 490;//8 * 60 + 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent intent = new Intent();
            // Returns the sleep goal as loaded, discarding ruler changes made on this screen.
            intent.putExtra("sleep", defaultSpleepGoal);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
