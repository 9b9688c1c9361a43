/*
 * Shows a consent dialog whose body is an HTML page in a WebView. The page is chosen by the app
 * language (German, Danish, Romanian or a default) and by the FIRST_AUTHORIZATION preference.
 * While that flag is true or unset, the page comes from the bundled assets; once it is false, a
 * per-language file under the app's external storage folder is loaded instead. Agreeing stores
 * AUTHORIZATION true, clears FIRST_AUTHORIZATION and runs a session sync. Declining dismisses this
 * dialog and opens ConfirmAuthorizationDialog, which can open a fresh AuthorizationDialog, so the
 * two dialogs can alternate until the user decides.
 */
package com.lanvolia.heart.authorization;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.util.AppInfo;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.SyncManager2;
import com.lanvolia.heart.util.MelsaviaMyApplication;

public class AuthorizationDialog extends Dialog {
    /**
     * Kept for inflating the layout and for building the confirmation dialog on the same context.
     */
    private Context context;
    private WebView webView;
    private ConfirmAuthorizationDialog confirmDialog;

    public AuthorizationDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    /**
     * checkUid runs only when the session uid exceeds 1000, so a uid of exactly 1000 skips it;
     * fetchUid is always called first, whatever the uid.
     */
    private void syncSessionData() {
        SyncManager2.getInstance().fetchUid();
        if (MelsaviaMyApplication.sharedInstance().getSession().getUid()>1000){
            SyncManager2.getInstance().checkUid();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View dialogView = View.inflate(context, R.layout.authorize_dialog, null);
        setContentView(dialogView);
        webView = (WebView) dialogView.findViewById(R.id.webView_authorization);
        // Each language branch reads FIRST_AUTHORIZATION with a default of true, so a fresh
        // install with no stored value gets the bundled asset page.
        if ("de".equals(AppInfo.getLanguage())){
            if (PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(),"FIRST_AUTHORIZATION",true)){
                webView.loadUrl("file:///android_asset/html/authorization_de.html");
            }else {
                String path = "/sdcard/Android/data/com.lanvolia.heart.activefit/de.html";
                webView.loadUrl("file://" + path);
            }
        }else if ("da".equals(AppInfo.getLanguage())){
            // Same test as the other branches, only inverted: a stored false selects the
            // external-storage file, while true or unset selects the asset page.
            if (true!=PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(),"FIRST_AUTHORIZATION",true)){
                Log.d("auth0723","ad 2");
                String path = "/sdcard/Android/data/com.lanvolia.heart.activefit/da.html";
                webView.loadUrl("file://" + path);
            }else {
                Log.d("auth0723","ad 1");
                webView.loadUrl("file:///android_asset/html/authorization_da.html");
            }
        }else if ("ro".equalsIgnoreCase(AppInfo.getLanguage())){
            if (PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(),"FIRST_AUTHORIZATION",true)){
                webView.loadUrl("file:///android_asset/html/authorization_ro.html");
            }else {
                String path = "/sdcard/Android/data/com.lanvolia.heart.activefit/ro.html";
                webView.loadUrl("file://" + path);
            }
        }else {
            if (PrefsUtil.getBoolean2(MelsaviaMyApplication.sharedInstance(),"FIRST_AUTHORIZATION",true)){
                webView.loadUrl("file:///android_asset/html/authorization.html");
            }else {
                String path = "/sdcard/Android/data/com.lanvolia.heart.activefit/index.html";
                webView.loadUrl("file://" + path);
            }
        }
        if ("com.lanvolia.heart.activefit".contains("activefit")){
            webView.loadUrl("file:///android_asset/html/authorization.html");
        }
        // Outside touches do not close the dialog. The window is anchored at top-centre, and lp.y
        // moves it 50 pixels down from that edge.
        setCanceledOnTouchOutside(false);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.TOP|Gravity.CENTER);
        lp.y = 50;
        dialogWindow.setAttributes(lp);


        RelativeLayout agreeLayout = (RelativeLayout) dialogView.findViewById(R.id.rly_authorizeAgree);
        RelativeLayout disgreeLayout = (RelativeLayout) dialogView.findViewById(R.id.rly_authorizeDisgree);
        agreeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are written before the sync and the dismiss. Later openings of this
                // dialog then take the external-storage branch.
                PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(),"AUTHORIZATION",true);
                PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(), "FIRST_AUTHORIZATION",false);
                syncSessionData();
                dismiss();
            }
        });
        disgreeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog is shown before this one is dismissed, using the same
                // context and the AuthorizationDialog style.
                confirmDialog = new ConfirmAuthorizationDialog(context, R.style.AuthorizationDialog);
                confirmDialog.show();
                dismiss();
            }
        });
    }
}
