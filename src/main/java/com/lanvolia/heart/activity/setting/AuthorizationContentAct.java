/*
 * Shows the privacy authorization text in a WebView and records whether the user agrees. The page
 * comes from app assets chosen by language, and the button matching the stored AUTHORIZATION
 * choice is hidden so only the other choice is offered. Tapping agree or disagree stores the new
 * value and closes the screen; agreeing also starts a uid fetch through SyncManager2.
 */
package com.lanvolia.heart.activity.setting;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.util.AppInfo;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.SessionHelper;
import com.lanvolia.heart.util.SyncManager2;
import com.lanvolia.heart.util.MelsaviaMyApplication;

/**
 * 隐私信息
 */
public class AuthorizationContentAct  extends Activity implements View.OnClickListener {
    private ImageView mIvBack;
    private RelativeLayout mRlyAuthorizeAgree;
    private RelativeLayout mRlyAuthorizeDisAgree;
    private WebView mWebView;
    private View mLineView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_authorization);
        setupViews();
    }

    private void setupViews() {
        mIvBack=(ImageView)findViewById(R.id.iv_back);
        mRlyAuthorizeAgree=(RelativeLayout)findViewById(R.id.rly_authorizeAgree);
        mRlyAuthorizeDisAgree=(RelativeLayout)findViewById(R.id.rly_authorizeDisgree);
        mWebView=(WebView)findViewById(R.id.webView_authorization);
        mLineView=(View)findViewById(R.id.lineView);

        boolean isAthorize=PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(), "AUTHORIZATION", false);
        // A stored true hides the agree button and a stored false hides the disagree button; the
        // divider line is hidden either way.
        RelativeLayout uselayout=isAthorize?mRlyAuthorizeAgree:mRlyAuthorizeDisAgree;
        uselayout.setVisibility(View.GONE);
        mLineView.setVisibility(View.GONE);

        // German, Danish and Romanian get their own pages; the Romanian check ignores case while
        // the other two compare exactly.
        if("de".equals(AppInfo.getLanguage())) {
            mWebView.loadUrl("file:///android_asset/html/authorization_de.html");
        }else if("da".equals(AppInfo.getLanguage())){
            mWebView.loadUrl("file:///android_asset/html/authorization_da.html");
        }else if("ro".equalsIgnoreCase(AppInfo.getLanguage())){
            mWebView.loadUrl("file:///android_asset/html/authorization_ro.html");
        }else{
            // The three branches for other languages load the same default page and differ only in
            // the log message.
            if(PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(), "FIRST_AUTHORIZATION", true)){
                mWebView.loadUrl("file:///android_asset/html/authorization.html");
                Log.d("AuthContentAct","7");
            }else{
                boolean entrancestr=PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(), "ENTRANCE_AUTHORIZATION", true);
                if(entrancestr&&SessionHelper.getLoginSession(MelsaviaMyApplication.sharedInstance())==null){
                    mWebView.loadUrl("file:///android_asset/html/authorization.html");
                    Log.d("AuthContentAct","8");
                }else {
                    mWebView.loadUrl("file:///android_asset/html/authorization.html");
                    Log.d("AuthContentAct","9");
                }
            }
        }
        // This compares two string literals and always holds, so the default page is requested
        // after whichever page was chosen above.
        if("com.lanvolia.heart.activefit".contains("activefit")){
            mWebView.loadUrl("file:///android_asset/html/authorization.html");
        }


        mIvBack.setOnClickListener(this);
        mRlyAuthorizeAgree.setOnClickListener(this);
        mRlyAuthorizeDisAgree.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back icon just breaks out to finish; an unknown view id returns without finishing.
        switch (v.getId()){
            case R.id.iv_back:
                break;
            case R.id.rly_authorizeAgree:
                PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(),"AUTHORIZATION",true);
                SyncManager2.getInstance().fetchUid();
                // checkUid runs only when the session uid, read right after fetchUid, is above
                // 1000.
                if (MelsaviaMyApplication.sharedInstance().getSession().getUid() > 1000) {
                    SyncManager2.getInstance().checkUid();
                }
                break;
            case R.id.rly_authorizeDisgree:
                PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(),"AUTHORIZATION",false);
                break;
            default:
                return;
        }
        finish();
    }
}
