// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.controller.net.file.filedown;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.aiven.framework.controller.net.file.http.AjaxCallBack;

/**
 * Downloads a URL into a file on a worker thread; the callbacks run on the main thread.
 */
public class FileDownLoad {
    private final Handler main = new Handler(Looper.getMainLooper());

    /** IsResume: a partly written file is continued with a Range request. */
    public void download(final String url, final String savePath, final boolean isResume,
                         final AjaxCallBack<File> callBack) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(savePath);
                try {
                    long start = isResume && file.exists() ? file.length() : 0;
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    if (start > 0) {
                        conn.setRequestProperty("Range", "bytes=" + start + "-");
                    }
                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                        conn.disconnect();
                        fail(callBack, new IOException("HTTP " + code), code);
                        return;
                    }
                    boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                    long current = append ? start : 0;
                    final long count = conn.getContentLengthLong() < 0 ? -1 : current + conn.getContentLengthLong();
                    long last = 0;
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            current += n;
                            long now = System.currentTimeMillis();
                            if (callBack.isProgress() && now - last >= callBack.getRate()) {
                                last = now;
                                loading(callBack, count, current);
                            }
                        }
                    } finally {
                        conn.disconnect();
                    }
                    if (callBack.isProgress()) {
                        loading(callBack, count < 0 ? current : count, current);
                    }
                    final File done = file;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(done);
                        }
                    });
                } catch (IOException e) {
                    fail(callBack, e, 0);
                }
            }
        }).start();
    }

    private void loading(final AjaxCallBack<File> callBack, final long count, final long current) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(count, current);
            }
        });
    }

    private void fail(final AjaxCallBack<File> callBack, final Throwable t, final int errorNo) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(t, errorNo, t.getMessage());
            }
        });
    }
}
