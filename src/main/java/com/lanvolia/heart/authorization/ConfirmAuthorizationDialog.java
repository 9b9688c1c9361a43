/*
 * Second-chance dialog opened after the user declines authorization. setCancelable(false) blocks
 * the back key and outside touches, so one of its two buttons must be pressed. One button records
 * refusal by storing AUTHORIZATION and FIRST_AUTHORIZATION as false, which also makes
 * AuthorizationDialog load its external-storage page next time. The other button opens a new
 * AuthorizationDialog and closes this one.
 */
package com.lanvolia.heart.authorization;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.util.PrefsUtil;
import com.lanvolia.heart.util.MelsaviaMyApplication;

public class ConfirmAuthorizationDialog extends Dialog {
    private Context context;
    private AuthorizationDialog authorizeDialog;

    public ConfirmAuthorizationDialog(Context context,int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View dialogView = View.inflate(context, R.layout.confirm_authorization, null);
        setContentView(dialogView);
        setCancelable(false);

        RelativeLayout knowLayout = (RelativeLayout) dialogView.findViewById(R.id.rly_know);
        RelativeLayout reAuthorizeLayout = (RelativeLayout) dialogView.findViewById(R.id.rly_reAuthorize);
        knowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(), "AUTHORIZATION", false);
                PrefsUtil.putBoolean2(MelsaviaMyApplication.sharedInstance(), "FIRST_AUTHORIZATION", false);
                dismiss();
            }
        });
        reAuthorizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new AuthorizationDialog is built on each press. No preference is written on
                // this path, so FIRST_AUTHORIZATION keeps whatever value it had.
                authorizeDialog=new AuthorizationDialog(context,R.style.AuthorizationDialog);
                authorizeDialog.show();
                dismiss();
            }
        });
    }
}
