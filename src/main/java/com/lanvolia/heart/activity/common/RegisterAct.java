/*
 * Registers an account from a checked email and password. register shows the loading dialog and
 * sends CMD_REGISTER with a JSON request. The answer returns as RES_REGISTER to onRegisterResult,
 * while handleException only closes the dialog. On success, the trimmed username and password are
 * handed on for sign-in and the screen closes; otherwise the answer's status text is shown.
 */
package com.lanvolia.heart.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.command.RegisterCommand;
import com.lanvolia.heart.ui.LoadingDialog;
import com.lanvolia.heart.util.ApiJsonBuilder;
import com.lanvolia.heart.util.CommonUtil;

import java.util.HashMap;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.imp.SoftException;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.json.JSONObject;

/**
 * 注册：成功后把账号和密码以 1048615 交给 LoginAct 自动登录，然后关闭。
 */
@ELayout(Layout = R.layout.activity_register)
public class RegisterAct extends IWOWNBaseAct implements View.OnClickListener {

    @EWidget(id = R.id.title)
    private TextView titleView;
    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.etRegisterNameValue)
    private EditText usernameEdit;
    @EWidget(id = R.id.etRegisterPasswdNameValue)
    private EditText passwordEdit;
    @EWidget(id = R.id.btnRegister)
    private Button registerButton;

    /**
     * Created on first use and reused on later attempts; both the answer path and the exception
     * path dismiss it.
     */
    private LoadingDialog progressDialog;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        titleView.setText(R.string.label_register);
        backButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_REGISTER"};
    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_REGISTER".equals(notification.getName()))
            onRegisterResult(notification);
    }

    @Override
    public void handleException(SoftException softException) {
        // A failed request only closes the dialog, so the user can try again.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void registNotifications() {
        registNotification("CMD_REGISTER", new RegisterCommand());
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_REGISTER");
    }

    private void onRegisterResult(INotification notification) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // The answer map holds "success" and, on failure, the "status" text shown in the toast.
        HashMap<String, Object> result = (HashMap<String, Object>) notification.getObj();
        if (result != null && (Boolean) result.get("success")) {
            showToast(R.string.register_success);
            HashMap<String, Object> account = new HashMap<>();
            // Username and password are read from the fields again when the answer arrives,
            // trimmed as they were for the request.
            account.put("userName", usernameEdit.getText().toString().trim());
            account.put("passWord", passwordEdit.getText().toString().trim());
            sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048615, account));
            finish();
        } else if (result != null)
            showToast(result.get("status").toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                finish();
                break;
            case R.id.btnRegister:
                if (checkInput())
                    register();
                break;
        }
    }

    /**
     * Same checks as the login screen, but a password under 6 characters is refused.
     */
    private boolean checkInput() {
        // Checks run in order and stop at the first failure, so only one toast shows: empty name,
        // empty password, name not an email, then a password under 6 characters after trimming
        // ("abc12 " fails).
        String userName = usernameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        if (CommonUtil.isNullOrEmpty(userName)) {
            showToast(R.string.igore_pass_word_act_username_not_null);
            return false;
        }
        if (CommonUtil.isNullOrEmpty(password)) {
            showToast(R.string.password_not_null);
            return false;
        }
        if (!CommonUtil.isValidEmail(userName)) {
            showToast(R.string.igore_pass_word_act_email_not_comfirm);
            return false;
        }
        if (password.length() < 6) {
            showToast(R.string.igore_pass_word_act_new_password);
            return false;
        }
        return true;
    }

    private void register() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.setMessage(R.string.loging_wate);
        // The dialog is not shown on a finishing activity, though the request is still sent.
        if (!this.isFinishing())
            progressDialog.show();
        // Uses the same trimmed values that checkInput accepted.
        JSONObject obj = ApiJsonBuilder.buildRegisterRequest(usernameEdit.getText().toString().trim(),
                passwordEdit.getText().toString().trim());
        sendNotification(new Notification("CMD_REGISTER", mediatorName, obj));
    }
}
