// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.controller.net.file.http;

/**
 * Callbacks of a download, called on the main thread. Progress is reported by default, at most once
 * per rate milliseconds.
 */
public abstract class AjaxCallBack<T> {
    private boolean progress = true;
    private int rate = 1000;

    public void onStart() {
    }

    /** Count: total bytes, current: bytes so far. */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }

    public AjaxCallBack<T> progress(boolean progress, int rate) {
        this.progress = progress;
        this.rate = rate;
        return this;
    }

    public boolean isProgress() {
        return progress;
    }

    public int getRate() {
        return rate;
    }
}
