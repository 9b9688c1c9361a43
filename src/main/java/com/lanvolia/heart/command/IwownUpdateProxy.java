/*
 * Posts an update built from the JSONObject carried by the notification, then turns the server's
 * reply into a "RES_UPDATE_IWOWN" notification with SUCCESS and STATUS entries. Passing this as
 * the request's callback ties sendRequest to handleCompleted. The result goes to the mediator
 * named in the response.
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

public class IwownUpdateProxy extends HttpProxy {

	@Override
	public void sendRequest(INotification notification) {
		HttpRequest request = new HttpRequest("http://203.0.113.10/CI/index.php/Api/api", this,
				notification);
		request.setType(HTTP_TYPE.POST);
		// The notification's object must be a JSONObject, or this cast throws ClassCastException.
		JSONObject jsonObject = (JSONObject) notification.getObj();
		request.setmParam(buildParams(jsonObject));
		sendHttpRequest(request);
	}

	@Override
	public void handleCompleted(Object arg0) {
		Response response = (Response) arg0;
		// These defaults stand for any non-200 reply, which is reported as SUCCESS false with an
		// empty STATUS.
		boolean success = false;
		String status = "";
		if (response.getHttpCode() == HttpURLConnection.HTTP_OK) {
			try {
				String result = new String(response.getData(), "UTF-8");
				JSONObject jsonObject = new JSONObject(result);
				// optInt yields 0 when "code" is absent, so a 200 body such as {"reason":"ok"}
				// counts as success.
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
		// A reply is always posted, whether the update failed or not.
		HashMap<Object, Object> replyInfo = new HashMap<Object, Object>();
		replyInfo.put("SUCCESS", success);
		replyInfo.put("STATUS", status);
		addComplexResult(new Notification("RES_UPDATE_IWOWN", response
				.getMeditorName(), replyInfo));
	}
}
