/*
 * Keeps one lazily created manager that fetches the remote config through RemoteConfigManager,
 * retrying on a shared single-thread scheduler with delays taken in order from a sorted set of
 * seconds. The status listener built in the constructor ties the connection to this schedule:
 * LOGIN ends the retries, and CLOSE starts them again unless release() has run. Logout and
 * token-update requests go through the same scheduler. Static fields hold the delays and the
 * current future, so every call here and every ReConnectTask works on one shared schedule.
 */
package com.prideren.shakesdk;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;
import com.prideren.shakesdk.http.HttpClient;
import com.prideren.shakesdk.http.HttpResponseListener;
import com.prideren.shakesdk.http.api.Api;
import com.prideren.shakesdk.http.api.ConfigInfo;
import com.prideren.shakesdk.http.api.ConfigInfoListener;
import com.prideren.shakesdk.http.api.RemoteConfigManager;
import com.prideren.shakesdk.http.api.UrlUtil;
import com.prideren.shakesdk.util.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * ConnectManager 相关的职责都在这个类实现
 */
public class ConnectManager {

    /**
     * Set by getInstance() and cleared by stop(), so the next getInstance() after a stop builds a
     * manager with a fresh delay set.
     */
    private static volatile ConnectManager INSTANCE;
    // 设置一个变量，只要销毁connectmanager 都标记为 true
    private boolean release = false;


    /**
     * Returns null once release() has run.
     */
    public IShake.OnStatusChangeListener getConnectionListener() {
        return connectionListener;
    }

    private IShake.OnStatusChangeListener connectionListener = null;

    private ConnectManager() {
        // LOGIN stops all retries; CLOSE steps to the next delay, but only after doConnect() has
        // stored a listener and while release() has not run.
        connectionListener = ce -> {

            switch (ce) {
                case LOGIN:
                    stop();
                    break;
                case CLOSE:
                    boolean hasConfigInfoListener = configInfoListener != null;
                    LogUtil.d("ConnectManager 处理 close：release " + release + " configInfoListener is null :" + hasConfigInfoListener  );
                    if(configInfoListener != null && ! release) {
                        reConnect(configInfoListener);
                    }
                    break;
                default:

            }
        };
        namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("reConnect-pool-%d").build();

        // One worker thread, so retry attempts, logout and token updates run one at a time. A
        // manager made after stop() keeps using it.
        if (executorService == null) {
            executorService = new ScheduledThreadPoolExecutor(1, namedThreadFactory);
        }
        //设置重连时间  最小间隔，最大间隔
        reConnTime = new TreeSet<>();
        // Sorted ascending, so pollFirst() in reConnect() yields 5, 10, 20, 35 and then 60 in
        // turn.
        reConnTime.add(5);
        reConnTime.add(10);
        reConnTime.add(20);
        reConnTime.add(35);
        reConnTime.add(60);
    }

