package com.lanvolia.heart.util.dw038update.notification;

/**
 * SMS forwarding of MainService; SMS reach the band through receiver.SmsContentObserver.
 */
public class SmsService {
}
