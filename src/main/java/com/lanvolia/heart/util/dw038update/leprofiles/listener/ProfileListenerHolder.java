/*
 * Stores a single LeProfileCallback, where setListener replaces any previous one and clearListener
 * sets it to null.
 */
package com.lanvolia.heart.util.dw038update.leprofiles.listener;

/**
 * ProfileListenerHolder holds the current profile listener.
 */
public class ProfileListenerHolder {

    private static ProfileListenerHolder sharedHolder;

    private LeProfileCallback listener;

    public void setListener(LeProfileCallback callbackListener) {
        this.listener = callbackListener;
    }

    public void clearListener() {
        this.listener = null;
    }
}
