/*
 * Hosts a bridged WebView with a toolbar, a loading overlay and a retry panel, and shows either a
 * plain URL or an H5 module that has to be unzipped on disk first. For modules, loadH5 or
 * loadAppModule resolves the module record. downloadOrShowModule then chooses between a fresh
 * download, an unzip, or loading index.html, and EventBus subscribers resume that flow on the main
 * thread. Page scripts drive the toolbar, status bar, back handling, network monitoring and
 * activity launches through the callbacks implemented here, many of which hop to the main thread
 * through runOnMainThread. initWebViewContainer must run before any load, because it sets the
 * activity, listener, JsApiManager and AppModuleBean that later calls use.
 */
package com.prideren.hybrid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jaeger.library.StatusBarUtil;
import com.prideren.android.utils.AppUtils;
import com.prideren.android.utils.EncodeUtils;
import com.prideren.android.utils.FileUtils;
import com.prideren.android.utils.LogUtils;
import com.prideren.android.utils.NetworkUtils;
import com.prideren.android.utils.ToastUtils;
import com.prideren.hybrid.R;
import com.prideren.hybrid.appmodule.model.AppModule;
import com.prideren.hybrid.appmodule.model.AppModuleCubeInfo;
import com.prideren.hybrid.appmodule.model.H5Event;
import com.prideren.hybrid.appmodule.util.AppModuleBean;
import com.prideren.hybrid.appmodule.util.AppModuleDownloadUtil;
import com.prideren.hybrid.bridge.YTWebView;
import com.prideren.hybrid.bridge.YTbridgeWebViewClient;
import com.prideren.hybrid.bridge.jsapi.manager.JsApiManager;
import com.prideren.hybrid.event.HideLoadingEvent;
import com.prideren.hybrid.event.UrlLoadFinished;
import com.prideren.hybrid.ui.widget.statusbar.StatusBarFontHelper;
import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;
import com.prideren.jsapi.lifecycle.ShowloadingLifecycleOwner;
import com.prideren.jsapi.listener.CommonJsListener;
import com.prideren.jsapi.proxy.JsApiActivityResultProxy;
import com.prideren.nativelayoutlib.NativeLayout;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The same instance is handed to YTWebView as page and client listener, to JsApiManager as JS
 * listener and result proxy, and to the activity lifecycle as observer.
 */
public class WebViewContainer extends LinearLayout implements YTWebView.WebViewListener, JsApiActivityResultProxy, CommonJsListener, YTbridgeWebViewClient.WebViewClientListener, GenericLifecycleObserver {
    private final static String TAG = "WebViewContainer";

    /**
     * The EventBus module handlers act only while loadType is LOAD_TYPE_H5_MODULE, so
     * loadUrl(String) switching to LOAD_TYPE_URL makes them ignore module events.
     */
    public final static int LOAD_TYPE_H5_MODULE = 1;
    public final static int LOAD_TYPE_URL = 2;

    protected FrameLayout toolbarContainer;
    /**
     * Set only by showToolbarByCubeInfo; hideToolbar and showHideNav change the toolbar's
     * visibility without updating this flag.
     */
    protected boolean actionBarShow = false;
    protected TextView titleTextView;
    protected TextView subTitleTextView;
    protected ImageView backImageView;
    protected ImageView closeImageView;
    protected TextView rightMenuTextView;
    protected ImageView rightMenuImageView;
    protected LinearLayout downloadProgressContainer;
    protected LinearLayout downloadFailedContainer;
    protected TextView reDownloadTextView;
    protected ImageView animationImageView;
    protected AnimationDrawable loadingAnimation;
    protected YTWebView ytWebView;

    /**
     * exit cancels the module download whenever this is not DOWNLOAD_PROGRESS_SUCCESS, so both the
     * downloading and the failed states lead to a cancel.
     */
    protected int downloadStatus;
    public final static int DOWNLOAD_PROGRESS_SUCCESS = 0;
    public final static int DOWNLOAD_PROGRESS_FAILED = 1;
    public final static int DOWNLOAD_PROGRESS_STATUS_DOWNLOADING = 2;

    protected NativeLayout nativeLayout;

    protected String h5Version;

    protected AppModuleBean appModuleBean;

    protected AppCompatActivity activity;

    protected String loadUrl;
    protected String h5Identifier;
    /**
     * When h5Identifier equals this, the last page needs a double back press to leave the app, and
     * module lookups for this identifier are replaced by AppModuleBean.enterH5AppModule.
     */
    protected String enterH5Identifier;
    protected AppModule appModule;
    protected AppModule enterH5Module;

