/*
 * Lets a web page start, keep alive and stop a native push connection and receive pushed messages
 * as JavaScript calls. init builds the push configuration and registers this object for activity
 * lifecycle events; openPush opens the connection after a one-second delay and answers with the
 * client id; closePush shuts it and stops reconnection. Once the page's own open has succeeded, a
 * five-second RxJava loop, started on resume or when the connection closes, reopens it whenever
 * the network is up and the connection is down. Received and clicked messages reach the page
 * through the inner listeners as calls to the function names given to openPush.
 */
package com.prideren.mobile.android;

import android.app.Application;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;
import com.prideren.android.push.PushConfig;
import com.prideren.android.push.PushManager;
import com.prideren.android.push.PushMessage;
import com.prideren.android.push.listener.IPushListener;
import com.prideren.android.push.listener.ISwitchListener;
import com.prideren.android.utils.AppUtils;
import com.prideren.android.utils.YtuserAgentUtils;
import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;
import com.prideren.jsapi.listener.ApplicationCreateListener;
import com.prideren.jsapi.util.ConfigUtil;
import com.prideren.shakesdk.util.SystemUtil;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 用户推送
 */
public class MpisPush extends JsApiInterface implements ApplicationCreateListener, LifecycleObserver {

    /**
     * Accepts one or more dot-separated identifiers such as "app.push.onMessage"; a value like
     * "f();alert(1)" fails, so a callback name from the page can only name a function and cannot
     * add other script to the call built in PushListener.
     */
    private static final Pattern CALLBACK_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    private static boolean isCallbackName(String name) {
        return name != null && CALLBACK_NAME.matcher(name).matches();
    }

