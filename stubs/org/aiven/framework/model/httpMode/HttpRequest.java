// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.model.httpMode;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.aiven.framework.controller.control.imp.Facede;
import org.aiven.framework.controller.net.http.client.HTTP_TYPE;
import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.interf.INotification;

/**
 * One HTTP request of a proxy command. send() runs it on a worker thread and hands the Response to
 * the proxy's handleCompleted.
 */
public class HttpRequest {
    private final String url;
    private final ComplexCmd proxy;
    private final INotification notification;
    private HTTP_TYPE type = HTTP_TYPE.POST;
    private Object mParam;

    public HttpRequest(String url, ComplexCmd proxy, INotification notification) {
        this.url = url;
        this.proxy = proxy;
        this.notification = notification;
    }

    public void setType(HTTP_TYPE type) {
        this.type = type;
    }

    /** A Map is sent as form fields; anything else as its text (JSON) body. */
    public void setmParam(Object mParam) {
        this.mParam = mParam;
    }

    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response response;
                try {
                    response = execute();
                } catch (IOException e) {
                    Log.w("HttpRequest", url, e);
                    response = new Response(-1, new byte[0], notification.getMediatorName());
                }
                try {
                    proxy.handleCompleted(response);
                } catch (RuntimeException e) {
                    Facede.getInstance().handleException(notification, e);
                }
            }
        }).start();
    }

    private Response execute() throws IOException {
        boolean form = mParam instanceof Map;
        String body = form ? formText((Map<?, ?>) mParam) : mParam == null ? "" : mParam.toString();
        boolean get = type == HTTP_TYPE.GET;
        String target = get && body.length() > 0 ? url + (url.contains("?") ? "&" : "?") + body : url;
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(type.name());
            if (!get) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", form ? "application/x-www-form-urlencoded; charset=UTF-8"
                        : "application/json; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = is.read(buf)) > 0; ) {
                        data.write(buf, 0, n);
                    }
                }
            }
            return new Response(code, data.toByteArray(), notification.getMediatorName());
        } finally {
            conn.disconnect();
        }
    }

    private static String formText(Map<?, ?> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        return sb.toString();
    }
}
