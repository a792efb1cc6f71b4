/*
 * Exposes two JavaScript calls: fetching the module list and opening another module. widgetList
 * stores its handler, subscribes to EventBus and starts AppModuleBean.h5List with the appKey and
 * test flag from the comm_config_hybrid config. The list arrives later as a
 * SaveAppModulesFinishEvent, which unsubscribes and answers the stored handler. openModule checks
 * the identifier and asks the listener to show that module.
 */
package com.prideren.hybrid.bridge.jsapi;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.prideren.android.utils.AppUtils;
import com.prideren.hybrid.appmodule.model.H5Event;
import com.prideren.hybrid.appmodule.util.AppModuleBean;
import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;
import com.prideren.jsapi.util.ConfigUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class H5Widget extends JsApiInterface {
    public static final String OPEN_OTHER_H5_ACTION = "com.prideren.h5.action.open_other_h5_action";
    /**
     * Only one pending request is tracked: a second widgetList call made before the event arrives
     * replaces the first handler, and that first caller gets no reply.
     */
    private CompletionHandler widgetListHandler;

    @JavascriptInterface
    public void widgetList(JSONObject params, CompletionHandler completionHandler) {
        this.widgetListHandler = completionHandler;
        // This guard avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        String appKey = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "appKey");
        AppUtils.getAppVersionName();
        String isTest = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "isTest");
        // Only the exact string 1 selects test mode, and a missing value counts as false.
        boolean isTestOK = TextUtils.equals(isTest, "1");
        // 结果通过 SaveAppModulesFinishEvent 回调到 onGetWidgetListFinished
        AppModuleBean.getInstance(application).h5List(isTestOK, appId, appKey);
    }


    @JavascriptInterface
    public void openModule(JSONObject params, CompletionHandler completionHandler) {
        String identifier = "";
        String h5Params = "";
        try {
            identifier = params.getString("identifier");
            h5Params = params.getString("param");
        } catch (Throwable t) {
        }
        // Failure codes are 2 for a missing or empty identifier and 1 when it names the current
        // pluginId.
        if (TextUtils.isEmpty(identifier)) {
            completionHandler.failed(2);
            return;
        }
        if (TextUtils.equals(identifier, pluginId)) {
            completionHandler.failed(1);
            return;
        }
        // Success is reported before the listener is called, and the same handler is then passed
        // on to showNewH5.
        completionHandler.success();
        commonJsListener.showNewH5(identifier, h5Params, completionHandler);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    synchronized public void onGetWidgetListFinished(final H5Event.SaveAppModulesFinishEvent event) {
        // Delivered on the main thread; unregistering first means later events are ignored until
        // widgetList registers again.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (widgetListHandler != null) {
            widgetListHandler.success(event.categories);
        }
    }
}