    /**
     * Returned by onShowNotification for every message; each init resets it to false unless the
     * page passes showNotification.
     */
    private boolean showNotification;
    /**
     * Set by closePush and cleared by openPush; while it is set, resume and destory leave the
     * connection alone.
     */
    private boolean closePush;
    /**
     * Last id from an open callback, emptied on every close; openPush replies with it at once only
     * while it is non-empty and the manager reports the open succeeded.
     */
    private String clientId;
    private String onMessageClicked;
    private String onMessageReceived;
    /**
     * Handler of the latest openPush that had to wait; every later successful open, reconnects
     * included, answers it again with the new id until destory clears it.
     */
    private CompletionHandler pushHandler;
    private PushManager pushManager;
    /**
     * True from the page's first successful open until closePush; startTimer does nothing while it
     * is false, so no reconnection happens before that open.
     */
    private boolean initJsPush;
    private Disposable reConnectTimer;
    /**
     * The old loop is disposed in every case, so false just stops reconnection and true restarts
     * it rather than adding a second loop.
     */
    private void startTimer(boolean start) {
        if (reConnectTimer != null) {
            reConnectTimer.dispose();
        }
        if (!start) {
            return;
        }
        if (!initJsPush) {
            return;
        }
        // Ticks at once and then every five seconds on its own thread, e.g. at 0 s, 5 s and 10 s,
        // until a successful open or closePush stops it.
        reConnectTimer =  Observable
                .interval(0, 5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Offline ticks are skipped without ending the loop, so reconnection picks
                        // up on the first tick after the network returns.
                        if (!SystemUtil.isNetworkConected(activityResultProxy.getActivity())) {
                            return;
                        }
                        openNativePush(false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
        addDisposable(reConnectTimer);
    }


    /**
     * Checks the connection as soon as the activity returns to the foreground, because the first
     * tick has no delay; still does nothing unless the page opened push.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume(){
        if (!closePush) {
            startTimer(true);
        }
    }


    /**
     * Removes the observer so no more events arrive; unless the page closed push, an open without
     * a listener is requested when the connection is down, and pushHandler is cleared so later
     * opens stop answering the page.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destory(){
        if (activityResultProxy != null && activityResultProxy.getActivity() != null) {
            activityResultProxy.getActivity().getLifecycle().removeObserver(this);
        }
        if (!closePush) {
            openNativePush(true);
        }
        pushHandler = null;
    }

    /**
     * Options absent from json keep defaults: appKey falls back to the hybrid config, isDebug and
     * playSound default to true, showNotification to false; any exception is passed to failed.
     */
    @JavascriptInterface
    public void init(JSONObject json, CompletionHandler completionHandler) {
        try {
            String appKey = "";
            if (json.has("appKey")) {
                appKey = json.getString("appKey");
            }
            if (TextUtils.isEmpty(appKey)) {
                appKey = ConfigUtil.getInstance().getConfig("comm_config_hybrid", "appKey");
            }
            boolean isDebug = true;
            if (json.has("isDebug")) {
                isDebug = json.getBoolean("isDebug");
            }
            boolean playSound = true;
            if (json.has("playSound")) {
                playSound = json.getBoolean("playSound");
            }
            showNotification = false;
            if (json.has("showNotification")) {
                showNotification = json.getBoolean("showNotification");
            }
            LogUtils.d("推送 init appKey = " + appKey + " isDebug = " + isDebug);
            pushManager = PushManager.getInstance();
            PushConfig pushConfig = new PushConfig.Builder()
                    .appVersion(AppUtils.getAppVersionName())
                    .userAgent(YtuserAgentUtils.getYtUserAgent(application))
                    .debug(isDebug)
                    .setShowLog(true)
                    .appKey(appKey)
                    .appId(appId)
                    .setPlaySound(playSound)
                    .packageName(packageName)
                    .uMengAppKey(ConfigUtil.getInstance().getConfig("push", "umengKey"))
                    .uMengPushSecret(ConfigUtil.getInstance().getConfig("push", "umengPushSecret"))
                    .xiaoMiAppId(ConfigUtil.getInstance().getConfig("push", "xiaomiId"))
                    .xiaoMiAppKey(ConfigUtil.getInstance().getConfig("push", "xiaomiKey"))
                    .notificationGroup(false)
                    .setNotifyIcon(appLogoResId)
                    .setPushListener(new PushListener())
                    .build();
            pushManager.init(application, pushConfig);
            // This registration is what lets resume and destory run, so neither runs until init
            // has succeeded.
            activityResultProxy.getActivity().getLifecycle().addObserver(this);
            completionHandler.success();
        } catch (Exception e) {
            completionHandler.failed(e.getMessage());
        }
    }

    @JavascriptInterface
    public void openPush(JSONObject json, CompletionHandler completionHandler) {
        // Cleared first, so resume and destory treat push as wanted again even if the rest of this
        // call fails.
        closePush = false;
        try {
            if (json.has("onMessageReceived")) {
                onMessageReceived = json.getString("onMessageReceived");
            }

            if (json.has("onMessageClicked")) {
                onMessageClicked = json.getString("onMessageClicked");
            }

            LogUtils.d("推送 openPush onMessageReceived = " + onMessageReceived + " onMessageClicked = " + onMessageClicked);
            // Already-open case: the page gets the known client id and no new open is scheduled.
            if (pushManager.isPushOpenSuccess() && !TextUtils.isEmpty(clientId)) {
                completionHandler.success(clientId);
                return;
            }
            pushHandler = completionHandler;
            final ISwitchListener switchListener = new ISwitchListener() {
                @Override
                public void onOpen(String clientId) {
                    MpisPush.this.clientId = clientId;
                    if (pushHandler != null) {
                        pushHandler.success(clientId);
                    }
                    // Set only here, which enables the reconnect loop from now on; the loop is
                    // stopped because the connection is up.
                    initJsPush = true;
                    startTimer(false);
                }

                @Override
                public void onClosed(boolean isNormal) {
                    clientId = "";
                    startTimer(true);
                }
            };
            // A pending delayed open from an earlier call is cancelled, so several calls within
            // one second lead to a single open on the manager.
            if (openDisposable != null) {
                openDisposable.dispose();
            }
            openDisposable = Observable.timer(1, TimeUnit.SECONDS)
                    .observeOn(Schedulers.newThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            pushManager.openPush(switchListener);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {

                        }
                    });
            addDisposable(openDisposable);
        } catch (Throwable e) {
            completionHandler.failed(e.getMessage());
        }
    }

    private Disposable openDisposable;

    /**
     * When the manager reports a connection whose client is not closed, nothing is opened and the
     * loop stops; otherwise an open is requested.
     */
    private void openNativePush(boolean force) {
        if (PushManager.getInstance().isPushConnect()) {
            if (!PushManager.getInstance().getShakeClient().isClosed()) {
                startTimer(false);
                return;
            }
        }
        ISwitchListener switchListener = new ISwitchListener() {
            @Override
            public void onOpen(String clientId) {
                MpisPush.this.clientId = clientId;
                if (pushHandler != null) {
                    pushHandler.success(clientId);
                }
                startTimer(false);
            }

            @Override
            public void onClosed(boolean isNormal) {
                clientId = "";
                startTimer(true);
            }
        };
        // force comes only from destory: the open has no listener, so no handler is answered and
        // the loop is not restarted on close.
        if (force) {
            pushManager.openPush(null);
        } else {
            pushManager.openPush(switchListener);
        }
    }

    /**
     * The page is answered only from the close listener, once the manager reports the connection
     * closed.
     */
    @JavascriptInterface
    public void closePush(JSONObject json, final CompletionHandler completionHandler) {
        closePush = true;
        initJsPush = false;
        // Neither the reconnect loop nor a delayed open may reopen what the page closed.
        startTimer(false);
        if (openDisposable != null) {
            openDisposable.dispose();
        }
        pushManager.closePush(new ISwitchListener(){

            @Override
            public void onOpen(String clientId) {
                MpisPush.this.clientId = clientId;
            }

            @Override
            public void onClosed(boolean isNormal) {
                clientId = "";
                completionHandler.success();
            }

        });
    }

    @Override
    public void onApplicationCreate(Application application) {

    }

    /**
     * 推送监听
     */
    private class PushListener extends AbsPushListener {

        /**
         * Does nothing unless openPush supplied a well-formed name; for "app.onMsg" the page runs
         * "window.app.onMsg({...});" with the message serialized by Gson, or with null when the
         * message is null.
         */
        @Override
        void onMessageReceived(PushMessage pushMessage) {
            if (TextUtils.isEmpty(onMessageReceived) || !isCallbackName(onMessageReceived)) {
                return;
            }
            if (null != commonJsListener) {
                commonJsListener.executeJavascript("window." + onMessageReceived + "(" + new Gson().toJson(pushMessage) + ");");
            }
        }

        @Override
        void onMessageClicked(PushMessage pushMessage) {
            if (TextUtils.isEmpty(onMessageClicked) || !isCallbackName(onMessageClicked)) {
                return;
            }
            if (null != commonJsListener) {
                commonJsListener.executeJavascript("window." + onMessageClicked + "(" + new Gson().toJson(pushMessage) + ");");
            }
        }

        @Override
        public void onReceiveClientId(String clientId) {

        }
    }


    /**
     * 推送消息监听
     */
    private abstract class AbsPushListener implements IPushListener {

        /**
         * 推送消息到达
         * @param pushMessage
         */
        abstract void onMessageReceived(PushMessage pushMessage);
        /**
         * 推送消息点击
         * @param pushMessage
         */
        abstract void onMessageClicked(PushMessage pushMessage);

        /**
         * This callback carries no message, so the clicked callback runs with null as its
         * argument.
         */
        @Override
        public void onUMengOfflineMessageClick() {
            onMessageClicked(null);
        }

        @Override
        public void onGetUMengDeviceToken(String deviceToken) {

        }



        /**
         * Online and channel messages and clicks all route into the two abstract methods, so
         * PushListener decides delivery in one place.
         */
        @Override
        public void onShakeMessageReceived(PushMessage pushMessage) {
            onMessageReceived(pushMessage);
        }

        @Override
        public int getNotificationId(PushMessage pushMessage) {
            return 0;
        }

        @Override
        public String getNotificationGroupKey(PushMessage pushMessage) {
            return null;
        }

        @Override
        public int getNotificationGroupId(PushMessage pushMessage) {
            return 0;
        }

        /**
         * Follows the showNotification option from init, the same for every message.
         */
        @Override
        public boolean onShowNotification(PushMessage pushMessage) {
            return showNotification;
        }

        @Override
        public void onShakeMessageClick(PushMessage pushMessage) {
            onMessageClicked(pushMessage);
        }

        @Override
        public void onUMengOnlineMessageReceived(PushMessage pushMessage) {
            onMessageReceived(pushMessage);
        }

        @Override
        public void onUMengOnlineMessageClick(PushMessage pushMessage) {
            onMessageClicked(pushMessage);
        }
    }
}
