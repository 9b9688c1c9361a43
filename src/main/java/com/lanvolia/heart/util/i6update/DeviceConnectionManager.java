/*
 * Connects the inherited update manager to the screen that created it.
 */
package com.lanvolia.heart.util.i6update;

/**
 * The update manager of DeviceActivity: its outcome goes to the screen's progress view.
 */
public class DeviceConnectionManager extends BluetoothConnectionManager {
    private final DeviceActivity activity;

    public DeviceConnectionManager(DeviceActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onUpdateResult(final int progress, final boolean error) {
        // Views may only be touched on the UI thread, so the result is posted there; runOnUiThread
        // runs it at once when already on that thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.updateProgressBar(progress, error);
            }
        });
    }
}
