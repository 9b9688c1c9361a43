/*
 * Resets the password of an account identified by email. The form is checked locally, a loading
 * dialog appears, and a JSON request built from the trimmed email and the new password is sent as
 * CMD_UPDATE_PASSWORD, which registNotifications binds to UpdatePasswordCommand. The reply comes
 * back as RES_UOPDATE_PASSWORD; its handler dismisses the dialog and either finishes the screen or
 * toasts the server status. handleException only dismisses the dialog, so a failed request leaves
 * the form as it was.
 */
package com.lanvolia.heart.activity.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.command.UpdatePasswordCommand;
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

@ELayout(Layout = R.layout.activity_update_passwd)
public class IgroePassWordAct extends IWOWNBaseAct implements View.OnClickListener {

    @EWidget(id = R.id.title)
    private TextView titleView;
    @EWidget(id = R.id.goBack)
    private ImageView backButton;
    @EWidget(id = R.id.etRegisterNameValue)
    private EditText usernameEdit;
    @EWidget(id = R.id.etRegisterPasswdNameValue)
    private EditText passwordEdit;
    @EWidget(id = R.id.btnRegister)
    private Button submitButton;

    private LoadingDialog progressDialog;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        backButton.setOnClickListener(this);
        titleView.setText(R.string.igore_pass_word_act_update_password_title);
        submitButton.setOnClickListener(this);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "RES_UOPDATE_PASSWORD"
        };
    }

    @Override
    public void handNotification(INotification notification) {
        if ("RES_UOPDATE_PASSWORD".equals(notification.getName()))
            onUpdatePasswordResult(notification);
    }

    @Override
    public void handleException(SoftException softException) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void registNotifications() {
        // Registered under the same name that submitUpdatePassword sends, and unregistered in
        // removeNotifications.
        registNotification("CMD_UPDATE_PASSWORD", new UpdatePasswordCommand());
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_UPDATE_PASSWORD");
    }

    private void onUpdatePasswordResult(INotification notification) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // The reply is a map with a Boolean "success"; on success a toast shows and the screen
        // closes, otherwise its "status" value is shown as text.
        HashMap<String, Object> result = (HashMap<String, Object>) notification.getObj();
        if (result != null && (Boolean) result.get("success")) {
            showToast(R.string.igore_pass_word_act_update_password_success);
            this.finish();
        } else
            showToast(result.get("status").toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goBack:
                this.finish();
                break;
            case R.id.btnRegister:
                // Submits only when the checks below all pass; each failed check has already shown
                // its own toast.
                if (showGuideOverlay())
                    submitUpdatePassword();

                break;
        }
    }


    /**
     * Checks stop at the first failure: empty email, invalid email, empty password, then a trimmed
     * password shorter than 6; e.g. "abc12" (5 chars) fails and "abc123" passes.
     */
    private boolean showGuideOverlay() {
        if (CommonUtil.isNullOrEmpty(usernameEdit.getText().toString()
                .trim())) {
            showToast(R.string.igore_pass_word_act_username_not_null);
            return false;
        }
        if (!CommonUtil.isValidEmail(usernameEdit.getText().toString().trim())) {
            showToast(R.string.igore_pass_word_act_email_not_comfirm);
            return false;
        }
        if (CommonUtil.isNullOrEmpty(passwordEdit.getText().toString().trim())) {
            showToast(R.string.igore_pass_word_act_new_password_not_null);
            return false;
        }
        if (passwordEdit.getText().toString().trim().length() < 6) {
            showToast(R.string.igore_pass_word_act_new_password);
            return false;
        }
        return true;
    }

    private void submitUpdatePassword() {
        // Made once and reused on later submits, with its message set again each time.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.setMessage(R.string.igore_pass_word_act_update_password);
        if (!this.isFinishing())
            progressDialog.show();
        // The email is trimmed but the password is sent as typed, while the length check measured
        // the trimmed text; e.g. " abc123 " passes and is sent with its spaces.
        JSONObject obj = ApiJsonBuilder.buildPasswordResetRequest(usernameEdit.getText().toString().trim(), passwordEdit.getText().toString());
        sendNotification(new Notification("CMD_UPDATE_PASSWORD", mediatorName, obj));
    }

}
