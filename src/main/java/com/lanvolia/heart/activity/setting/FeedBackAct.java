/*
 * Collects a feedback message and contact email, validates them, and posts them with app, phone
 * and band details as JSON in the background. A text watcher keeps the shared length field and a
 * counter label current as the message changes, and onClick reads that field to reject messages
 * over 500 characters. After a valid submit the request goes to HttpRequester.postInBackground and
 * the screen closes without waiting for a result.
 */
package com.lanvolia.heart.activity.setting;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.IWOWNBaseAct;
import com.lanvolia.heart.model.Session;
import com.lanvolia.heart.util.CommonUtil;
import com.lanvolia.heart.util.HttpRequester;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.Locale;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见与反馈
 */
@ELayout(Layout = R.layout.activity_feed_back)
public class FeedBackAct extends IWOWNBaseAct implements View.OnClickListener {

    @EWidget(id = R.id.goBack)
    ImageView goBack;
    @EWidget(id = R.id.title)
    TextView title;
    @EWidget(id = R.id.tvRight)
    TextView tvRight;
    @EWidget(id = R.id.et_content)
    EditText etContent;
    @EWidget(id = R.id.et_email)
    EditText etEmail;
    @EWidget(id = R.id.tv_sum)
    TextView tvSum;

    /**
     * Untrimmed character count of the message, written by the text watcher and read by onClick;
     * it stays 0 until the first edit.
     */
    int length = 0;


    @Override
    public void handNotification(INotification iNotification) {

    }

    @Override
    public void initView(View v, Bundle savedInstanceState) {
        title.setVisibility(View.VISIBLE);
        tvRight.setVisibility(View.VISIBLE);
        title.setText(R.string.feedback);
        tvRight.setText(R.string.submit);


        showGuideOverlay();

    }

    /**
     * Despite the name this only wires listeners: back, the live character counter and the submit
     * text.
     */
    private void showGuideOverlay() {
        goBack.setOnClickListener(this);
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the untrimmed length against 500 and turns red past it; the
                // field does not stop input, so 501 characters show in red and are blocked at
                // submit.
                length = etContent.getText().toString().length();
                tvSum.setText(length + "/" + 500);
                if (length > 500) {
                    tvSum.setTextColor(getResources().getColor(R.color.red));
                } else {
                    tvSum.setTextColor(getResources().getColor(R.color.colorglay));
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tvRight.setOnClickListener(this);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                finish();
                break;
            case R.id.tvRight:
                String showTip = null;
                try {
                    // Checks run in order: empty message or email after trimming, length over 500,
                    // then the email pattern; submitFeedback runs only when all pass. The pattern
                    // is tested on the untrimmed email, so surrounding spaces make it fail.
                    if (CommonUtil.isNullOrEmpty(etContent.getText().toString().trim()) ||
                            CommonUtil.isNullOrEmpty(etEmail.getText().toString().trim())) {
                        showTip = getResources().getString(R.string.contnt_isEmpty);
                        showToast(showTip);
                    } else if (length > 500) {
                        showTip = getResources().getString(R.string.feedback_content_tip);
                        showToast(showTip);
                    } else {
                        if(isEmail(etEmail.getText().toString())){
                            submitFeedback();
                        }else {
                            Toast.makeText(this,"please input right",Toast.LENGTH_SHORT).show();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
    /**
     * 提交意见反馈
     */
    private void submitFeedback() {
        Session s = MelsaviaMyApplication.sharedInstance().getSession();
        String appName = getResources().getString(R.string.app_name);
        String appVersion = HttpRequester.getVersionName(FeedBackAct.this);
        // Version, OS release and country fall back to fixed strings when empty.
        if (CommonUtil.isNullOrEmpty(appVersion)) {
            appVersion = "\u672a\u77e5\u7248\u672c";
        }
        String bandName = s.getBluetoothDeviceName();
        CommonUtil.isNullOrEmpty(bandName);
        String bandVersion = s.getFirmware();
        CommonUtil.isNullOrEmpty(bandVersion);
        String phoneType = android.os.Build.MODEL;
        CommonUtil.isNullOrEmpty(phoneType);
        String phoneVersion = android.os.Build.VERSION.RELEASE;
        if (CommonUtil.isNullOrEmpty(phoneVersion)) {
            phoneVersion = "\u672a\u77e5\u7248\u672c";
        }
        String country = Locale.getDefault().getCountry();
        if (CommonUtil.isNullOrEmpty(country)) {
            country = "\u672a\u77e5\u56fd\u5bb6";
        }
        String email = etEmail.getText().toString().trim();
        if (CommonUtil.isNullOrEmpty(email)) {
            email = "";
        }
        String content = etContent.getText().toString().trim();
        if (CommonUtil.isNullOrEmpty(content)) {
            content = "";
        }
        // Band number and name come from CommonUtil, not from the session.
        JSONObject item = new JSONObject();
        try {
            item.put("Uid", s.getUid());
            item.put("Band_num", CommonUtil.getDeviceVersion());
            item.put("Band_name", CommonUtil.getDeviceModel());
            item.put("Country", country);
            // Phone is brand and model joined by one space.
            item.put("Phone", (android.os.Build.BRAND + " " + android.os.Build.MODEL));
            item.put("App_ver", appVersion);
            item.put("App_name", getResources().getString(R.string.app_name));
            item.put("OS", phoneVersion);
            item.put("Email", email);
            item.put("Description", content);

            // The post is queued in the background and finish runs right after it, and also when
            // building the JSON fails.
            HttpRequester.postInBackground("linksmart_feedback",item.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        finish();
    }
    public static final String EMAIL_REGEX="^(www\\.)?[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$";
    /**
     * String.matches tests the full string; a null argument throws a NullPointerException.
     */
    public static boolean isEmail(String emailstr){
        return  emailstr.matches(EMAIL_REGEX);
    }
}
