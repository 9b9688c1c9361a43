package com.lanvolia.heart.util.dw038update.notification;

/**
 * Receiver of the notifications MainService passes on; registered through
 * MainService.setNotificationReceiver.
 */
public class NotificationReceiver {
}
