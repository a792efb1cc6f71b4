/*
 * Exposes the plugin cache and a temporary file folder to web pages as JavascriptInterface methods
 * on a JsApiInterface. init initializes H5CacheUtil with the proxy's activity, and the storage
 * methods need that before they run. Storage methods read fields from JSON params and swallow
 * lookup errors, so absent fields stay empty and are reported through handler.failed. They then
 * call H5CacheUtil under the inherited pluginId. File methods write base64-decoded bytes into
 * filesDir/tmpFiles and delete from there, using isInsideDir to confirm that the resolved path
 * lies under that folder.
 */
package com.prideren.h5cache.jsapi;

import android.app.Application;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.prideren.android.utils.FileIOUtils;
import com.prideren.h5cache.H5CacheUtil;
import com.prideren.h5cache.H5CacheValue;
import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;
import com.prideren.jsapi.lifecycle.ShowloadingLifecycleOwner;
import com.prideren.jsapi.listener.CommonJsListener;
import com.prideren.jsapi.proxy.JsApiActivityResultProxy;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class H5Cache extends JsApiInterface {

    @Override
    public void init(Application application,
                     String pluginId,
                     String h5Version,
                     String appId,
                     CommonJsListener commonJsListener,
                     String  packageName,
                     int appLogoResId,
                     ShowloadingLifecycleOwner showloadingLifecycleOwner,
                     String enterH5Identifier,
                     ViewGroup nativeLayout,
                     JsApiActivityResultProxy activityResultProxy) {

        // The superclass runs first so inherited fields such as pluginId and activityResultProxy
        // are set. After that, the cache is initialized with the proxy's activity.
        super.init(application, pluginId, h5Version, appId, commonJsListener, packageName, appLogoResId, showloadingLifecycleOwner, enterH5Identifier, nativeLayout, activityResultProxy);

        //初始化缓存器
        H5CacheUtil.initialize(activityResultProxy.getActivity());

    }

    @JavascriptInterface
    public void storageCache(JSONObject params, CompletionHandler handler) {

        if (TextUtils.isEmpty(pluginId)) {
            handler.failed("pluginId empty");
            return;
        }

        String key = "";
        String value = "";

        try {

            key = params.getString("key");
            value = params.getString("value");

        } catch (Throwable e) {
        }

        // A missing field leaves its empty default, so it lands in this failure branch.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            handler.failed("error param");
            return;
        }

        // Size checks and eviction happen inside saveValue, which throws, for example
        // TooBigDataException, instead of reporting through the handler.
        H5CacheUtil.saveValue(pluginId, key, value);

        handler.success();

    }

    @JavascriptInterface
    public void removeStorageCache(JSONObject params, CompletionHandler handler) {

        if (TextUtils.isEmpty(pluginId)) {
            handler.failed("pluginId empty");
            return;
        }

        String key = "";

        try {

            key = params.getString("key");

        } catch (Throwable e) {
        }

        // A missing key is reported as a parameter error.
        if (TextUtils.isEmpty(key)) {
            handler.failed("error param");
            return;
        }

        H5CacheUtil.removeValue(pluginId, key);

        handler.success();

    }

    @JavascriptInterface
    public void clearStorageCache(JSONObject params, CompletionHandler handler) {

        if (TextUtils.isEmpty(pluginId)) {
            handler.failed("pluginId empty");
            return;
        }

        H5CacheUtil.clear(pluginId);

        handler.success();

    }

    @JavascriptInterface
    public void getStorageCache(JSONObject params, CompletionHandler handler) {

        if (TextUtils.isEmpty(pluginId)) {
            handler.failed("pluginId empty");
            return;
        }

        String key = "";

        try {

            // A missing key stays empty and is still passed to getValue, unlike in the other
            // methods.
            key = params.getString("key");

        } catch (Throwable e) {
        }

        H5CacheValue h5CacheValue = H5CacheUtil.getValue(pluginId, key);

        if (h5CacheValue == null) {
            handler.failed("no value");
            return;
        }

        // Returns the whole entry: key, value and storeTimestamp.
        handler.success(h5CacheValue);

    }

    @JavascriptInterface
    public void cacheFile(JSONObject params, CompletionHandler handler) {

        String fileName = "";
        String base64Str = "";


        try {
            base64Str = params.getString("fileBase64Str");
            fileName = params.getString("fileName");

        } catch (Throwable e) {
        }

        if (TextUtils.isEmpty(base64Str) || TextUtils.isEmpty(fileName)) {
            handler.failed("error param");
            return;
        }

        // Decodes with Base64.DEFAULT flags.
        byte[] byteData = Base64.decode(base64Str, Base64.DEFAULT);

        // The folder is created the first time a file is cached.
        String fileDir = activityResultProxy.getActivity().getFilesDir().getAbsolutePath() + File.separator + "tmpFiles";

        File dir = new File(fileDir);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // fileName is joined unchanged, so it may contain separators or "..", which isInsideDir
        // resolves before anything is written.
        String filePath = fileDir + File.separator + fileName;

        File file = new File(filePath);

        if (!isInsideDir(dir, file)) {
            handler.failed("error param");
            return;
        }

        boolean result = FileIOUtils.writeFileFromBytesByStream(file, byteData);

        if (result) {
            // The absolute path returned here is the form deleteFile accepts.
            handler.success(filePath);
        }else {
            handler.failed("cache file failed");
        }

    }

    @JavascriptInterface
    public void deleteFile(JSONObject params, CompletionHandler handler) {

        String path = "";

        try {
            path = params.getString("path");
        } catch (Throwable e) {
        }

        File file = new File(path);

        // The path may be relative or contain "..", and the check compares resolved paths against
        // the tmpFiles folder.
        if (!isInsideDir(new File(activityResultProxy.getActivity().getFilesDir(), "tmpFiles"), file)) {
            handler.failed("error param");
            return;
        }

        if (!file.exists()) {
            handler.failed("file not exits");
            return;
        }

        file.delete();

        handler.success();

    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The separator is appended so the folder itself, or a sibling such as tmpFilesX, does
            // not match. Example: name "../a" resolves to filesDir/a, which is outside the folder
            // and returns false. Any IOException also yields false.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
