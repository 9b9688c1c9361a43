package com.lanvolia.heart.util.dw038update.notification;

/**
 * The listener MainService hands to the MediaTek notification controller while its notification
 * service runs.
 */
public class NotificationListener implements com.mediatek.ctrl.notification.b {
}
