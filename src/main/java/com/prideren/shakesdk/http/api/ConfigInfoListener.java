package com.prideren.shakesdk.http.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prideren.shakesdk.http.HttpResponseListener;

/**
 * Turns the settings response, {code, msg, data: RemoteConfigInfo}, into a ConfigInfo. A code
 * other than 0 is reported as onError(code), so "403" means an expired session; a response that
 * cannot be read is reported as onError(its message).
 */
public abstract class ConfigInfoListener implements HttpResponseListener {

    public abstract void onRevConfigInfo(ConfigInfo configInfo);

    @Override
    public void onResponse(String body) {
        ConfigInfo configInfo;
        try {
            JsonObject envelope = JsonParser.parseString(body).getAsJsonObject();
            int code = envelope.get("code").getAsInt();
            if (code != 0) {
                onError(String.valueOf(code));
                return;
            }
            RemoteConfigInfo info = new Gson().fromJson(envelope.get("data"), RemoteConfigInfo.class);
            configInfo = RemoteConfigManager.getInstance().parse(info);
        } catch (Exception e) {
            onError(String.valueOf(e.getMessage()));
            return;
        }
        onRevConfigInfo(configInfo);
    }
}
