/*
 * Outer request envelope: set auth, method, time and content, then toString() gives the JSON to
 * POST.
 */
package com.lanvolia.heart.model.entry;

import com.google.gson.Gson;

/**
 * 接口请求的外层；toString() 为 POST 的 JSON。
 */
public class HttpEntryModel {

    private String auth;
    private String method;
    /**
     * time is a boxed Long. If it is never set it stays null, and Gson drops the key instead of
     * sending 0.
     */
    private Long time;
    private String content;

    public void setAuth(String auth) { this.auth = auth; }
    public void setMethod(String method) { this.method = method; }
    public void setTime(Long time) { this.time = time; }
    public void setContent(String content) { this.content = content; }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
