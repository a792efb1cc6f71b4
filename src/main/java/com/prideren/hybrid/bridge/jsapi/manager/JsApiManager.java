/*
 * Dispatches bridge calls, each given as a namespace, a method name and a JSON string, to native
 * API objects registered by namespace. Results come back either as a returned string or as
 * callback script run in the web view. Registration comes first: loadJsApis creates the classes
 * listed in a plugin JSON by reflection and then adds a fixed set of built-in APIs, all
 * initialised with the same constructor values and one shared property map. executeJsApiMethod
 * then parses the callback names and data, finds a matching method by reflection, checks the
 * JavascriptInterface annotation on newer platforms, and hands off to invokeJsMethod. The
 * remaining public methods forward plugin id, loading-owner, cancel and cleanup changes to every
 * registered API.
 */
package com.prideren.hybrid.bridge.jsapi.manager;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prideren.android.httphelper.jsapi.H5Http;
import com.prideren.android.utils.LogUtils;
import com.prideren.h5cache.jsapi.H5Cache;
import com.prideren.hybrid.bridge.CallBackResult;
import com.prideren.hybrid.bridge.YTWebView;
import com.prideren.hybrid.bridge.jsapi.CacheShare;
import com.prideren.hybrid.bridge.jsapi.H5Nav;
import com.prideren.hybrid.bridge.jsapi.H5Tool;
import com.prideren.hybrid.bridge.jsapi.H5Widget;
import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.config.JsApiConfig;
import com.prideren.jsapi.handler.CompletionHandler;
import com.prideren.jsapi.lifecycle.ShowloadingLifecycleOwner;
import com.prideren.jsapi.listener.CommonJsListener;
import com.prideren.jsapi.listener.ParamSetListener;
import com.prideren.jsapi.proxy.JsApiActivityResultProxy;
import com.prideren.mobile.android.Media;
import com.prideren.mobile.android.Pdf;
import com.prideren.mobile.android.Player;
import com.prideren.mobile.android.Qrcode;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiManager {

    /**
     * Registered API objects keyed by namespace; put replaces any earlier entry under the same
     * key, so the last registration for a namespace is the one executeJsApiMethod dispatches to.
     */
    private HashMap<String, JsApiInterface> apiMap = new HashMap<>();
    private String pluginId;
    private String h5Version;
    private String appId;
    private CommonJsListener commonJsListener;
    private ShowloadingLifecycleOwner showloadingLifecycleOwner;
    private YTWebView ytWebView;

    private JsApiActivityResultProxy activityResultProxy;

    protected Application application;
    protected String packageName;
    protected int appLogoResId;
    private String enterH5Identifier;
    private ViewGroup nativeLayout;

/**
 * One map instance handed to every API through setPropertyMap, so all APIs share the webView and
 * savedInstanceState entries put here in the constructor.
 */
private HashMap<String, Object> propertyMap;

    /**
     * Only stores its arguments; no API is registered until loadJsApis or addJsApiInterface is
     * called, so before that executeJsApiMethod answers every call with code -1.
     */
    public JsApiManager(Application application,
                        String pluginId,
                        String h5Version,
                        String appId,
                        CommonJsListener commonJsListener,
                        String packageName,
                        int appLogoResId,
                        String enterH5Identifier,
                        ShowloadingLifecycleOwner showloadingLifecycleOwner,
                        JsApiActivityResultProxy activityResultProxy,
                        YTWebView ytWebView,
                        ViewGroup nativeLayout,
                        Bundle savedInstanceState) {
        this.pluginId = pluginId;
        this.h5Version = h5Version;
        this.appId = appId;
        this.commonJsListener = commonJsListener;
        this.activityResultProxy = activityResultProxy;
        this.ytWebView = ytWebView;
        this.showloadingLifecycleOwner = showloadingLifecycleOwner;
        this.application = application;

        this.packageName = packageName;
        this.appLogoResId = appLogoResId;

        this.enterH5Identifier = enterH5Identifier;

        this.nativeLayout = nativeLayout;
        propertyMap = new HashMap<>();
        propertyMap.put("webView",ytWebView);
        propertyMap.put("savedInstanceState",savedInstanceState);
    }

/**
 * Configured APIs are registered before addBasic, so a configured entry whose namespace equals a
 * built-in one, such as http or nav, is replaced by the built-in. A null or empty list skips
 * straight to the built-ins, and an entry that fails to load is skipped inside addJsApiInterface
 * without stopping the loop.
 */
public void loadJsApis(String pluginJson){
        ArrayList<JsApiConfig> configs = new Gson().fromJson(pluginJson,new TypeToken<List<JsApiConfig>>() {
        }.getType());
        if (configs!=null&&configs.size()>0){
            for (JsApiConfig jsApiConfig: configs){
                if (jsApiConfig!=null)addJsApiInterface(jsApiConfig);
            }
        }
        addBasic();
}

    /**
     * Registers ten built-in APIs under fixed namespaces, each initialised with the same values as
     * configured APIs and given the shared property map; unlike addJsApiInterface(JsApiConfig), it
     * does not call onParamSetted on them.
     */
    private void addBasic() {
        H5Tool h5Tool = new H5Tool();
        h5Tool.init(application,
                pluginId,
                h5Version, appId, commonJsListener, packageName, appLogoResId, showloadingLifecycleOwner, enterH5Identifier, nativeLayout, activityResultProxy);
        h5Tool.setPropertyMap(propertyMap);
        apiMap.put("tool", h5Tool);

        H5Http h5Http = new H5Http();
        h5Http.init(application,
                pluginId,
                h5Version, appId, commonJsListener, packageName, appLogoResId, showloadingLifecycleOwner, enterH5Identifier, nativeLayout, activityResultProxy);
        h5Http.setPropertyMap(propertyMap);
        apiMap.put("http", h5Http);

        H5Nav h5Nav = new H5Nav();
        h5Nav.init(application,
                pluginId,
                h5Version, appId, commonJsListener, packageName, appLogoResId, showloadingLifecycleOwner, enterH5Identifier, nativeLayout, activityResultProxy);
        h5Nav.setPropertyMap(propertyMap);
        apiMap.put("nav", h5Nav);

        H5Cache h5Cache = new H5Cache();
        h5Cache.init(application,
                pluginId,
                h5Version, appId, commonJsListener, packageName, appLogoResId, showloadingLifecycleOwner, enterH5Identifier, nativeLayout, activityResultProxy);
        h5Cache.setPropertyMap(propertyMap);
        apiMap.put("cache", h5Cache);

        H5Widget h5Widget = new H5Widget();
        h5Widget.init(application,
                pluginId,
                h5Version, appId, commonJsListener, packageName, appLogoResId, showloadingLifecycleOwner, enterH5Identifier, nativeLayout, activityResultProxy);
        h5Widget.setPropertyMap(propertyMap);
        apiMap.put("widget", h5Widget);

        Qrcode qrcode = new Qrcode();
        qrcode.init(application,
                pluginId,
                h5Version, appId, commonJsListener, packageName, appLogoResId, showloadingLifecycleOwner, enterH5Identifier, nativeLayout, activityResultProxy);
        qrcode.setPropertyMap(propertyMap);
        apiMap.put("qrcode", qrcode);

        Media media = new Media();
        media.init(application,
                pluginId,
                h5Version, appId, commonJsListener, packageName, appLogoResId, showloadingLifecycleOwner, enterH5Identifier, nativeLayout, activityResultProxy);
        media.setPropertyMap(propertyMap);
        apiMap.put("media", media);

        Player player = new Player();
        player.init(application,
                pluginId,
                h5Version, appId, commonJsListener, packageName, appLogoResId, showloadingLifecycleOwner, enterH5Identifier, nativeLayout, activityResultProxy);
        player.setPropertyMap(propertyMap);
        apiMap.put("player", player);

        Pdf pdf = new Pdf();
        pdf.init(application,
                pluginId,
                h5Version, appId, commonJsListener, packageName, appLogoResId, showloadingLifecycleOwner, enterH5Identifier, nativeLayout, activityResultProxy);
        pdf.setPropertyMap(propertyMap);
        apiMap.put("pdf", pdf);

        CacheShare cacheShare = new CacheShare();
        cacheShare.init(application,
                pluginId,
                h5Version, appId, commonJsListener, packageName, appLogoResId, showloadingLifecycleOwner, enterH5Identifier, nativeLayout, activityResultProxy);
        cacheShare.setPropertyMap(propertyMap);
        apiMap.put("cacheShare", cacheShare);
    }

    /**
     * 添加jsapi，如果需要继承此类，并在此处添加jsapi，调用super方法
     */
    public void addJsApiInterface(JsApiConfig apiConfig) {
        try {
            // An empty class name means the entry has nothing to load, so it is ignored without a
            // log.
            String className = apiConfig.clazzNameFromBuildImplementation();
            if (TextUtils.isEmpty(className)) {
                return;
            }
            // Class.forName throws for an unknown name, which the Throwable catch below absorbs; a
            // class that is found but does not implement JsApiInterface is skipped silently.
            Class<?> clazz = getClassByName(className);
            if (isJsApi(clazz)) {
                // newInstance needs an accessible no-argument constructor; any failure here, in
                // init or in onParamSetted lands in the catch before put runs, leaving the
                // namespace unregistered.
                JsApiInterface instance = (JsApiInterface) clazz.newInstance();
                instance.init(application,
                        pluginId,
                        h5Version, appId, commonJsListener, packageName, appLogoResId, showloadingLifecycleOwner, enterH5Identifier, nativeLayout, activityResultProxy);
                instance.setPropertyMap(propertyMap);

                // Only APIs created from a config get this notification, always with 1 and null.
                if (instance instanceof ParamSetListener){
                    ((ParamSetListener) instance).onParamSetted(1,null);
                }

                apiMap.put(apiConfig.nameSpace, instance);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers an already built object as is: no init call and no shared property map, so the
     * caller must prepare it. An existing entry for the namespace is replaced.
     */
    public void addJsApiInterface(String nameSpace, JsApiInterface apiInterface) {
        apiMap.put(nameSpace, apiInterface);
    }

    /**
     * Returns null for a null or empty name instead of throwing, and isJsApi treats null as not an
     * API.
     */
    private Class<?> getClassByName(String className) throws ClassNotFoundException {
        Class<?> clazz = null;
        if (className != null && !"".equals(className)) {
            clazz = Class.forName(className);
        }
        return clazz;
    }

    private boolean isJsApi(Class<?> clazz) {
        if (clazz != null) {
            return JsApiInterface.class.isAssignableFrom(clazz);
        } else {
            return false;
        }
    }

    /**
     * Always returns a JSON string synchronously. Every early exit returns {"code":-1}: empty
     * namespace, no API for it, unparsable jsonStr, no matching method, or a method without the
     * annotation. Example: namespace http with no entry in apiMap returns {"code":-1} before
     * jsonStr is even parsed.
     */
    public String executeJsApiMethod(String namespace, String methodName, String jsonStr) {
        LogUtils.d("JsApiManager", "H5 call native param:", TextUtils.isEmpty(namespace) ? "" : namespace, TextUtils.isEmpty(methodName) ? "" : methodName, TextUtils.isEmpty(jsonStr) ? "" : jsonStr);
        // Built once and reused both as the failure response for every exit below and as the
        // synchronous return of callback-mode calls.
        JSONObject code = new JSONObject();
        try {
            code.put("code", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(namespace)) {
            LogUtils.d("JsApiManager", "native response: ", "namespace empty");
            return code.toString();
        }

        JsApiInterface apiInterface = apiMap.get(namespace);
        if (apiInterface == null) {
            LogUtils.d("JsApiManager", "native response", "no native lib");
            return code.toString();
        } else {
            Object data = null;
            String callbackFunction = null;
            String callbackFunctionFail = null;
            String callbackFunctionComplete = null;

            try {
                // A null jsonStr or text that is not a JSON object ends in the catch below. The
                // three _dscbstub keys name global JavaScript functions that callback-mode results
                // are delivered to; data is passed on as returned by get, so it is not necessarily
                // a JSONObject.
                JSONObject jsonObject = new JSONObject(jsonStr);
                if (jsonObject.has("_dscbstub")) {
                    callbackFunction = jsonObject.getString("_dscbstub");
                }
                if (jsonObject.has("_dscbstub_fail")) {
                    callbackFunctionFail = jsonObject.getString("_dscbstub_fail");
                }
                if (jsonObject.has("_dscbstub_complete")) {
                    callbackFunctionComplete = jsonObject.getString("_dscbstub_complete");
                }
                if (jsonObject.has("data")) {
                    data = jsonObject.get("data");
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                LogUtils.d("JsApiManager", "native response", "param error");
                return code.toString();
            }

            Method method = null;
            boolean isHasCallBackParam = false;
            // The _dsb namespace is searched among public methods only and expects (Object,
            // CompletionHandler) or (Object); other namespaces go through the private getMethod,
            // which also sees non-public and superclass-declared methods, and expect (JSONObject,
            // CompletionHandler) or (Object). The two-argument form is tried first and, when
            // found, switches invocation to callback mode.
            if (namespace.equals("_dsb")) {
                try {
                    method = apiInterface.getClass().getMethod(methodName, Object.class, CompletionHandler.class);
                    if (method != null) {
                        isHasCallBackParam = true;
                    }
                } catch (Exception e) {
                    try {
                        method = apiInterface.getClass().getMethod(methodName, Object.class);
                    } catch (Exception ex) {

                    }
                }
            } else {
                try {
                    method = this.getMethod(apiInterface.getClass(), methodName, new Class<?>[]{JSONObject.class, CompletionHandler.class});
                    if (method != null) {
                        isHasCallBackParam = true;
                    }
                } catch (Exception e) {
                    try {
                        method = this.getMethod(apiInterface.getClass(), methodName, new Class<?>[]{Object.class});
                    } catch (Throwable ex) {

                    }
                }
            }

            // Both fallback failures are swallowed, so a miss in both lookups shows up only here
            // as a null method.
            if (method == null) {
                LogUtils.d("JsApiManager", "native response", "no method");
                return code.toString();
            } else {
                // On API 17 and above a method found by name and signature is still refused unless
                // it carries @JavascriptInterface; below 17 any match is invoked.
                if (Build.VERSION.SDK_INT >= 17) {
                    JavascriptInterface annotation = method.getAnnotation(JavascriptInterface.class);
                    if (annotation == null) {
                        LogUtils.d("JsApiManager", "native response", "method error");
                        return code.toString();
                    }
                }
            }


            // In callback mode resultData is the {"code":-1} string, and the real outcome reaches
            // the page later through the callbacks.
            String resultData = invokeJsMethod(callbackFunctionFail, callbackFunctionComplete, callbackFunction, namespace, method, apiInterface, data, code, isHasCallBackParam);
            LogUtils.d("JsApiManager", namespace, method, "native sync response", TextUtils.isEmpty(resultData) ? "" : resultData);
            return resultData;
        }
    }

    /**
     * Searches the class hierarchy: declared methods of cls of any visibility, then public methods
     * including inherited ones, then the superclass recursively. Example: for a private handler
     * declared in a parent class, both lookups on the child fail and the recursion finds it with
     * getDeclaredMethod on the parent. Only when cls has no superclass does it return null; a miss
     * below that throws Exception("no method"), which executeJsApiMethod uses to try the fallback
     * signature.
     */
    private Method getMethod(Class<?> cls, String methodName, Class<?>[] parameterTypes) throws Exception {
        Method method = null;
        try {
            method = cls.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            try {
                method = cls.getMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException ex) {
                if (cls.getSuperclass() == null) {
                    return null;
                }
                method = getMethod(cls.getSuperclass(), methodName, parameterTypes);
            }
        }
        if (method == null) {
            throw new Exception("no method");
        }
        return method;
    }

    /**
     * setAccessible lets the non-public methods that getMethod can return be invoked. In sync mode
     * the return value is wrapped in a CallBackResult with code 0 and returned as its string form.
     * In callback mode the method receives the data and a CompletionHandler, and this method
     * returns the failure object at once. Any invoke failure, including an exception thrown by the
     * API method, is printed and also returns the failure object.
     */
    private String invokeJsMethod(final String callbackFunctionFail, final String callbackFunctionComplete, final String callBackFuntion, final String namespace, final Method method, final Object apiInterface, Object data, JSONObject jsonObject, boolean isCallBackMode) {
        method.setAccessible(true);
        try {
            if (!isCallBackMode) {
                Object result = method.invoke(apiInterface, data);
                CallBackResult callBackResult = new CallBackResult();
                callBackResult.code = 0;
                callBackResult.data = result;
                return callBackResult.toString();
            } else {
                // Codes sent to the page: 0 for success, 3 for progress, 1 for failure, 2 for the
                // extra call to the complete callback. The handler captures this call's callback
                // names, so it may be kept and called later and still reaches the right functions.
                method.invoke(apiInterface, data, new CompletionHandler() {
                    @Override
                    public void success(Object obj) {
                        complete(obj, true, null);
                    }

                    @Override
                    public void success(Object obj, HashMap<String, Object> extras) {
                        complete(obj, true, extras);
                    }

                    @Override
                    public void success() {
                        complete(null, true, null);
                    }

                    // Progress leaves the success callback defined on window, so later progress
                    // updates and the final success can still reach it.
                    @Override
                    public void setProgressData(Object obj) {
                        complete(obj, false, null);
                    }

                    @Override
                    public void failed(Object data) {
                        // A failure goes to the fail callback and then the complete callback, both
                        // with code 1 and both deleted afterwards; only when neither produced any
                        // script is it sent to the success callback, so a page that registered
                        // just one function still learns of the failure. The fail name is checked
                        // only for null, the complete name for emptiness.
                        try {
                            CallBackResult result = new CallBackResult();
                            result.code = 1;
                            if (data != null) {
                                result.data = data;
                            }
                            // URLEncoder turns spaces into +, which decodeURIComponent leaves as
                            // +, so they are rewritten to %20. Example: a data value a b encodes
                            // to a+b, becomes a%20b, and the page decodes it back to a b. Quotes
                            // and backslashes are percent-encoded too, so the text can sit inside
                            // the double-quoted literal, while JSONObject.quote makes the function
                            // name a string key for window.
                            String resultStr = URLEncoder.encode(result.toString(), "UTF-8").replaceAll("\\+", "%20");
                            String func = "";
                            if (callbackFunctionFail != null) {
                                func = String.format(" window[%s](decodeURIComponent(\"%s\"));", JSONObject.quote(callbackFunctionFail), resultStr);
                                func += "delete window[" +  JSONObject.quote(callbackFunctionFail) + "];";
                            }
                            if (!TextUtils.isEmpty(callbackFunctionComplete)) {
                                func += String.format(" window[%s](decodeURIComponent(\"%s\"));", JSONObject.quote(callbackFunctionComplete), resultStr);
                                func += " delete window[" + JSONObject.quote(callbackFunctionComplete) + "];";
                            }
                            if (!TextUtils.isEmpty(func)) {
                                ytWebView.evaluateJavascript(func);
                            } else {
                                String callbackFunction = "";
                                if (callBackFuntion != null) {
                                    callbackFunction = String.format(" window[%s](decodeURIComponent(\"%s\"));", JSONObject.quote(callBackFuntion), resultStr);
                                    callbackFunction += "delete window[" +  JSONObject.quote(callBackFuntion) + "];";
                                }
                                if (!TextUtils.isEmpty(callbackFunction)) {
                                    ytWebView.evaluateJavascript(callbackFunction);
                                }
                            }
                            LogUtils.d("JsApiManager", namespace, method, "native sync response", TextUtils.isEmpty(result.toString()) ? "" : result.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Builds one script that calls the success callback, deleting it from window
                    // only on a final result, and on a final result also calls the complete
                    // callback. If neither applies, no script runs, and a progress update never
                    // reaches the complete callback.
                    private void complete(Object obj, boolean needCloseCallBack, HashMap<String, Object> extras) {
                        try {
                            CallBackResult result = new CallBackResult();
                            if (needCloseCallBack) {
                                result.code = 0;
                            } else {
                                result.code = 3;
                            }
                            if (obj != null) {
                                result.data = obj;
                            }
                            if (extras != null) {
                                result.extras = extras;
                            }
                            String resultStr = URLEncoder.encode(result.toString(), "UTF-8").replaceAll("\\+", "%20");
                            String func = "";
                            if (callBackFuntion != null) {
                                func = String.format(" window[%s](decodeURIComponent(\"%s\"));", JSONObject.quote(callBackFuntion), resultStr);
                                if (needCloseCallBack) {
                                    func += " delete window[" +  JSONObject.quote(callBackFuntion) + "];";
                                }
                            }
                            if (needCloseCallBack && !TextUtils.isEmpty(callbackFunctionComplete)) {
                                // The same result object is re-encoded with code 2, so the success
                                // callback sees code 0 and the complete callback code 2 with
                                // identical data and extras.
                                result.code = 2;
                                resultStr = URLEncoder.encode(result.toString(), "UTF-8").replaceAll("\\+", "%20");
                                func += String.format(" window[%s](decodeURIComponent(\"%s\"));", JSONObject.quote(callbackFunctionComplete), resultStr);
                                func += " delete window[" +  JSONObject.quote(callbackFunctionComplete) + "];";
                            }
                            if (!TextUtils.isEmpty(func)) {
                                ytWebView.evaluateJavascript(func);
                            }
                            // Logs the last state of result, which is code 2 when the complete
                            // callback was also called.
                            LogUtils.d("JsApiManager", namespace, method, "native sync response", TextUtils.isEmpty(result.toString()) ? "" : result.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            return jsonObject.toString();
        }
        return jsonObject.toString();
    }

    /**
     * Returns null for an unregistered namespace.
     */
    public JsApiInterface getJsApi(String nameSpace) {
        return apiMap.get(nameSpace);
    }

    /**
     * Forwards the new id to every registered API but leaves this manager's pluginId field
     * unchanged, so APIs created later through loadJsApis or addJsApiInterface(JsApiConfig) are
     * still initialised with the constructor's id.
     */
    public void changePluginId(String pluginId) {
        Collection<JsApiInterface> collection = apiMap.values();
        for (JsApiInterface apiInterface : collection) {
            apiInterface.changPluginId(pluginId);
        }
    }

    /**
     * Unlike changePluginId, also stores the owner, so APIs registered afterwards are initialised
     * with it; an exception from one API here is not caught and stops the loop.
     */
    public void setShowloadingLifecycleOwner(ShowloadingLifecycleOwner showloadingLifecycleOwner) {
        Collection<JsApiInterface> collection = apiMap.values();
        for (JsApiInterface apiInterface : collection) {
            apiInterface.setShowloadingLifecycleOwner(showloadingLifecycleOwner);
        }
        this.showloadingLifecycleOwner = showloadingLifecycleOwner;
    }

    /**
     * Each API is called in its own try, so one that throws does not stop the rest; the error is
     * discarded without a log.
     */
    public void cancelAllHttpRequest() {
        Collection<JsApiInterface> collection = apiMap.values();
        for (JsApiInterface apiInterface : collection) {
            try {
                apiInterface.cancelAllHttpRequest();
            } catch (Throwable throwable) {

            }
        }

    }

    /**
     * Same per-API isolation as cancelAllHttpRequest: a throwing API is skipped silently and the
     * loop continues.
     */
    public void clearDisposables() {
        Collection<JsApiInterface> collection = apiMap.values();
        for (JsApiInterface apiInterface : collection) {
            try{
                apiInterface.clearDisposables();
            }catch (Throwable throwable) {

            }

        }

    }

}
