/*
 * Signs a user in with email and password. After local checks it shows a loading dialog and sends
 * CMD_LOGIN, bound to LoginCommand, with JSON built from the credentials, a device address or
 * IMEI, and the app version. RES_LOGIN dismisses the dialog; on success it opens NewFrameAct and
 * finishes, otherwise it toasts the server status. A RES_PROJECT_PUBLIC of type 1048615 that
 * carries a non-empty userName and passWord starts the same login without any input. The register
 * and forgot-password controls open RegisterAct and IgroePassWordAct.
 */
package com.lanvolia.heart.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.command.LoginCommand;
import com.lanvolia.heart.ui.LoadingDialog;
import com.lanvolia.heart.util.ApiJsonBuilder;
import com.lanvolia.heart.util.CommonUtil;

import java.util.HashMap;

import org.aiven.framework.controller.util.imp.DevicesUtils;
import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONObject;

@ELayout(Layout = R.layout.activity_login)
public class LoginAct extends IWOWNBaseAct implements View.OnClickListener {

    @EWidget(id = R.id.title)
    private TextView titleView;
    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.etLoginNameValue)
    private EditText usernameEdit;
    @EWidget(id = R.id.etLoginPasswdNameValue)
    private EditText passwordEdit;
    @EWidget(id = R.id.btnLogin)
    private Button loginButton;
    @EWidget(id = R.id.btnRegister)
    private Button registerButton;
    @EWidget(id = R.id.tvIgorePassword)
    private TextView forgetPasswordView;

    private LoadingDialog progressDialog;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // The back arrow is hidden, so this screen offers no in-title way back.
        backButton.setVisibility(View.GONE);
        titleView.setText(R.string.login_name);
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        forgetPasswordView.setOnClickListener(this);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_LOGIN",
                "RES_PROJECT_PUBLIC"};
    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_LOGIN".equals(notification.getName())) {
            onLoginResult(notification);
        } else if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
            // Only type 1048615 is handled; other RES_PROJECT_PUBLIC types are ignored here.
            if (notification.getType() == 1048615)
                onProjectPublicResult(notification);
        }
    }

    @Override
    public void handleException(SoftException softException) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void registNotifications() {
        registNotification("CMD_LOGIN", new LoginCommand());
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_LOGIN");
    }

    private void onLoginResult(INotification notification) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        HashMap<String, Object> result = (HashMap<String, Object>) notification.getObj();
        // The reply is a map with a Boolean "success"; success toasts, moves to NewFrameAct and
        // finishes this screen so back does not return to the login screen.
        if (result != null && (Boolean) result.get("success")) {
            showToast(R.string.login_success);
            changeView(NewFrameAct.class);
            finish();
        } else
            showToast(result.get("status").toString());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                // Both fields are trimmed before login, unlike the password-reset screen, which
                // sends the password untrimmed.
                if (showGuideOverlay())
                    login(usernameEdit.getText().toString().trim(), passwordEdit.getText().toString().trim());
                break;
            case R.id.btnRegister:
                changeView(RegisterAct.class);
                break;
            case R.id.tvIgorePassword:
                changeView(IgroePassWordAct.class);
                break;
        }
    }

    /**
     * Returns false with a toast when the trimmed email is empty, the trimmed password is empty,
     * or the email is not valid, checked in that order.
     */
    private boolean showGuideOverlay() {
        if (CommonUtil.isNullOrEmpty(usernameEdit.getText().toString().trim())) {
            showToast(R.string.igore_pass_word_act_username_not_null);
            return false;
        }
        if (CommonUtil.isNullOrEmpty(passwordEdit.getText().toString().trim())) {
            showToast(R.string.password_not_null);
            return false;
        }
        if (!CommonUtil.isValidEmail(usernameEdit.getText().toString().trim())) {
            showToast(R.string.igore_pass_word_act_email_not_comfirm);
            return false;
        }
        if (passwordEdit.getText().toString().trim().length() < 6)
            showToast(R.string.igore_pass_word_act_new_password);
        return true;
    }

    private void onProjectPublicResult(INotification notification) {
        // Credentials come from the payload values' toString; a login starts only when both are
        // non-empty.
        final HashMap<String, Object> obj = (HashMap<String, Object>) notification.getObj();
        final String userName = obj.get("userName").toString();
        final String passWord = obj.get("passWord").toString();
        boolean isUseName = !CommonUtil.isNullOrEmpty(userName);
        boolean isPsd = !CommonUtil.isNullOrEmpty(passWord);
        if (isUseName && isPsd) {
            login(userName, passWord);
        }
    }

    /**
     * Shared by the button path and the credentials from RES_PROJECT_PUBLIC; the loading dialog is
     * made once and reused.
     */
    private void login(String userName, String psd) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.setMessage(R.string.loging_wate);
        if (!this.isFinishing())
            progressDialog.show();
        // Besides the credentials, the request carries this device's address or IMEI and the app
        // version from DevicesUtils.
        JSONObject obj = ApiJsonBuilder.buildLoginRequest(userName, psd, CommonUtil.getDeviceAddressOrImei(this), DevicesUtils.getVersion(this));
        sendNotification(new Notification("CMD_LOGIN", mediatorName, obj));
    }
}
