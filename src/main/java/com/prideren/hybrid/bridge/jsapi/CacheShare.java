/*
 * JavaScript calls that store and read string values by key through ShareCacheUtils, replying
 * through the CompletionHandler.
 */
package com.prideren.hybrid.bridge.jsapi;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.prideren.hybrid.utils.ShareCacheUtils;
import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;

import org.json.JSONObject;

public class CacheShare extends JsApiInterface {
    @JavascriptInterface
    public void cacheSharedValue(JSONObject params, CompletionHandler completionHandler) {
        String key = "";
        String data = "";
        // A missing key or data leaves that value empty, and an empty value fails with error param
        // before ShareCacheUtils is reached.
        try {
            key = params.getString("key");
            data = params.getString("data");
        } catch (Throwable t) {

        }
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(data)) {
            completionHandler.failed("error param");
            return;
        }
        boolean result = ShareCacheUtils.cachedValue(key, data);
        if (result) {
            completionHandler.success();
        } else {
            completionHandler.failed("error param");
        }
    }

    @JavascriptInterface
    public void getCacheSharedValue(JSONObject params, CompletionHandler completionHandler) {
        String key = "";
        String data = "";
        try {
            key = params.getString("key");
        } catch (Throwable t) {
            completionHandler.failed("error param");
            return;
        }
        // An empty key is not rejected here, and a null stored value is returned as an empty
        // string.
        data = ShareCacheUtils.getValue(key);
        completionHandler.success(data == null ? "" : data);
    }
}
