/*
 * Builds JSON request objects for login, registration and password reset. request creates an
 * object whose method key names the action, and put adds each field, so every body carries method
 * plus its own fields.
 */
package com.lanvolia.heart.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request bodies for the account endpoint (sent through HttpProxy as form fields): "method" names
 * the action, the other keys are its fields.
 */
public class ApiJsonBuilder {

    public static JSONObject buildLoginRequest(String userName, String password, String device, String appVersion) {
        JSONObject obj = request("login");
        put(obj, "username", userName);
        put(obj, "password", password);
        put(obj, "device", device);
        put(obj, "version", appVersion);
        return obj;
    }

    public static JSONObject buildRegisterRequest(String userName, String password) {
        JSONObject obj = request("register");
        put(obj, "username", userName);
        put(obj, "password", password);
        return obj;
    }

    public static JSONObject buildPasswordResetRequest(String userName, String newPassword) {
        JSONObject obj = request("reset_password");
        put(obj, "username", userName);
        put(obj, "password", newPassword);
        return obj;
    }

    private static JSONObject request(String method) {
        JSONObject obj = new JSONObject();
        put(obj, "method", method);
        return obj;
    }

    private static void put(JSONObject obj, String key, String value) {
        try {
            // A null field is sent as an empty string, so the key is still present. If put throws,
            // the error is printed and that key is left out, while the rest of the object is still
            // returned.
            obj.put(key, value == null ? "" : value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