    /**
     * Appended after "?" to the module's index URL when non-empty, so "a=1" gives index + "?a=1".
     */
    protected String webParams;

    /**
     * Becomes true once loadModuleWebInit has handed the index URL to the WebView; after that,
     * RefreshModuleChangeEvent no longer triggers an unzip.
     */
    protected boolean isLoad;

    protected String jsProcessBackFunc;
    /**
     * When this is 1, back presses call window.<jsProcessBackFunc>() and normal navigation is
     * skipped if the script returns "1".
     */
    protected int jsNeedProcessBackPress;

    protected JsApiInterface jsApiInterface;
    protected int jsRequestCode;

    protected WebViewContainerListener webViewContainerListener;
    protected JsApiManager jsApiManager;

    protected ShowloadingLifecycleOwner showloadingLifecycleOwner;

    protected BroadcastReceiver networkBroadcastReceiver;
    protected String networkChangFunc;

    protected int loadType;

    /**
     * Kept at 0 or 1 by showToolbarByCubeInfo; at 1, page progress and page finish leave the
     * loading overlay visible.
     */
    protected int keepLoading = 0;

    protected String rightMenuClickFunction;

    /**
     * executeRightMenuClick runs the script only when this is exactly 1.
     */
    protected int rightMenuClickable;

    public WebViewContainer(Context context) {
        super(context);
        init(context);
    }

