/*
 * Result holder whose toString serializes code, data and extras to JSON with Gson.
 */
package com.prideren.hybrid.bridge;

import com.google.gson.Gson;

import java.util.HashMap;

public class CallBackResult {
    public int code;
    public Object data;
    public HashMap<String, Object> extras;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
