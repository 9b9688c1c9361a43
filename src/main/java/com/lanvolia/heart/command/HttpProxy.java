/*
 * Gives server commands two helpers: buildParams flattens a JSONObject into string form fields,
 * and sendHttpRequest is the single place a built request is sent.
 */
package com.lanvolia.heart.command;

import java.util.HashMap;
import java.util.Iterator;

import org.aiven.framework.model.controlMode.imp.ComplexCmd;
import org.aiven.framework.model.controlMode.interf.INotification;
import org.aiven.framework.model.httpMode.HttpRequest;
import org.json.JSONObject;

/**
 * A command that talks to the server: the bus runs excute, which hands the request to sendRequest;
 * the reply comes back as a Response in handleCompleted.
 */
public abstract class HttpProxy extends ComplexCmd {

    @Override
    public void excute(INotification notification) {
        sendRequest(notification);
    }

    public abstract void sendRequest(INotification notification);

    /** The request's fields, sent as form fields. A null object sends none. */
    protected HashMap<String, String> buildParams(JSONObject jsonObject) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (jsonObject != null) {
            // Every value goes through optString, so numbers and booleans become their text and
            // nested objects or arrays become JSON text. The HashMap keeps no key order.
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String key = it.next();
                params.put(key, jsonObject.optString(key));
            }
        }
        return params;
    }

    protected void sendHttpRequest(HttpRequest request) {
        request.send();
    }
}