    /**
     * The context must be an AppCompatActivity, because it is cast when NativeLayout is created;
     * any other context throws ClassCastException.
     */
    protected void init(final Context context) {
        setFocusable(true);
        // With attachToRoot true, inflate returns this container, so view.findViewById and
        // this.findViewById search the same tree.
        View view = LayoutInflater.from(context).inflate(R.layout.webview_container, this, true);
        toolbarContainer = view.findViewById(R.id.toolbarContainer);
        titleTextView = view.findViewById(R.id.titleTextView);
        subTitleTextView = view.findViewById(R.id.subTitleTextView);
        backImageView = view.findViewById(R.id.backImageView);
        closeImageView = view.findViewById(R.id.closeImageView);
        rightMenuTextView = view.findViewById(R.id.rightMenuTextView);
        rightMenuTextView.setClickable(true);
        rightMenuImageView = view.findViewById(R.id.rightMenuImageView);
        rightMenuImageView.setClickable(true);
        downloadProgressContainer = view.findViewById(R.id.downloadProgressContainer);
        downloadFailedContainer = view.findViewById(R.id.downloadFailedContainer);
        reDownloadTextView = view.findViewById(R.id.reDownloadTextView);
        animationImageView = findViewById(R.id.progressImageView);
        // The progressImageView drawable must be an AnimationDrawable, or this cast fails.
        loadingAnimation = (AnimationDrawable) animationImageView.getDrawable();
        ytWebView = view.findViewById(R.id.ytWebView);
        nativeLayout = new NativeLayout(ytWebView, (AppCompatActivity) context);
        ytWebView.setWebViewListener(this);
        ytWebView.setWebViewClientListener(this);
        backImageView.setClickable(true);
        backImageView.setOnClickListener(v -> {
            // The page's back handler runs first. The result arrives asynchronously, so the click
            // returns at once, and any result other than "1", including null, goes back one entry
            // or finishes the activity.
            if (jsNeedProcessBackPress == 1) {
                String fun = "window." + jsProcessBackFunc + "();";
                ytWebView.executeJavascript(fun, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (TextUtils.equals("1",value)) {
                            return;
                        } else {
                            goBack(-1);
                        }
                    }
                });
                return;
            }
            // Unlike the hardware back key, a missing history here calls exit(), which cancels a
            // pending download and records the close trace before finishing.
            if (ytWebView.canGoBack()) {
                goBack(-1);
                return;
            } else {
                exit();
            }
        });

        closeImageView.setOnClickListener(v -> {
            if (activity != null) {
                activity.finish();
            }
        });
        rightMenuTextView.setOnClickListener(v -> executeRightMenuClick());
        rightMenuImageView.setOnClickListener(v -> executeRightMenuClick());
        reDownloadTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadFailedContainer.setVisibility(GONE);
                downloadOrShowModule();
            }
        });
        // Registration happens at construction; unregistering happens on the activity's
        // ON_DESTROY, which this container observes only after initWebViewContainer.
        EventBus.getDefault().register(this);
        // The overlay is visible from construction until page progress, page finish, an unzip
        // success or a HideLoadingEvent hides it.
        loadingAnimation.start();
        downloadProgressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Both rightMenuClickFunction and rightMenuClickable come from changeRightMenu. A function
     * "onMenu" with clickable 1 runs "window.onMenu();", and any other clickable value does
     * nothing.
     */
    protected void executeRightMenuClick() {
        if (TextUtils.isEmpty(rightMenuClickFunction)) {
            return;
        }
        if (rightMenuClickable != 1) {
            return;
        }
        String fun = "window." + rightMenuClickFunction + "();";
        ytWebView.executeJavascript(fun, null);
    }

    @Override
    public void executeJavascript(String js) {
        // Empty or null scripts are dropped rather than passed to the WebView.
        if (TextUtils.isEmpty(js)) {
            return;
        }
        ytWebView.executeJavascript(js, null);
    }

    public YTWebView getYtWebView() {
        return ytWebView;
    }

    public void initWebViewContainer(String identifier, String version, String appId, String packageName, int appLogoId,
                                     String plugins, AppModule enterH5AppModule,
                                     AppCompatActivity activity, WebViewContainerListener webViewContainerListener,
                                     String entryH5Identifier, String params, Bundle arguments, ShowloadingLifecycleOwner showloadingLifecycleOwner) {
        enterH5Module = enterH5AppModule;
        this.activity = activity;
        // Observing the lifecycle here is what later delivers ON_DESTROY to onStateChanged for
        // cleanup.
        activity.getLifecycle().addObserver(this);
        this.webViewContainerListener = webViewContainerListener;
        this.showloadingLifecycleOwner = showloadingLifecycleOwner;
        // JsApiManager receives this container twice, as listener and as activity-result proxy,
        // plus the WebView and NativeLayout, so JS APIs can call back into the methods below.
        jsApiManager = new JsApiManager(activity.getApplication(), identifier, version, appId, this, packageName, appLogoId, entryH5Identifier, showloadingLifecycleOwner, this, ytWebView, nativeLayout, arguments);
        jsApiManager.loadJsApis(plugins);
        this.h5Identifier = identifier;
        this.enterH5Identifier = entryH5Identifier;
        this.webParams = params;
        ytWebView.setJsApiManager(jsApiManager);
        // The plugin id ties JS API calls to the module identifier, and setH5Identifier updates it
        // the same way.
        ytWebView.changePluginId(this.h5Identifier);
        appModuleBean = AppModuleBean.getInstance(activity.getApplication());
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }

    public void setH5Identifier(String h5Identifier) {
        this.h5Identifier = h5Identifier;
        ytWebView.changePluginId(h5Identifier);
    }

    public void setLoadUrl(String loadUrl) {
        this.loadUrl = loadUrl;
    }

    /**
     * Before initWebViewContainer, only the field is stored, and initWebViewContainer later
     * overwrites it with its own argument.
     */
    public void setShowloadingLifecycleOwner(ShowloadingLifecycleOwner showloadingLifecycleOwner) {
        if (jsApiManager != null) {
            jsApiManager.setShowloadingLifecycleOwner(showloadingLifecycleOwner);
        }
        this.showloadingLifecycleOwner = showloadingLifecycleOwner;
    }

    /**
     * 未升级模块的H5请求检查下载解压加载
     */
    public void loadH5(String identifier) {
        // Resetting the status and switching to module mode before the lookup lets the EventBus
        // handlers accept events for this module.
        downloadStatus = DOWNLOAD_PROGRESS_SUCCESS;
        this.h5Identifier = identifier;
        loadType = LOAD_TYPE_H5_MODULE;
        loadH5Module(identifier);
    }

    protected void loadH5Module(String identifier) {
        LogUtils.e(TAG, "loadModuleWeb");
        // An empty identifier or an unknown module finishes the activity. Both paths need
        // initWebViewContainer to have set the activity and appModuleBean.
        if (TextUtils.isEmpty(identifier)) {
            ToastUtils.showShort(getContext().getString(R.string.webview_h5_error_param));
            activity.finish();
            return;
        }
        appModule = appModuleBean.getAppModule(identifier);
        // The entry module is swapped for the shared AppModuleBean.enterH5AppModule instance, so
        // every container showing it uses the same record.
        if (appModule != null && TextUtils.equals(appModule.identifier, enterH5Identifier)) {
            appModule = AppModuleBean.enterH5AppModule;
        }
        if (appModule == null) {
            activity.finish();
            return;
        }
        webViewContainerListener.saveOpenH5Trace();
        titleTextView.setText(appModule.getName());
        downloadOrShowModule();
    }

    /**
     * 已经检查过模块是否升级，需要WebViewContainer 来下载和加载H5
     */
    public void loadAppModule(AppModule module) {
        // Prefers the stored record (or the shared entry module) so that downloadOrShowModule sees
        // its needUpgrade flag and version. With no stored record, the given module goes straight
        // to loadModuleWebInit, which exits if its index.html is missing.
        if (module == null) {
            activity.finish();
            return;
        }
        appModule = module;
        downloadStatus = DOWNLOAD_PROGRESS_SUCCESS;
        loadType = LOAD_TYPE_H5_MODULE;
        webViewContainerListener.saveOpenH5Trace();
        titleTextView.setText(module.getName());
        downloadStatus = DOWNLOAD_PROGRESS_SUCCESS;
        AppModule dbModule = appModuleBean.getAppModule(module.identifier);
        if (TextUtils.equals(module.identifier, enterH5Identifier)) {
            dbModule = AppModuleBean.enterH5AppModule;
        }
        if (dbModule != null) {
            appModule = dbModule;
            downloadOrShowModule();
        } else {
            loadModuleWebInit(module);
        }
    }

    /**
     * Deletes the module's unpacked directory on an IO thread, then starts the download and shows
     * the overlay on the main thread. Nothing here waits for the download; the H5Event subscribers
     * below react to posts for this module's identifier.
     */
    protected void downloadAppModule() {
        Maybe.create(new MaybeOnSubscribe<Object>() {
            @Override
            public void subscribe(MaybeEmitter<Object> emitter) throws Exception {
                AppModuleDownloadUtil.delAllFile(AppModuleBean.getModulePath(appModule.identifier, appModule.version));
                emitter.onSuccess(new Object());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        downloadStatus = DOWNLOAD_PROGRESS_STATUS_DOWNLOADING;
                        AppModuleDownloadUtil.getInstance(activity.getApplication()).downloadAppModule(appModule);
                        loadingAnimation.start();
                        downloadProgressContainer.setVisibility(View.VISIBLE);
                    }
                }, new Consumer<Throwable>() {
                    // If the deletion throws, this empty consumer drops the error and no download
                    // is started.
                    @Override
                    public void accept(Throwable throwable) {

                    }
                }
        );
    }

    /**
     * The order of checks matters: needUpgrade or a missing zip forces a download, an extracted
     * index.html loads directly, and a zip without index.html is unzipped. For example, a zip
     * present with no index.html shows the overlay and calls unzipAppModule.
     */
    protected void downloadOrShowModule() {
        if (appModule.needUpgrade) {
            downloadAppModule();
        } else {
            File zipFile = new File(AppModuleBean.getModuleZipPath(appModule.identifier, appModule.version));
            if (!zipFile.exists()) {
                downloadAppModule();
                return;
            }
            String indexFile = AppModuleBean.getModulePath(appModule.identifier, appModule.version) + "/index.html";
            File file = new File(indexFile);
            if (file.exists()) {
                loadModuleWebInit(appModule);
            } else {
                downloadStatus = DOWNLOAD_PROGRESS_STATUS_DOWNLOADING;
                loadingAnimation.start();
                downloadProgressContainer.setVisibility(View.VISIBLE);
                unzipAppModule(appModule);
            }
        }
    }

    protected void unzipAppModule(AppModule module) {
        // The success consumer does nothing. Loading continues only when an UnzipAppModuleSuccess
        // event for this module reaches onUnzipSuccess.
        Maybe.create(new MaybeOnSubscribe<Object>() {
            @Override
            public void subscribe(MaybeEmitter<Object> emitter) throws Exception {
                try {
                    AppModuleDownloadUtil.getInstance(activity.getApplication()).unzipModule(module);
                    emitter.onSuccess(new Object());
                } catch (Throwable e) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // showFailed compares its reason with "md5", so this message gets the
                        // generic prefix and is appended after two spaces.
                        showFailed(getContext().getString(R.string.webview_h5_unzip_failed));
                    }
                }
        );
    }

    /**
     * 模块下载成功或者已经下载了执行的加载
     */
    protected void loadModuleWebInit(AppModule module) {
        // If index.html is missing or any step of building and loading the URL throws, the
        // animation stops, isLoad stays false and exit() finishes the activity.
        downloadStatus = DOWNLOAD_PROGRESS_SUCCESS;
        String indexFile = AppModuleBean.getModulePath(module.identifier, module.version) + "/index.html";
        if (!FileUtils.isFileExists(indexFile)) {
            loadingAnimation.stop();
            isLoad = false;
            exit();
            return;
        }

        try {
            // showToolbarByCubeInfo reads the appModule field, not the argument. In
            // loadAppModule's no-record branch both refer to the same object.
            showToolbarByCubeInfo();
            h5Identifier = module.identifier;
            h5Version = module.version;
            closeImageView.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(webParams)) {
                loadUrl = AppModuleBean.getAppModuleIndexFile(module.identifier, module.version);
            } else {
                loadUrl = AppModuleBean.getAppModuleIndexFile(module.identifier, module.version) + "?" + webParams;
            }
            ytWebView.loadUrl(loadUrl, new HashMap<String, String>());
        } catch (Exception e) {
            loadingAnimation.stop();
            isLoad = false;
            exit();
            return;
        }
        // Reached only after ytWebView.loadUrl returned without throwing; both failure paths
        // return before this line.
        isLoad = true;
    }

    protected void showToolbarByCubeInfo() {
        if (appModule == null) {
            return;
        }
        AppModuleCubeInfo cubeInfo = appModule.getCubeInfo();
        if (cubeInfo == null) {
            // A missing cube info falls back to a default AppModuleCubeInfo, so the toolbar and
            // keepLoading follow that object's defaults.
            cubeInfo = new AppModuleCubeInfo();
        }
        // Only showNav 0 hides the toolbar; any other value shows it.
        if (cubeInfo.showNav == 0) {
            toolbarContainer.setVisibility(GONE);
            actionBarShow = false;
        } else {
            toolbarContainer.setVisibility(View.VISIBLE);
            actionBarShow = true;
        }
        keepLoading = cubeInfo.keepLoading;
        // Values other than 0 and 1 are clamped to 0. For example, 2 becomes 0, so the overlay
        // hides normally.
        if (keepLoading != 0 && keepLoading != 1) {
            keepLoading = 0;
        }
    }

    /**
     * Switches to URL mode so module events are ignored; the two-argument overload keeps the
     * current loadType.
     */
    public void loadUrl(String url) {
        loadUrl = url;
        loadType = LOAD_TYPE_URL;
        loadUrl(url, new HashMap<String, String>());
    }

    public void loadUrl(String url, Map<String, String> addtionalHttpHeaders) {
        loadUrl = url;
        ytWebView.loadUrl(loadUrl, addtionalHttpHeaders);
    }

    public void reload() {
        ytWebView.reload();
    }

    @Override
    public void receiveTitle(String title) {
        titleTextView.setText(title);
    }

    public void hideToolbar(boolean hide) {
        if (hide) {
            toolbarContainer.setVisibility(GONE);
        } else {
            toolbarContainer.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Window in milliseconds for the double back press that exits the app from the entry module.
     */
    protected final static long MIN_BACK_CLICK_DURATION = 2000;
    protected long lastClickback = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN of the back key is handled; every other event, and a back press in a
        // non-entry module with no history, falls through to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (jsNeedProcessBackPress == 1) {
                // As with the toolbar back icon, the event is consumed at once, and the
                // asynchronous script result decides whether goBack(-1) runs.
                String fun = "window." + jsProcessBackFunc + "();";
                ytWebView.executeJavascript(fun, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (TextUtils.equals("1",value)) {
                            return;
                        } else {
                            goBack(-1);
                        }
                    }
                });
                return true;
            }
            if (ytWebView.canGoBack()) {
                // Steps back in history directly, without the finish fallback that goBack(int)
                // has.
                ytWebView.goBack();
                return true;
            }
            if (TextUtils.equals(h5Identifier, enterH5Identifier)) {
                // Example: a first press at 10000 ms stores the time and shows the toast. A second
                // press at 11500 ms gives 1500 < 2000 and exits the app. A press at 13000 ms
                // instead gives 3000, so the stored time becomes 13000 and the toast shows again.
                if (lastClickback == 0) {
                    lastClickback = System.currentTimeMillis();
                    ToastUtils.showShort(getContext().getString(R.string.webview_h5_click_again_exit));
                    return true;
                } else {
                    long current = System.currentTimeMillis();
                    long duration = current - lastClickback;
                    if (duration < MIN_BACK_CLICK_DURATION) {
                        AppUtils.exitApp();
                        return false;
                    } else {
                        lastClickback = current;
                        ToastUtils.showShort(getContext().getString(R.string.webview_h5_click_again_exit));
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void loadProgressChanged(String url, int progress) {
        // At 99 or more with keepLoading 0 the overlay is hidden; with keepLoading 1 it stays
        // until onHideLoading.
        if (progress >= 99 && keepLoading == 0) {
            loadingAnimation.stop();
            downloadProgressContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public AppCompatActivity getActivity() {
        return activity;
    }

    @Override
    public void startActivityForResult(JsApiInterface jsApiInterface, Intent intent, int requestCode) {
        this.jsApiInterface = jsApiInterface;
        this.jsRequestCode = requestCode;
        webViewContainerListener.startActivityForResult(jsApiInterface, intent, requestCode);
    }

    @Override
    public void setJsApiInterface(JsApiInterface jsApiInterface) {
        this.jsApiInterface = jsApiInterface;
        webViewContainerListener.setJsApiInterface(jsApiInterface);
    }

    @Override
    public void setJsRequestCode(int jsRequestCode) {
        this.jsRequestCode = jsRequestCode;
        webViewContainerListener.setJsRequestCode(jsRequestCode);
    }

    @Override
    public void setNeedJsProcessBackPress(int isNeedProcessBackPress, String functionName) {
        jsNeedProcessBackPress = isNeedProcessBackPress;
        jsProcessBackFunc = functionName;
    }

    @Override
    public void startMonitorNetworkStatus(String function) {
        // Stopping first unregisters any earlier receiver, so at most one receiver from this
        // method is registered. A function "onNet" and status code c run "window.onNet(c);".
        stopMonitorNetworkStatus();
        this.networkChangFunc = function;
        networkBroadcastReceiver = NetworkUtils.startMonitorNetworkStatus(activity, new NetworkUtils.NetworkStatusChangedListener() {
            @Override
            public void onNetworkStatusChanged(NetworkUtils.NetworkType netStatus) {
                if (TextUtils.isEmpty(networkChangFunc)) {
                    return;
                }
                String funcStr = "window." + networkChangFunc + "(" + netStatus.getCode() + ");";
                ytWebView.executeJavascript(funcStr, null);
            }
        });
    }

    @Override
    public void stopMonitorNetworkStatus() {
        if (networkBroadcastReceiver == null) {
            return;
        }
        NetworkUtils.stopMonitorNetworkStatus(activity, networkBroadcastReceiver);
        // Clearing the function name turns any later callback into a no-op through the empty check
        // in the listener.
        networkChangFunc = "";
    }

    @Override
    public HashMap<String, String> userInfo() {
        return webViewContainerListener.userInfo();
    }

    @Override
    public void logout() {
        ytWebView.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                webViewContainerListener.logout();
            }
        });
    }

    @Override
    public void checkUpgrade() {
        ytWebView.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                webViewContainerListener.checkUpgrade();
            }
        });
    }

    @Override
    public void goBack(int backCount) {
        ytWebView.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (ytWebView.canGoBackOrForward(backCount)) {
                    ytWebView.goBackOrForward(backCount);
                } else {
                    activity.finish();
                }
            }
        });
    }

    @Override
    public String getToken() {
        return webViewContainerListener.getToken();
    }

    @Override
    public void exit() {
        ytWebView.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Cancels only while downloading or after a failure, since
                // DOWNLOAD_PROGRESS_SUCCESS means no download is pending.
                if (downloadStatus != DOWNLOAD_PROGRESS_SUCCESS) {
                    AppModuleDownloadUtil.getInstance(activity.getApplication()).cancelDownload(appModule);
                }
                webViewContainerListener.saveCloseH5Trace();
                activity.finish();
            }
        });
    }

    @Override
    public void reloadCurrentPage() {
        ytWebView.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }

    @Override
    public void changeLeftButtonIcon(int style, String icon) {
        ytWebView.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Styles 0 and 1 pick bundled back icons, 2 loads icon through Glide with ic_back
                // as placeholder and error, and 3 decodes icon as base64 image bytes. Any other
                // style leaves the icon unchanged.
                if (style == 0) {
                    backImageView.setImageResource(R.drawable.ic_back_black);
                }
                if (style == 1) {
                    backImageView.setImageResource(R.drawable.ic_back);
                }
                if (style == 2) {
                    RequestOptions options = RequestOptions.placeholderOf(R.drawable.ic_back)
                            .error(R.drawable.ic_back)
                            .fitCenter()
                            .dontAnimate();
                    Glide.with(activity).load(icon).apply(options).into(backImageView);
                }
                if (style == 3) {
                    // An empty string, bytes that BitmapFactory cannot decode (null bitmap) or any
                    // thrown error all fall back to ic_back.
                    if (TextUtils.isEmpty(icon)) {
                        backImageView.setImageResource(R.drawable.ic_back);
                    } else {
                        try {
                            byte[] decode = EncodeUtils.base64Decode(icon);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                            if (bitmap == null) {
                                backImageView.setImageResource(R.drawable.ic_back);
                            } else {
                                backImageView.setImageBitmap(bitmap);
                            }
                        } catch (Throwable e) {
                            backImageView.setImageResource(R.drawable.ic_back);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        LogUtils.d(TAG, "event: " + event.toString());
        // The observer is added in initWebViewContainer, so jsApiManager is already set when
        // ON_DESTROY arrives. Cleanup drops EventBus delivery, the network receiver, pending HTTP
        // requests and Rx disposables.
        if (event == Lifecycle.Event.ON_DESTROY) {
            EventBus.getDefault().unregister(WebViewContainer.this);
            stopMonitorNetworkStatus();
            jsApiManager.cancelAllHttpRequest();
            jsApiManager.clearDisposables();
        }

    }

    @Override
    public void showHideNav(int showNav) {
        ytWebView.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Only 1 shows the toolbar; any other value hides it, and actionBarShow is not
                // updated.
                if (showNav == 1) {
                    toolbarContainer.setVisibility(View.VISIBLE);
                } else {
                    toolbarContainer.setVisibility(GONE);
                }
            }
        });

    }

    @Override
    public void changeTitle(String title) {
        ytWebView.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(title);
            }
        });
    }

    @Override
    public void changeStatusBarTitleColor(int style) {
        ytWebView.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Style 0 passes true to setStatusBarMode and any other style passes false.
                if (style == 0) {
                    StatusBarFontHelper.setStatusBarMode(activity, true);
                } else {
                    StatusBarFontHelper.setStatusBarMode(activity, false);
                }
            }
        });
    }

    @Override
    public void changeStatusBarColor(int color) {
        ytWebView.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Uses StatusBarUtil.setColor with statusBarAlpha 0.
                StatusBarUtil.setColor(activity, color, 0);
            }
        });
    }

    @Override
    public void changeNavigationColor(int color) {
        ytWebView.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                toolbarContainer.setBackgroundColor(color);
            }
        });
    }

    @Override
    public void changeTitleColor(int color) {
        ytWebView.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                titleTextView.setTextColor(color);
            }
        });
    }

    @Override
    public void changeRightMenu(String nameStr, int colorInt, int clickable, String function) {
        // The fields are set on the calling thread before the UI update, so a click arriving in
        // between already uses the new function and clickable flag.
        rightMenuClickFunction = function;
        rightMenuClickable = clickable;
        ytWebView.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The text view is shown only for a non-empty name; rightMenuImageView is not
                // changed here.
                if (TextUtils.isEmpty(nameStr)) {
                    rightMenuTextView.setVisibility(GONE);
                } else {
                    rightMenuTextView.setVisibility(View.VISIBLE);
                }
                rightMenuTextView.setTextColor(colorInt);
                rightMenuTextView.setText(nameStr);
            }
        });
    }

    @Override
    public void showAbout(String about) {
        webViewContainerListener.showAbout(about);
    }

    @Override
    public void showModifyPwd() {
        webViewContainerListener.showModifyPwd();
    }

    /**
     * 当前模块解压成功后加载
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnzipSuccess(H5Event.UnzipAppModuleSuccess event) {
        if (event.getModule() == null) {
            return;
        }
        if (loadType != LOAD_TYPE_H5_MODULE) {
            return;
        }
        // 更新的不是当前的module
        if (!TextUtils.equals(event.getModule().identifier, appModule.identifier)) {
            return;
        }
        downloadStatus = DOWNLOAD_PROGRESS_SUCCESS;
        // keepLoading here still holds the value from an earlier showToolbarByCubeInfo call or its
        // initial 0; loadModuleWebInit refreshes it afterwards.
        if (keepLoading == 0) {
            downloadProgressContainer.setVisibility(View.GONE);
        }
        loadModuleWebInit(appModule);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(H5Event.RefreshModuleChangeEvent event) {
        if (appModule == null) {
            return;
        }
        if (loadType != LOAD_TYPE_H5_MODULE) {
            return;
        }
        if (event.getModule() != null && appModule.getIdentifier().equals(event.getModule().getIdentifier())) {
            // Once a load has begun, the module is not unzipped again. Otherwise needUpgrade is
            // cleared and the unzip runs, and its success event resumes loading.
            if (isLoad) { // 如果已经开始加载不在切换了
                return;
            }
            appModule.setNeedUpgrade(false);
            unzipAppModule(appModule);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(H5Event.RefreshModuleProgressEvent event) {
        if (appModule == null) {
            return;
        }
        if (loadType != LOAD_TYPE_H5_MODULE) {
            return;
        }
        // Progress for the current module is only logged; the overlay does not reflect a
        // percentage.
        if (event.getModule() != null && appModule.getIdentifier().equals(event.getModule().getIdentifier())) {
            LogUtils.d(TAG, "event.getProgress():" + event.getProgress());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(H5Event.RefreshModuleFailEvent event) {
        if (appModule == null) {
            return;
        }
        if (loadType != LOAD_TYPE_H5_MODULE) {
            return;
        }
        // A failure for the current module switches to the retry panel with the event's reason.
        if (appModule.getIdentifier().equals(event.getModule().getIdentifier())) {
            showFailed(event.reason);
        }
    }

    /**
     * Sets the failed status so exit cancels the download, swaps the overlay for the retry panel
     * (whose button calls downloadOrShowModule again), and reports a trace. For example, reason
     * "md5" yields the md5-specific text plus "  md5", while a null reason yields the generic text
     * plus two spaces.
     */
    protected void showFailed(String reason) {
        downloadStatus = DOWNLOAD_PROGRESS_FAILED;
        loadingAnimation.stop();
        downloadProgressContainer.setVisibility(View.GONE);
        downloadFailedContainer.setVisibility(View.VISIBLE);
        String failReason;
        if (TextUtils.equals("md5", reason)) {
            failReason = "下载H5失败,Md5不正确";
        } else {
            failReason = "下载H5失败";
        }
        String saveReason = failReason + "  " + (TextUtils.isEmpty(reason) ? "" : reason);
        webViewContainerListener.saveDownloadH5FailedTrace(saveReason);
    }

    @Override
    public void showNewH5(String identifier, String params, CompletionHandler completionHandler) {
        // Starts a new instance of the current activity class, passing the target module, this
        // container's entry identifier and the parameters as extras.
        Intent intent = new Intent(activity, activity.getClass());
        Bundle bundle = new Bundle();
        bundle.putString("LOAD_H5_IDENTIFIER_EXTRA", identifier);
        bundle.putString("ENTER_H5_IDENTIFIER_EXTRA", enterH5Identifier);
        bundle.putString("ENTER_H5_PARAM_EXTRA", params);
        intent.putExtras(bundle);
        ytWebView.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public void startActivityWithoutResult(Intent intent) {
        ytWebView.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public void onPageStarted(String url) {
    }

    @Override
    public void onPageFinished(String url) {
        Log.d(TAG, "PageFinished: " + url);
        // Hides the overlay only when it is still visible and keepLoading is 0, then posts
        // UrlLoadFinished for every finished page.
        if (downloadProgressContainer.getVisibility() == View.VISIBLE && keepLoading == 0) {
            loadingAnimation.stop();
            downloadProgressContainer.setVisibility(View.GONE);
        }
        EventBus.getDefault().post(new UrlLoadFinished());
    }

    /**
     * The host activity must forward its state callbacks here so that the WebView history survives
     * recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        ytWebView.saveState(outState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ytWebView.restoreState(savedInstanceState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideLoading(HideLoadingEvent hideLoadingEvent) {
        downloadProgressContainer.setVisibility(View.GONE);
    }

    /**
     * Implemented by the host. The trace methods are called when a module opens (loadH5Module,
     * loadAppModule), on exit, and from showFailed.
     */
    public interface WebViewContainerListener {
        void logout();

        void showAbout(String about);

        void showModifyPwd();

        void checkUpgrade();

        HashMap<String, String> userInfo();

        String getToken();

        void startActivityForResult(JsApiInterface jsApiInterface, Intent intent, int requestCode);

        void setJsApiInterface(JsApiInterface jsApiInterface);

        void setJsRequestCode(int requestCode);

        void saveOpenH5Trace();

        void saveCloseH5Trace();

        void saveDownloadH5FailedTrace(String msg);
    }

}
