/*
 * Returns null from onBind for every intent, so no client can bind and subclasses run only after a
 * start request.
 */
package com.lanvolia.heart.service;

import android.content.Intent;
import android.os.IBinder;

import org.aiven.framework.view.BaseService;

/**
 * Base of the started (not bound) background services that are mediators on the bus:
 * BluetoothService and GpsService.
 */
public abstract class BluetoothAbsService extends BaseService {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
