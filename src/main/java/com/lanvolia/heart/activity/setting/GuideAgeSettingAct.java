/*
 * Guides the user through picking a birth year and month, derives an age from it and keeps that
 * age and birth date in the shared session. initView loads sex and birth from the session and
 * calls setTextAge, which gives the session a default birth and age when none is stored. Each
 * wheel pick calls showGuideOverlay, which writes a day-01 birth date to the session, recomputes
 * the age and posts the label and birth-field update to the handler. Next saves both and opens
 * GuideDoneSettingAct. The pre button and the back key return an "age" result, and a "from" extra
 * switches the screen to edit mode.
 */
package com.lanvolia.heart.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.lanvolia.heart.ui.TimePickerView;
import com.lanvolia.heart.ui.WheelView;
import com.lanvolia.heart.util.DateUtils;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_guide_age_setting)
public class GuideAgeSettingAct extends IWOWNBaseAct implements View.OnClickListener {

    @EWidget(id = R.id.timePickerView)
    private TimePickerView timePicker2;
    @EWidget(id = R.id.tvAge)
    private TextView ageName;
    @EWidget(id = R.id.preButton)
    private Button preButton;
    @EWidget(id = R.id.nextButton)
    private Button nextButton;

    @EWidget(id = R.id.iv_body)
    private ImageView ivBody;
    @EWidget(id = R.id.frameLayout)
    private FrameLayout frameLayout;

    String ageValue;
    private String birthYear = "1988";
    private String birthMonth = "03";
    String birth;
    /**
     * Placeholder until setTextAge overwrites it with the stored or computed age.
     */
    int age = DateUtils.getCurrentYear() - 1988;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        if (CommonUtil.parseIntOrZero(session.getSex()) == 1) {
            ivBody.setImageResource(R.drawable.girl_image);
        } else {
            ivBody.setImageResource(R.drawable.boy_image);
        }
        preButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // The birth string must hold at least two dash-separated parts, or reading a[1] throws.
        birth = session.getBirth().equals("") ? "1988-03-06" : session.getBirth();
        String[] a = birth.split("-");
        birthYear = a[0];
        birthMonth = a[1];
        setTextAge();
        // Only onSelectEnd acts; an empty text is ignored, so the previous month stays selected.
        timePicker2.setMonthListener(new WheelView.OnSelectListener() {

            @Override
            public void onSelectEnd(int position, String text) {
                if (CommonUtil.isNullOrEmpty(text))
                    return;
                birthMonth = text;
                showGuideOverlay();
            }

            @Override
            public void onSelecting(int position, String text) {

            }
        });

        // Same handling as the month wheel, but for the year part.
        timePicker2.setYearListener(new WheelView.OnSelectListener() {

            @Override
            public void onSelectEnd(int position, String text) {
                if (CommonUtil.isNullOrEmpty(text))
                    return;
                birthYear = text;
                showGuideOverlay();
            }

            @Override
            public void onSelecting(int position, String text) {

            }
        });
    }

    /**
     * With no stored birth, the age comes from 1988-03-01 and both values are saved. Otherwise the
     * stored age string is trusted and must parse as an int. Either way the session is written
     * back and the label is refreshed.
     */
    public void setTextAge() {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        if (session.getBirth().equals("")) {
            this.age = DateUtils.getAge("1988-03-01", "yyyy-MM-dd");
            session.setAge(this.age + "");
            session.setBirth("1988-03-01");
        } else {
            birth = session.getBirth();
            this.age = Integer.parseInt(session.getAge());
            session.setAge(session.getAge());
            session.setBirth(session.getBirth());
        }
        MelsaviaMyApplication.sharedInstance().setSession(session);
        ageName.setText(getResources().getString(R.string.age_name, this.age + " "));
        // ageValue is a snapshot taken at load time that wheel picks never change. The back key
        // returns it, while the pre button returns the live age field.
        ageValue = this.age + "";
    }

    @Override
    public void handleException(SoftException e) {

    }

    @Override
    public String[] listNotificationInterests() {
        String[] res = {"RES_PROJECT_PUBLIC"};
        return res;
    }

    @Override
    public void registNotifications() {

    }

    /**
     * Finishes only for notification type 1048619 under RES_PROJECT_PUBLIC. GuideDoneSettingAct
     * sends that same type value.
     */
    @Override
    public void handNotification(INotification notification) {
        String name = notification.getName();
        if ("RES_PROJECT_PUBLIC".equals(name)) {
            int type = notification.getType();
            if (type == 1048619) {
                finish();
            }
        }

    }

    @Override
    public void removeNotifications() {

    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.preButton:
                // The age is returned as a string, not an int.
                intent.putExtra("age", age + "");
                setResult(Activity.RESULT_OK, intent);
                // The session is saved here only in edit mode. In the guide flow, showGuideOverlay
                // has already written the birth to the session, but not the age.
                if (getIntent().getStringExtra("from") != null) {
                    saveAgeToSession();
                }
                finish();
                break;
            case R.id.nextButton:
                // The age must be in the session before GuideDoneSettingAct runs, because that
                // screen parses the session age for its max heart rate.
                saveAgeToSession();
                changeView(GuideDoneSettingAct.class);
                break;

        }
    }

    /**
     * Writes the age field and the birth field, which is last set by the posted runnable in
     * showGuideOverlay.
     */
    private void saveAgeToSession() {
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        session.setAge(age + "");
        session.setBirth(birth);
        MelsaviaMyApplication.sharedInstance().setSession(session);
        ageName.setText(getResources().getString(R.string.age_name, age + " "));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullScreen = true;
        // requestWindowFeature must run before any content view is set, so both window calls come
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // Edit mode: the frame layout is hidden and the pre button is relabelled as done.
        if (getIntent().getStringExtra("from") != null) {
            frameLayout.setVisibility(View.GONE);
            preButton.setText(getResources().getString(R.string.done_text));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent intent = new Intent();
            // Returns the load-time age, so wheel changes made on this screen are discarded.
            intent.putExtra("age", ageValue);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created on the activity's thread; used only to post the label update from showGuideOverlay.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    // Rebuilds the birth date from the selected year and month and shows the resulting age.
    private void showGuideOverlay() {
        StringBuffer time = new StringBuffer();
        // An empty year falls back to the year part of the session's stored birth.
        if (CommonUtil.isNullOrEmpty(birthYear))
            birthYear = MelsaviaMyApplication.sharedInstance().getSession()
                    .getBirth().split("-")[0];
        time.append(birthYear).append("-");
        if (CommonUtil.isNullOrEmpty(birthMonth)) {
            // An empty month is written as "00".
            String month = "00";
            time.append(month).append("-");
        } else {
            // The month text is parsed and padded, so year "1990" with month "7" builds
            // "1990-07-01".
            time.append(CommonUtil.padTwoDigits(CommonUtil.parseIntOr(birthMonth, 8))).append("-");
        }
        String day = "01";
        time.append(day);
        // The session birth changes right away, before the posted runnable updates the birth
        // field.
        MelsaviaMyApplication.sharedInstance().getSession()
                .setBirth(time.toString());
        // The age field is updated synchronously; newAge is a final copy for the runnable.
        final int newAge = age = DateUtils.getAge(time.toString(), "yyyy-MM-dd");
        final StringBuffer finalTime = time;
        handler.post(new Runnable() {

            @Override
            public void run() {
                ageName.setText(getResources().getString(R.string.age_name,
                        newAge + " "));
                // Until this runs, the birth field still holds the previous date.
                birth = finalTime.toString();
            }
        });

    }
}
