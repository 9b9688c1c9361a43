/*
 * Provides one lazily created instance that passes listener set and clear calls to its
 * ProfileListenerHolder, but only when a holder is present.
 */
package com.lanvolia.heart.util.dw038update.leprofiles;

import com.lanvolia.heart.util.dw038update.leprofiles.listener.LeProfileCallback;
import com.lanvolia.heart.util.dw038update.leprofiles.listener.ProfileListenerHolder;
import com.lanvolia.heart.util.dw038update.leprofiles.state.ProfileState;
import com.mediatek.wearable.a.b;

/**
 * LeProfileManager is a singleton that forwards listener registration
 * to its listener holder, if one is set.
 */
public class LeProfileManager {
    private ProfileState profileState = null;
    private b wearableClient = null;

    private static LeProfileManager instance;
    private ProfileListenerHolder listenerHolder = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized LeProfileManager getInstance() {
        if (instance == null) {
            instance = new LeProfileManager();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private LeProfileManager() {
    }


    /**
     * With no holder, the listener is silently dropped.
     */
    public void setListener(LeProfileCallback listener) {
        if (listenerHolder != null) {
            listenerHolder.setListener(listener);
        }
    }

    public void clearListener() {
        if (listenerHolder != null) {
            listenerHolder.clearListener();
        }
    }
}
