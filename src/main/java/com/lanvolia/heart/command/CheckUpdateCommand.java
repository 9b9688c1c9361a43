/*
 * Posts a check_update call with the installed version name and maps the JSON reply to two
 * booleans. Both stay false unless the HTTP status is 200 and the body parses. The reply goes to
 * the mediator named in the Response.
 */
package com.lanvolia.heart.command;

import com.lanvolia.heart.util.AppInfo;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.aiven.framework.controller.net.http.client.HTTP_TYPE;
import org.aiven.framework.model.controlMode.imp.Notification;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.aiven.framework.model.httpMode.HttpRequest;
import org.aiven.framework.model.httpMode.Response;
import org.json.JSONObject;

/**
 * 检查 App 新版本：把当前版本号发给服务器，回复 RES_CHECK_UPDATE {"SUCCESS","STATUS"}，
 * STATUS 为 true 表示有新版本。
 */
public class CheckUpdateCommand extends HttpProxy {

    @Override
    public void sendRequest(INotification notification) {
        HttpRequest request = new HttpRequest("http://eu.api.example/CI/index.php/Api/api", this, notification);
        request.setType(HTTP_TYPE.POST);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "check_update");
        params.put("version", AppInfo.getVersionName(MelsaviaMyApplication.sharedInstance()));
        request.setmParam(params);
        sendHttpRequest(request);
    }

    @Override
    public void handleCompleted(Object arg0) {
        Response response = (Response) arg0;
        boolean success = false;
        boolean status = false;
        if (response.getHttpCode() == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject json = new JSONObject(new String(response.getData(), "UTF-8"));
                // A missing code reads as -1, so only code 0 counts as success.
                success = json.optInt("code", -1) == 0;
                // optBoolean gives false when update is absent or is not a boolean; it also
                // accepts the strings true and false.
                status = json.optBoolean("update");
            } catch (Exception e) {
                // A body that does not parse leaves both flags false, and the error is only
                // printed.
                e.printStackTrace();
            }
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("SUCCESS", success);
        result.put("STATUS", status);
        addComplexResult(new Notification("RES_CHECK_UPDATE", response.getMeditorName(), result));
    }
}
