/*
 * Declares an abstract base that only forwards a Context to ResponseParser's constructor.
 */
package com.lanvolia.heart.service;

import android.content.Context;

import com.melsavia.android_melsavia_ble.core.ResponseParser;

public abstract class BaseContextService extends ResponseParser {

    public BaseContextService(Context context) {
        super(context);
    }

}
