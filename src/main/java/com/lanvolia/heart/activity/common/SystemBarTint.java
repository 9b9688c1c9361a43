/*
 * Adds a view as tall as the status bar to the top of the activity's decor view when constructed,
 * then lets callers show and colour it. The navigation bar is coloured through the window
 * directly. The two bars keep separate state: the status view's visibility, and the
 * navigationEnabled flag that gates navigation colour calls.
 */
package com.lanvolia.heart.activity.common;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * Colours the system bars of a screen: a view of the status bar's height behind the translucent
 * status bar, and the navigation bar's own colour. A resource of 0 leaves a bar as it is.
 */
public class SystemBarTint {

    private final Activity activity;
    private final View statusView;
    private boolean navigationEnabled;

    public SystemBarTint(Activity activity) {
        this.activity = activity;
        statusView = new View(activity);
        // The height comes from the platform dimen status_bar_height; if that resource is not
        // found, the view gets height 0.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP);
        // Hidden until setStatusBarTintEnabled(true), so building the helper alone changes nothing
        // on screen.
        statusView.setVisibility(View.GONE);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(statusView, params);
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        statusView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setStatusBarTintResource(int colorRes) {
        if (colorRes != 0) {
            statusView.setBackgroundColor(activity.getResources().getColor(colorRes));
        }
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        navigationEnabled = enabled;
    }

    /**
     * Acts only if setNavigationBarTintEnabled(true) was called first; a colour passed while
     * disabled is dropped, not remembered.
     */
    public void setNavigationBarTintResource(int colorRes) {
        if (navigationEnabled && colorRes != 0) {
            Window window = activity.getWindow();
            window.setNavigationBarColor(activity.getResources().getColor(colorRes));
        }
    }
}
