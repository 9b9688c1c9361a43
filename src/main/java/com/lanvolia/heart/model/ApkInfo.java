/*
 * Describes one installed app for the notification filter list, holding its icon, its package
 * name, its display name and whether it is checked. Every field is set through its setter and has
 * no default apart from Java's own.
 */
package com.lanvolia.heart.model;

import android.graphics.drawable.Drawable;

/**
 * 已安装的应用（通知过滤列表）。appName 存包名，appSimpleName 为显示名。
 */
public class ApkInfo {

    private Drawable drawable;
    /**
     * Holds the package name, not the display name; look up apps by this field.
     */
    private String appName;
    private String appSimpleName;
    private boolean check;

    public Drawable getDrawable() { return drawable; }
    public void setDrawable(Drawable drawable) { this.drawable = drawable; }

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }

    public String getAppSimpleName() { return appSimpleName; }
    public void setAppSimpleName(String appSimpleName) { this.appSimpleName = appSimpleName; }

    /**
     * Whether the app is checked in the filter list.
     */
    public boolean isCheck() { return check; }
    public void setCheck(boolean check) { this.check = check; }
}
