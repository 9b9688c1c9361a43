/*
 * Shared base for account commands: it posts the notification's JSONObject as form fields and
 * turns the reply into a two-key map, published under the name each subclass passes in. The reply
 * is addressed to the mediator named in the Response, so it returns to whichever screen sent the
 * request.
 */
package com.lanvolia.heart.command;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.aiven.framework.controller.net.http.client.HTTP_TYPE;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.aiven.framework.model.httpMode.HttpRequest;
import org.aiven.framework.model.httpMode.Response;
import org.json.JSONObject;

/**
 * Account requests (the JSONObject from ApiJsonBuilder) to the backend's CI endpoint, as the *UpdateProxy
 * classes. The reply {"code","reason"} becomes {"success": code 0 on HTTP 200, "status": reason};
 * a failed request reports the HTTP code as status.
 */
abstract class AccountProxy extends HttpProxy {
    private final String resultName;

    AccountProxy(String resultName) {
        this.resultName = resultName;
    }

    @Override
    public void sendRequest(INotification notification) {
        HttpRequest request = new HttpRequest("http://eu.api.example/CI/index.php/Api/api", this, notification);
        request.setType(HTTP_TYPE.POST);
        request.setmParam(buildParams((JSONObject) notification.getObj()));
        sendHttpRequest(request);
    }

    @Override
    public void handleCompleted(Object arg0) {
        Response response = (Response) arg0;
        boolean success = false;
        // This is the status for any non-200 reply, e.g. HTTP 500; it is replaced only when the
        // body is read.
        String status = "HTTP " + response.getHttpCode();
        if (response.getHttpCode() == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject json = new JSONObject(new String(response.getData(), "UTF-8"));
                // A missing code reads as -1, so only an explicit 0 counts as success.
                success = json.optInt("code", -1) == 0;
                status = json.optString("reason");
            } catch (Exception e) {
                // A body that cannot be read or is not JSON leaves success false, and the
                // exception message becomes the status.
                status = e.getMessage();
            }
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("success", success);
        result.put("status", status);
        addComplexResult(new Notification(resultName, response.getMeditorName(), result));
    }
}
