package com.mediatek.ctrl.notification;

/** Stand-in for the MediaTek SDK's notification listener type (called by its short name): the app's NotificationListener is one. */
public interface b {
}