    public static final ConnectManager getInstance() {
        if (INSTANCE == null) {
            // Double-checked locking on the volatile INSTANCE, which takes the lock only while no
            // instance exists.
            synchronized (RemoteConfigManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ConnectManager();
                }
            }
        }
        return INSTANCE;
    }

    private static TreeSet<Integer> reConnTime;
    private static ThreadFactory namedThreadFactory;
    private static ScheduledExecutorService executorService;
    /**
     * The pending fetch: one-shot from doConnect(), repeating from reConnect(); ReConnectTask
     * checks it to decide whether a received config still counts.
     */
    private static ScheduledFuture scheduledFuture;

    /**
     * Clearing the delays means a later reConnect() only cancels and schedules nothing.
     */
    public void stop() {
        if((scheduledFuture != null) && !scheduledFuture.isCancelled()) {
            scheduledFuture.cancel(true);
        }
        if(reConnTime != null && reConnTime.size() > 0) {
            reConnTime.clear();
        }

        INSTANCE = null;
    }

    /**
     * The release flag blocks any further CLOSE retries, and dropping the status listener makes
     * getConnectionListener() return null.
     */
    public void release(final ShakeContext shakeContext, final String appId, final String clientId, String packageName, String appKey){

        LogUtil.d("ConnectManager release");
        release = true;
        connectionListener = null;
        // Read now: ShakeClient.release() clears the context right after this task is queued.
        final String ytUserAgent = shakeContext == null ? null : shakeContext.getYtUserAgent();
        // Queued with no delay on the single worker, so the logout runs after any retry task that
        // is already running.
        executorService.schedule(() -> {
            // 发送退出登录
            Map<String, String> parameters = new HashMap(3);
            parameters.put("clientId", clientId);
            HttpClient.request(parameters, UrlUtil.getUrl(Api.LOGOUT), "get", ytUserAgent,  packageName,   appId,   appKey, null);
        }, 0, TimeUnit.MILLISECONDS);

    }

    /**
     * Lets CLOSE events trigger retries again after a release().
     */
    public void init(){
        release = false;
    }

    private ConfigInfoListener configInfoListener;

    /**
     * Interrupts a running fetch as well as a pending one.
     */
    public synchronized void  reSet() {
        if(scheduledFuture != null) {
            scheduledFuture.cancel(true);
            LogUtil.d("==============  reSet ================");
        }
    }

    /**
     * Remembers the listener for later CLOSE retries and runs one fetch at once.
     */
    public synchronized void doConnect(ConfigInfoListener configInfoListener){
        reSet();
        this.configInfoListener = configInfoListener;
        scheduledFuture = executorService.schedule(new ReConnectTask(configInfoListener), 0, TimeUnit.SECONDS);
    }

    /**
     * Each call uses up one delay, for example 5 as the first wait and 10 as the repeat interval,
     * then 10 and 20, and so on. When 60 is taken and no delay is left, the listener gets
     * "NOT_GET_CONFIG_INFO" instead.
     */
    private static synchronized void reConnect(ConfigInfoListener configInfoListener) {
        scheduledFuture.cancel(false);
        if (reConnTime.size() > 0) {
            final long firstTime = reConnTime.pollFirst();
            if (reConnTime.size() > 0) {
                final long secondTime = reConnTime.first();
                scheduledFuture = executorService.scheduleWithFixedDelay(new ReConnectTask(configInfoListener), firstTime, secondTime, TimeUnit.SECONDS);
            } else {
                configInfoListener.onError("NOT_GET_CONFIG_INFO");
            }
        }
    }


    /**
     * Runs one config fetch and forwards its outcome to the client's listener, which it holds.
     */
    static class ReConnectTask implements Runnable {
        public ReConnectTask(ConfigInfoListener configInfoListener) {
            this.configInfoListener = configInfoListener;
        }

        ConfigInfoListener configInfoListener;

        @Override
        public void run() {

            // 利用retry 机制
            RemoteConfigManager.getInstance().getRemoteConfig(new ConfigInfoListener() {
                @Override
                public void onError(String error) {
                    LogUtil.d("remote config manager error: " + error);
                    // The client's listener acts on "403", an expired session.
                    configInfoListener.onError(error);
                    // A failed fetch moves the schedule one step further, so repeated failures
                    // lengthen the wait until the delays run out.
                    reConnect(configInfoListener);

                }

                @Override
                public void onRevConfigInfo(ConfigInfo configInfo) {

                    LogUtil.d("remote config manager get configInfo: " + new Gson().toJson(configInfo));
                    // A result that arrives after the schedule was cancelled is dropped without
                    // telling the client.
                    if (scheduledFuture.isCancelled()) {

                    } else {
                        // Stops further repeats but lets the task that is already running finish.
                        scheduledFuture.cancel(false);
                        if(reConnTime == null ) {
                            reConnTime = configInfo.reconnTime;
                        }
                        configInfoListener.onRevConfigInfo(configInfo);
                    }

                }

                @Override
                public void onHttpStatusChanged(String url, int status) {
                    // Status codes are passed on unchanged, whether the fetch goes on to succeed
                    // or fail.
                    configInfoListener.onHttpStatusChanged(url, status);
                }
            });

        }

    }

    /**
     * Runs right away on the shared worker, so it can wait behind a retry or logout task.
     */
    public void updateToken(String token, int deviceType, final String clientId, final String ua,
                            final String packageName, final String appId,  final String appKey, final HttpResponseListener listener) {
        executorService.execute(() -> {
            Map<String,String> parameters = new HashMap(3);
            parameters.put("token", token);
            parameters.put("clientId", clientId);
            parameters.put("platform", "2");
            // Request parameters are all strings, so the device type is turned into its decimal
            // text.
            parameters.put("deviceType", deviceType + "");
            HttpClient.request(parameters, UrlUtil.getUrl(Api.UPDATE_TOKEN), "get", ua, packageName, appId, appKey, listener);
        });

    }

}
