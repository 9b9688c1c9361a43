/*
 * Opening guide step, where the user chooses a sex. Tapping the men or women layout clears
 * FIRST_USE and sets the session sex to "0" or "1". Without a "from" extra it then starts
 * GuideWeightSettingAct; with one it returns a "gender" result and finishes. The session is
 * written back after every click, and the back key returns the stored sex as an int.
 */
package com.lanvolia.heart.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.util.CheckPermissionsActivity;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_guide_sex_setting)
public class GuideSexSettingAct extends CheckPermissionsActivity implements View.OnClickListener {

    @EWidget(id = R.id.llayoutWomen)
    private LinearLayout womenLayout;
    @EWidget(id = R.id.llayoutMen)
    private LinearLayout menLayout;
    /**
     * The "from" extra; null means the guide flow, and any value means edit mode.
     */
    private String source;
    /**
     * The session is fetched once in onCreate and is shared by onClick and onKeyDown.
     */
    private Session s;
    @EWidget(id = R.id.finishButton)
    private Button finishButton;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        menLayout.setOnClickListener(this);
        womenLayout.setOnClickListener(this);
        finishButton.setOnClickListener(this);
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

        switch (view.getId()) {
            case R.id.llayoutMen:
                // Choosing either sex clears FIRST_USE.
                PrefsUtil.putBoolean2(this, "FIRST_USE", false);
                s.setSex(String.valueOf(0));
                // The guide flow starts the next screen without finishing this one.
                if (source == null) {
                    intent = new Intent(this, GuideWeightSettingAct.class);
                    this.startActivity(intent);
                } else {
                    intent.putExtra("gender", 0);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.llayoutWomen:
                PrefsUtil.putBoolean2(this, "FIRST_USE", false);
                s.setSex(String.valueOf(1));
                if (source == null) {
                    Intent nxtIntent = new Intent(this, GuideWeightSettingAct.class);
                    this.startActivity(nxtIntent);
                } else {
                    intent.putExtra("gender", 1);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;

            default:
                break;
        }
        // Runs for every click, including finishButton, whose click does nothing else.
        MelsaviaMyApplication.sharedInstance().setSession(s);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullScreen = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);// 定义全屏参数
        super.onCreate(savedInstanceState);
        // source and s are set after super.onCreate and are read only by click and key handlers.
        source = getIntent().getStringExtra("from");
        s = MelsaviaMyApplication.sharedInstance().getSession();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent intent = new Intent();
            // An empty sex returns 0; any other value must parse as an int.
            intent.putExtra("gender", CommonUtil.isNullOrEmpty(s.getSex()) ? 0 : Integer.parseInt(s.getSex()));
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
