/*
 * Bridges JavaScript calls from a WebView to native views managed by a NativeLayout. init stores
 * the layout and subscribes to the host activity's lifecycle. onParamSetted later takes the
 * WebView and saved state from propertyMap and makes the WebView transparent. The JavaScript
 * methods find views by viewIndexId and post view changes to the UI thread, while onStateChanged
 * passes each lifecycle event to every registered view. Subclasses supply the real views and
 * behaviour through initNativeView, stateChange, nativeRemove and nativeExecute, which here do
 * nothing or return null.
 */
package com.prideren.nativelayoutlib;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;
import com.prideren.jsapi.lifecycle.ShowloadingLifecycleOwner;
import com.prideren.jsapi.listener.CommonJsListener;
import com.prideren.jsapi.listener.ParamSetListener;
import com.prideren.jsapi.proxy.JsApiActivityResultProxy;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class NativelayoutJsApi extends JsApiInterface implements GenericLifecycleObserver, ParamSetListener {
    /**
     * JSON key holding the boolean that showOrHide reads; a missing key reads as false, which
     * hides the view.
     */
    public static final String SHOW_OR_HIDE = "show";
    /**
     * JSON key identifying a native view; every lookup and showNativeView read it, defaulting to
     * an empty string.
     */
    public static final String VIEW_INDEX_ID = "viewIndexId";
    public final String TAG = "NATIVE_LAYOUT_JS_API"; //最大限长是23
    protected WebView webView;
    protected AppCompatActivity activity;
    protected Bundle savedInstanceState;

    public NativeLayout nativeLayout = null;

    protected String listenerOnMapClick, listenerOnLoaded, listenerOnMarkerClick;

    @Override
    public void init(Application application, String pluginId, String h5Version, String appId, CommonJsListener commonJsListener, String packageName, int appLogoResId, ShowloadingLifecycleOwner showloadingLifecycleOwner, String enterH5Identifier, ViewGroup nativeLayout, JsApiActivityResultProxy activityResultProxy) {
        super.init(application, pluginId, h5Version, appId, commonJsListener, packageName, appLogoResId, showloadingLifecycleOwner, enterH5Identifier, nativeLayout, activityResultProxy);
        // init requires nativeLayout to be a NativeLayout; any other ViewGroup fails this cast.
        this.nativeLayout = (NativeLayout) nativeLayout;

        // Registers for the host activity's lifecycle so onStateChanged can forward events to
        // every native view; the observer is removed again on ON_DESTROY. Set after nativeLayout,
        // because adding it replays the events up to the current state at once.
        activityResultProxy.getActivity().getLifecycle().addObserver(this);
    }

    /**
     * Must run before showNativeView or showOrHide, because they post work through the activity
     * set here. Colour 0 is fully transparent ARGB.
     */
    @Override
    public void onParamSetted(int requestCode, Object param) {
        webView = (WebView) propertyMap.get("webView");
        savedInstanceState = (Bundle) propertyMap.get("savedInstanceState");
        activity = activityResultProxy.getActivity();
        webView.setBackgroundColor(0);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Always reports success, even when there is no layout or the update is skipped.
     */
    @JavascriptInterface
    public void putHtmlElements(JSONObject params, final CompletionHandler completionHandler) throws JSONException {
        Log.d("aa putHtmlElements", params.toString());
        if(nativeLayout == null) {
            completionHandler.success();
            return;
        }

        // A stopped layout still takes new element positions when needUpdatePosition is set.
        if(!nativeLayout.stopFlag || nativeLayout.needUpdatePosition) {
            nativeLayout.putHTMLElements(params);
        }
        completionHandler.success();
    }

    /**
     * Success is sent right after posting, before the view is actually created on the UI thread.
     */
    @JavascriptInterface
    public void showNativeView(final JSONObject params, final CompletionHandler completionHandler) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The base initNativeView returns null, so a subclass must override it for this
                // runnable to work.
                final AbsNativeView nativeView = initNativeView(params);
                String viewIndexId = params.optString(VIEW_INDEX_ID, "");
                int depth = params.optInt("depth", 0);
                String domId = params.optString("domId", "");
                // The view gets its layout, id, depth and domId before it is registered, and its
                // layout params are applied only after it joins the layout.
                nativeView.intNativeParams(nativeLayout, viewIndexId, depth, domId);
                nativeLayout.addNativeView(nativeView);
                nativeView.setLayoutParams();
            }
        });
        completionHandler.success();
    }

    /**
     * The lookup runs on the calling thread, so an unknown id fails at once and no UI work is
     * posted.
     */
    @JavascriptInterface
    public void showOrHide(final JSONObject params, final CompletionHandler completionHandler) {
        final AbsNativeView nativeView = findNativeView(params);
        if(nativeView == null || nativeView.getView() == null) {
            completionHandler.failed("error params");
            return;
        }
        final boolean show = params.optBoolean(SHOW_OR_HIDE);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // GONE, unlike INVISIBLE, also frees the space the view occupied.
                if(show) {
                    nativeView.getView().setVisibility(View.VISIBLE);
                }else {
                    nativeView.getView().setVisibility(View.GONE);
                }
            }
        });
        completionHandler.success();
    }

    /**
     * Each event goes to stateChange once per view. ON_DESTROY, after being forwarded, also
     * unregisters this observer and clears the collection returned by allNativeViews.
     */
    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        Collection<INativeView> nativeViewCollection = nativeLayout.allNativeViews();
        for (final INativeView nativeView : nativeViewCollection) {
            stateChange(event, nativeView);
        }
        if(event == Lifecycle.Event.ON_DESTROY) {
            activityResultProxy.getActivity().getLifecycle().removeObserver(this);
            nativeViewCollection.clear();
        }
    }

    /**
     * A missing viewIndexId becomes an empty string before the layout lookup.
     */
    private AbsNativeView findNativeView(JSONObject params) {
        String nativeViewIndexId = params.optString(VIEW_INDEX_ID, "");
        return (AbsNativeView) nativeLayout.findNativeView(nativeViewIndexId);
    }

    /**
     * nativeRemove runs while the view is still registered, and it alone decides whether
     * completionHandler is called; the layout entry is dropped afterwards.
     */
    @JavascriptInterface
    public void removeNativeView(final JSONObject params, final CompletionHandler completionHandler) {
        final AbsNativeView nativeView = findNativeView(params);
        nativeRemove(nativeView, params, completionHandler);

        String nativeViewIndexId = params.optString(VIEW_INDEX_ID, "");
        nativeLayout.removeNativeView(nativeViewIndexId);
    }

    /**
     * Shared dispatch for subclass methods, which resolve the target view from params and pass it
     * to nativeExecute.
     */
    protected void execute(String method, final JSONObject params, final CompletionHandler completionHandler) {
        final AbsNativeView nativeView = findNativeView(params);
        nativeExecute(nativeView, method, params, completionHandler);
    }

    /**
     * Hook that builds the view for showNativeView from its params.
     */
    protected AbsNativeView initNativeView(JSONObject params) {
        return null;
    }

    /**
     * Hook called for each native view on every lifecycle event of the activity.
     */
    protected void stateChange(Lifecycle.Event event, INativeView nativeView) {
    }

    /**
     * Hook that tears down a view before its id is removed from the layout.
     */
    protected void nativeRemove(AbsNativeView nativeView, JSONObject params, CompletionHandler completionHandler) {
    }

    /**
     * Hook that runs the named method on the resolved view, which may be null when no view
     * matches.
     */
    protected void nativeExecute(AbsNativeView nativeView, String method, JSONObject params, CompletionHandler completionHandler) {
    }
}
