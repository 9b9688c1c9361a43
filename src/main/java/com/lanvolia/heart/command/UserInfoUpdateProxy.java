/*
 * Sends a user-info update as a POST, taking its parameters from the JSONObject in the
 * notification. The server's reply becomes a "RES_UPDATE_USER_INFO" notification for the
 * response's mediator. The request registers this proxy as its handler, so the reply comes back to
 * handleCompleted, which reads the JSON "code" and "reason" fields.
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
 * 更新用户信息
 */
public class UserInfoUpdateProxy extends HttpProxy {

	@Override
	public void sendRequest(INotification notification) {
		HttpRequest request = new HttpRequest("http://203.0.113.10/CI/index.php/Api/api", this,
				notification);
		request.setType(HTTP_TYPE.POST);
		// A notification whose object is not a JSONObject fails at this cast before any request is
		// sent.
		JSONObject jsonObject = (JSONObject) notification.getObj();
		request.setmParam(buildParams(jsonObject));
		sendHttpRequest(request);
	}

	@Override
	public void handleCompleted(Object arg0) {
		Response response = (Response) arg0;
		boolean success = false;
		// Status is filled only from a 200 reply. Other HTTP codes leave it empty and success
		// false.
		String status = "";
		if (response.getHttpCode() == HttpURLConnection.HTTP_OK) {
			try {
				String result = new String(response.getData(), "UTF-8");
				JSONObject jsonObject = new JSONObject(result);
				// A missing "code" reads as 0 and so counts as success. For example,
				// {"code":3,"reason":"x"} gives SUCCESS false and STATUS "x".
				int code = jsonObject.optInt("code");
				status = jsonObject.optString("reason");
				if (code == 0) {
					success = true;
				} else {
					success = false;
				}

			} catch (Exception e) {
				success = false;
			}
		}
		// SUCCESS is stored boxed as a Boolean and STATUS as a String, under Object keys.
		HashMap<Object, Object> replyInfo = new HashMap<Object, Object>();
		replyInfo.put("SUCCESS", success);
		replyInfo.put("STATUS", status);
		addComplexResult(new Notification("RES_UPDATE_USER_INFO", response
				.getMeditorName(), replyInfo));
	}
}
