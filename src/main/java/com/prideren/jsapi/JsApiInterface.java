/*
 * Holds the shared context a JS API object works with: host identifiers, the Application, a
 * listener for common page actions, an activity proxy, a loading-indicator owner, a native view
 * container and a free-form property map. It also manages RxJava subscriptions through a
 * CompositeDisposable. init fills every field except handler, and addDisposable creates the
 * container lazily if init has not run yet. onActivityResult and cancelAllHttpRequest are empty
 * here, so they do nothing unless a subclass overrides them.
 */
package com.prideren.jsapi;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.prideren.jsapi.handler.CompletionHandler;
import com.prideren.jsapi.lifecycle.ShowloadingLifecycleOwner;
import com.prideren.jsapi.listener.CommonJsListener;
import com.prideren.jsapi.proxy.JsApiActivityResultProxy;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;

/**
 * 通用的js api, 包括activity代理
 */
public class JsApiInterface {
    protected ShowloadingLifecycleOwner showloadingLifecycleOwner;

    protected String pluginId;
    protected String h5Version;
    protected String appId;
    protected String packageName;
    protected String enterH5Identifier; //入口链接
    protected int appLogoResId;
    protected Application application;

    protected CompositeDisposable compositeDisposable;
    protected CommonJsListener commonJsListener;
    protected JsApiActivityResultProxy activityResultProxy;
    protected CompletionHandler handler;
    protected HashMap<String, Object> propertyMap;
    protected ViewGroup nativeLayout;//原生页面容器


    public void init(Application application, String pluginId, String h5Version, String appId,
                     CommonJsListener commonJsListener, String packageName, int appLogoResId, ShowloadingLifecycleOwner showloadingLifecycleOwner,
                     String enterH5Identifier, ViewGroup nativeLayout, JsApiActivityResultProxy activityResultProxy) {
        this.pluginId = pluginId;
        this.h5Version = h5Version;
        this.appId = appId;
        // Each init creates a new container. Subscriptions added before a second init stay in the
        // old container, and clearDisposables no longer reaches them.
        this.compositeDisposable = new CompositeDisposable();
        this.commonJsListener = commonJsListener;
        this.activityResultProxy = activityResultProxy;
        this.showloadingLifecycleOwner = showloadingLifecycleOwner;
        this.application = application;
        this.packageName = packageName;
        this.appLogoResId = appLogoResId;
        this.enterH5Identifier = enterH5Identifier;

        // init resets the property map to empty, replacing any map set earlier through
        // setPropertyMap.
        this.propertyMap = new HashMap<>();
        this.nativeLayout = nativeLayout;
    }

    /**
     * 以键值对的形式存放一些自定义的属性
     *
     * @param propertyMap
     */
    public void setPropertyMap(HashMap<String, Object> propertyMap) {
        // Keeps the caller's map itself rather than a copy, so later changes the caller makes show
        // up here.
        this.propertyMap = propertyMap;
    }

    public void setShowloadingLifecycleOwner(ShowloadingLifecycleOwner showloadingLifecycleOwner) {
        this.showloadingLifecycleOwner = showloadingLifecycleOwner;
    }

    public void changPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public void addDisposable(Disposable disposable) {
        // Creating the container here lets subscriptions be added before init.
        if (this.compositeDisposable == null) {
            this.compositeDisposable = new CompositeDisposable();
        }
        // Null disposables are ignored.
        if (disposable != null) {
            this.compositeDisposable.add(disposable);
        }
    }

    public void clearDisposables() {
        // Per RxJava, a disposed CompositeDisposable disposes anything added later right away.
        // After this call, addDisposable no longer keeps subscriptions alive, and only init
        // supplies a new container.
        if (this.compositeDisposable != null && !this.compositeDisposable.isDisposed()) {
            this.compositeDisposable.dispose();
        }
    }

    public void removeDisposable(Disposable disposable) {
        // CompositeDisposable.remove also disposes what it removes, so this cancels a still-active
        // subscription. Disposables that are already disposed are left in place.
        if (this.compositeDisposable != null && !disposable.isDisposed()) {
            this.compositeDisposable.remove(disposable);
        }
    }

    public void cancelAllHttpRequest() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
