/*
 * Builds a dialog whose body is an inflated layout holding a WebView that loads the bundled
 * authorization.html page. onCreate sets the AuthorizationDialog style before the dialog exists,
 * and onCreateDialog sets it again before inflating the view and passing it to an
 * AlertDialog.Builder.
 */
package com.lanvolia.heart.fragment.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.UserInfoMarker;

/**
 * Dialog that shows the bundled authorization page in a WebView. The framework re-creates
 * fragments through the no-argument constructor, which this class provides alongside the listener one.
 */
@SuppressLint("ValidFragment")
public class GatherUserInfoRight extends DialogFragment {

    private WebView webView;
    private AlertDialog alertDialog = null;
    private AlertDialog.Builder dialogBuilder = null;
    private UserInfoMarker listener;

    public GatherUserInfoRight() {
    }

    @SuppressLint("ValidFragment")
    public GatherUserInfoRight(UserInfoMarker listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs an attached activity, since both the builder and the inflater come from
        // getActivity().
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        setStyle(STYLE_NORMAL, R.style.AuthorizationDialog);
        View dialogView = inflater.inflate(R.layout.fragment_gather_user_info_right, null);
        webView = (WebView) dialogView.findViewById(R.id.webView_authorization);
        webView.loadUrl("file:///android_asset/html/authorization.html");
        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AuthorizationDialog);
    }
}
