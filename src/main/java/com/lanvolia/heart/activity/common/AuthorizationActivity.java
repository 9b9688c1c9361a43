/*
 * Settings screen offering three actions: opening the authorization text, clearing user data, and
 * exporting the database and preferences to storage. Each row's click goes to onClick, which opens
 * a screen or a confirm dialog; the data work runs only from a dialog's confirm button. The clear
 * result comes back as a "RES_PROJECT_PUBLIC" notification of type 1048660, which handNotification
 * forwards to a main-thread handler that shows the success toast.
 */
package com.lanvolia.heart.activity.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.setting.AuthorizationContentAct;
import com.lanvolia.heart.util.DataBackup;
import com.lanvolia.heart.util.LoadingDialog;
import com.lanvolia.heart.util.SyncManager2;

import java.io.File;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * 授权
 */
@ELayout(Layout = R.layout.act_authorization)
public class AuthorizationActivity extends IWOWNBaseAct implements View.OnClickListener {
    /**
     * Both dialogs are created on first use and reused for later taps.
     */
    LoadingDialog clearDialog;
    LoadingDialog exportDialog;
    @EWidget(id = R.id.authorization_content)
    private RelativeLayout contentLayout;
    @EWidget(id = R.id.clean_data)
    private RelativeLayout cleanDataLayout;
    @EWidget(id = R.id.copy_data)
    private RelativeLayout copyDataLayout;
    @EWidget(id = R.id.goBack)
    private ImageView backButton;



    /**
     * 绑定点击事件
     */
    private void bindClickListeners() {
        contentLayout.setOnClickListener(this);
        cleanDataLayout.setOnClickListener(this);
        copyDataLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void handNotification(INotification note) {
        // Only this name and type are acted on; the toast is passed to messageHandler, which runs
        // on the main looper.
        if ("RES_PROJECT_PUBLIC".equals(note.getName())) {
            switch (note.getType()) {
                case 1048660:
                    messageHandler.sendEmptyMessage(1048660);
                    break;
            }
        }
    }

    /**
     * Bound to the main looper, so the toast is shown on the UI thread whichever thread sent the
     * message.
     */
    Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1048660:
                    Toast.makeText(AuthorizationActivity.this, getString(R.string.clean_success), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        bindClickListeners();
    }

    @Override
    public String[] listNotificationInterests() {
        // Subscribes to the one name that handNotification handles.
        return new String[]{
                "RES_PROJECT_PUBLIC",

        };
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.authorization_content:
                Intent intent = new Intent(AuthorizationActivity.this, AuthorizationContentAct.class);
                startActivity(intent);
                break;
            case R.id.clean_data:
                showGuideOverlay();
                break;
            case R.id.copy_data:
                showCopyDialog();
                break;
            case R.id.goBack:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the confirm dialog for clearing data. The confirm listener is set again on each show;
     * it calls cleanUserData and closes the dialog, and shows no toast itself, since the success
     * toast comes from messageHandler.
     */
    void showGuideOverlay() {
        if (clearDialog == null)
            clearDialog = new LoadingDialog(this,
                    R.style.Dialog);

        clearDialog.setTitleText(getString(R.string.clean_data));
        clearDialog.setOnConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncManager2.getInstance().cleanUserData();
                clearDialog.dismiss();
            }
        });
        clearDialog.show();
    }

    void showCopyDialog() {
        // A new DataBackup is made on each tap and captured by the confirm listener, which
        // performs the export.
        final DataBackup backup = new DataBackup(this);
        if (exportDialog == null)
            exportDialog = new LoadingDialog(this,
                    R.style.Dialog);

        // The path shown is fixed text and is not read from backup.getExportDir.
        exportDialog.setMessageText(getString(R.string.path) + ":/Android/data/com.lanvolia.heart/Export");
        exportDialog.setTitleText(getString(R.string.copy_data));
        exportDialog.setOnConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The database goes first, then shared preferences, both into the export
                // directory. The dialog closes; the success toast shows only when both copies
                // succeed.
                boolean exported = backup.exportSportDb(new File(backup.getExportDir(), "/Sport.db"));
                exported &= backup.exportSharedPrefs(new File(backup.getExportDir(), "/share_pref.xml"));
                exportDialog.dismiss();
                if (exported)
                    Toast.makeText(AuthorizationActivity.this, getString(R.string.export_success), Toast.LENGTH_LONG).show();
            }
        });
        exportDialog.show();
    }


}
