/*
 * Exposes to H5 pages a JavaScript-callable method that opens the system location settings when
 * GPS is off. gotoOpenGps reads the application and activityResultProxy members inherited from
 * JsApiInterface. init passes every argument unchanged to the superclass.
 */
package com.prideren.hybridtemplate.js;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;
import com.prideren.jsapi.lifecycle.ShowloadingLifecycleOwner;
import com.prideren.jsapi.listener.CommonJsListener;
import com.prideren.jsapi.proxy.JsApiActivityResultProxy;
import com.prideren.mobile.android.Location;

import org.json.JSONObject;

public class RoboBusJsApi extends JsApiInterface {

    @Override
    public void init(Application application, String pluginId, String h5Version, String appId, CommonJsListener commonJsListener, String packageName, int appLogoResId, ShowloadingLifecycleOwner showloadingLifecycleOwner, String enterH5Identifier, ViewGroup nativeLayout, JsApiActivityResultProxy activityResultProxy) {
        super.init(application, pluginId, h5Version, appId, commonJsListener, packageName, appLogoResId,
                showloadingLifecycleOwner, enterH5Identifier, nativeLayout, activityResultProxy);
    }

    /**
     * 跳转系统gps设置页面
     *
     * @param params 参数对象
     * @param handler 用于成功回调和失败回调
     */
    @JavascriptInterface
    public void gotoOpenGps(JSONObject params, CompletionHandler handler) {
        // If GPS is already on, success is reported without leaving the page.
        if(Location.isGpsOpened(application)) {
            handler.success();
            return;
        }

        Intent intent;
        intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activityResultProxy.getActivity().startActivity(intent);

        // Success means only that the settings screen was launched; it says nothing about whether
        // the user then turned GPS on.
        handler.success();
    }

}
