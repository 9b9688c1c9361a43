/*
 * Lets the user pick a height on a wheel of 120 entries covering 130 to 249 cm. Entries show as
 * centimetres, or as inches when an imperial flag is set in preferences keyed by the device id.
 * initView positions the wheel at the session height, or at 165 when none is stored, shows the
 * label and writes the height back to the session. Each selection updates the label and the height
 * field, which always holds centimetres as 130 plus the position. In the guide flow, Next saves
 * the height and opens GuideAgeSettingAct. In edit mode, Next and the pre button return the height
 * under "hight", and the back key returns the height as loaded.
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
import com.lanvolia.heart.util.PreferenceUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.ArrayList;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_guide_height_setting)
public class GuideHeightSettingAct extends IWOWNBaseAct implements View.OnClickListener {

    @EWidget(id = R.id.tvHeight)
    private TextView height_name;
    @EWidget(id = R.id.preButton)
    private Button PreButton;
    @EWidget(id = R.id.nextButton)
    private Button NextButton;
    @EWidget(id = R.id.iv_body)
    private ImageView ivBody;
    @EWidget(id = R.id.weelView)
    private WheelView weelView;
    @EWidget(id = R.id.frameLayout)
    private FrameLayout frameLayout;
    /**
     * Always centimetres as a string, whatever unit the wheel displays.
     */
    private String height = "165";
    private String from;
    private boolean useImperial;
    /**
     * The height as loaded by initView; the back key returns it unchanged.
     */
    private String savedHeight;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        from = this.getIntent().getStringExtra("from");
        Intent intent = this.getIntent();
        useImperial = PreferenceUtil.getBoolean(this, MelsaviaMyApplication
                .sharedInstance().getSession().getBluetoothDeviceId(),
                "target_yingzhi");
        Session session = MelsaviaMyApplication.sharedInstance().getSession();
        if (CommonUtil.parseIntOrZero(session.getSex()) == 1) {
            ivBody.setImageResource(R.drawable.girl_image);
        } else {
            ivBody.setImageResource(R.drawable.boy_image);
        }
        PreButton.setOnClickListener(this);
        NextButton.setOnClickListener(this);
        // Looks up the same view id again, so it replaces the bound field with that view.
        weelView = (WheelView) findViewById(R.id.weelView);

        ArrayList<String> stringDataList = new ArrayList<String>();
        // Index equals centimetres minus 130, so 165 cm sits at index 35 and 249 cm at index 119.
        for (int i = 130; i < 250; i++) {
            if (useImperial) {
                int cmHeight = i;
                String cmString = String.valueOf(cmHeight);
                stringDataList.add(formatInches(cmString));
            } else {
                stringDataList.add(String.valueOf(i));
            }
        }
        weelView.setData(stringDataList);
        if (!session.getHeight().equals("")) {

            // The stored height must be an integer number of centimetres from 130 to 249 for the
            // wheel index to line up.
            int data = Integer.parseInt(session.getHeight());
            weelView.setDefault(data - 130);

            if (useImperial) {
                String cmstring = String.valueOf(data);
                String inch = formatInches(cmstring);
                height_name.setText(getResources().getString(
                        R.string.height_name_engish, inch));
            } else {
                height_name.setText(getResources().getString(
                        R.string.height_name, data + ""));
            }
            session.setHeight(String.valueOf(data));
        } else {
            // Index 35 is 165 cm, matching the default written to the session below.
            weelView.setDefault(35);
            if (useImperial) {
                String cmheight = String.valueOf(165);
                String inch = formatInches(cmheight);
                height_name.setText(getResources().getString(
                        R.string.height_name_engish, inch));
            } else {
                height_name.setText(getResources().getString(
                        R.string.height_name, "165"));
            }
            session.setHeight(String.valueOf(165));
            // The English height is reset to "0" only when no height was stored.
            session.setEnglishHeight(String.valueOf(0));
        }
        savedHeight = session.getHeight();
        height = session.getHeight();
        MelsaviaMyApplication.sharedInstance().setSession(session);
        weelView.setOnSelectListener(new WheelView.OnSelectListener() {

            @Override
            public void onSelectEnd(final int position, final String text) {
                // Posts to the main looper so the label is changed on the UI thread.
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if(useImperial){
                            height_name.setText(GuideHeightSettingAct.this.getResources().getString(
                                    R.string.height_name_engish, text));
                        }else{
                            height_name.setText(GuideHeightSettingAct.this.getResources().getString(
                                    R.string.height_name, text));
                        }
                        // Derived from the position, not the shown text. Position 40 stores "170"
                        // even when the wheel shows inches.
                        height = String.valueOf(130 + position);
                    }
                });
            }

            @Override
            public void onSelecting(int position, String text) {

            }
        });
    }

    /**
     * Centimetres over 100 give metres, times 3.281 give feet, and times 12 give inches. For 165
     * cm that is about 64.96 before CommonUtil.roundToScale is applied with scale 2.
     */
    private String formatInches(String cm) {
        float cmHeight = Float.parseFloat(cm);
        float result = (float) (cmHeight / 100.0F * 3.281 * 12.0);
        String cmString = "" + CommonUtil.roundToScale(result, 2, 0.0);
        return cmString;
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
        // The pre button returns RESULT_OK. Next in edit mode returns RESULT_CANCELED with the
        // same "hight" extra.
        int status = Activity.RESULT_OK;
        switch (view.getId()) {
            case R.id.preButton:
                intent.putExtra("hight", height);
                break;
            case R.id.nextButton:
                // The guide flow saves the height and moves on without finishing, so this screen
                // stays on the back stack.
                if (from == null) {
                    Session session = MelsaviaMyApplication.sharedInstance()
                            .getSession();
                    session.setHeight(height);
                    MelsaviaMyApplication.sharedInstance().setSession(session);
                    changeView(GuideAgeSettingAct.class);
                    return;
                } else {
                    status = Activity.RESULT_CANCELED;
                    intent.putExtra("hight", height);

                }
                break;
            default:
                // Clicks from other views return without setting a result or finishing.
                return;
        }
        setResult(status, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullScreen = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);// 定义全屏参数
        super.onCreate(savedInstanceState);
        // Edit mode: the frame layout is hidden and the pre button is relabelled as done.
        if (getIntent().getStringExtra("from") != null) {
            frameLayout.setVisibility(View.GONE);
            PreButton.setText(getResources().getString(R.string.done_text));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent intent = new Intent();
            intent.putExtra("hight", savedHeight);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
