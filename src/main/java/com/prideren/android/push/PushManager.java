/*
 * Joins two push channels into one controller: the Umeng push agent, with Xiaomi and Huawei
 * registration, and a Shake long-connection client. init stores the config, sets up the sound
 * pool, registers with EventBus and the process lifecycle, and initializes Umeng if needed. It
 * then attaches message and click handlers that turn each UMessage into a PushMessage for the
 * configured listener. openPush rebuilds the long connection for a target id; when a client id
 * arrives it tells the listeners, uploads the Umeng token once and registers a broadcast receiver.
 * init or initOnlyUMeng must run before openPush, closePush or onAppStart, because they
 * dereference pushConfig and mContext.
 */
package com.prideren.android.push;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.Utils;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.prideren.android.push.event.ISwitchEvent;
import com.prideren.android.push.listener.ISwitchListener;
import com.prideren.android.push.util.Rom;
import com.prideren.shakesdk.IShake;
import com.prideren.shakesdk.ShakeClient;
import com.prideren.shakesdk.connection.ReceiveClientIdListener;
import com.prideren.shakesdk.http.HttpResponseListener;
import com.prideren.shakesdk.processor.ErrorPacketProcessor;
import com.prideren.shakesdk.processor.packet.request.BasePushProcessor;
import com.prideren.shakesdk.protocol.Packet;
import com.prideren.shakesdk.protocol.proto.Push;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 推送SDK 对外提供的总Controller类
 */
public class PushManager {
    /**
     * Lazily created by getInstance, together with the static lifecycleListener.
     */
    private static PushManager single = null;

    /**
     * Set by init, initOnlyUMeng and justInitUmengWithKeys. It is the context for the Shake
     * client, the PushAgent lookups, receiver registration and the process-name checks.
     */
    private Application mContext;

    private NotificationUtil notificationUtil;
    private PushConfig pushConfig;
    private PushAgent mPushAgent;
    private IShake shakeClient;
    /**
     * Receives open and close results. openPush replaces it except on reconnect, and closePush
     * always replaces it. The EventBus handler and the CLOSE connection status both report to it.
     */
    private ISwitchListener switchListener;

    /** 是否初始化成功，即init方法是否调用完成*/
    public boolean isInitSuccess = false;

    /**
     * Becomes true only when a token upload gets a response. While it is false, each Umeng
     * register success (once a Shake client exists) and each received client id tries
     * uploadDeviceToken again.
     */
    public boolean updateToken = false;

    public static final String INTENT_ACTION = "com.prideren.mobile.push.clickOpenActivity";
    //推送意图中的Key，根据这些key取出Extras中的数据
    public static final String INTENT_NOTIFICATION_TITLE = "notification_title";
    public static final String INTENT_NOTIFICATION_CONTENT = "notification_content";
    public static final String INTENT_NOTIFICATION_ID = "notification_id";

    public static final String INTENT_NOTIFICATION_BIZ = "notification_biz";

    /**
     * True only while the long connection is in LOGIN state; every other status sets it false.
     */
    private boolean pushConnect = false;
    /**
     * Set by the LOGIN and CLOSE statuses and never reset in this class.
     */
    private boolean pushOpenSuccess = false;

    /**
     * Guards registerReceiver so the receiver is registered at most once until unRegisterReceiver
     * clears it.
     */
    private boolean registerPushBroadcast = false;
    private PushBroadcastReceiver netWorkStateReceiver;
    /**
     * Rebuilt on every init, after the previous pool is released.
     */
    private SoundPool soundPool;

    /**
     * Set only when justInitUmengWithKeys got all its keys; init reads it so Umeng is set up only
     * once.
     */
    private boolean umengInited = false;

    private PushManager() {

    }

    /**
     * Uses double-checked locking on the class. The lifecycle listener is created only alongside
     * the first instance.
     */
    public static PushManager getInstance() {
        if (single == null) {
            synchronized (PushManager.class) {
                if (single == null) {
                    single = new PushManager();
                    lifecycleListener = new AppLifecycleListener();
                }
            }
        }
        return single;
    }

    /**
     * Returns false until init has added the observer and an ON_START has arrived.
     */
    public boolean isAppForeground(){
        if (lifecycleListener==null){
            return false;
        }
        return lifecycleListener.isAppForeground();
    }

    private static AppLifecycleListener lifecycleListener;

    /**
     * Tracks whether the process is in the foreground. It is updated by process-lifecycle ON_START
     * and ON_STOP once init adds it as an observer.
     */
    public static class AppLifecycleListener implements LifecycleObserver {
        private boolean appForeground = false;
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onAppBackgrounded() {
            appForeground = false;
            LogUtils.w("appForeground:" + appForeground);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onAppForegrounded() {
            appForeground = true;
            LogUtils.d("appForeground:" + appForeground);
        }

        public boolean isAppForeground(){
            return appForeground;
        }
    }

    /**
     * 仅初始化友盟,不初始化推送
     * @param context
     * @param appKey
     * @param pushSecret
     * @param xiaoMiAppId
     * @param xiaoMiAppKey
     * @param isDebug
     */
    public void justInitUmengWithKeys(Application context, String appKey, String pushSecret,
                                   String xiaoMiAppId, String xiaoMiAppKey, boolean isDebug) {
        // mContext is stored before validation, so it is kept even when the method returns early.
        mContext = context;
        // Any missing key returns silently. Umeng then stays uninitialized, mPushAgent stays null
        // and umengInited stays false, so a later init calls this method again.
        if (context == null || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(pushSecret)
                || TextUtils.isEmpty(xiaoMiAppId) || TextUtils.isEmpty(xiaoMiAppKey)) {
            return;
        }

        //日志开关
        UMConfigure.setLogEnabled(isDebug);
        //初始化
        UMConfigure.init(context, appKey, "Umeng", UMConfigure.DEVICE_TYPE_PHONE, pushSecret);

        //小米
        MiPushRegistar.register(context, xiaoMiAppId, xiaoMiAppKey);

        //华为
        HuaWeiRegister.register(context);

        // Kept in a field so init can configure it and attach handlers, all guarded by a null
        // check.
        mPushAgent = PushAgent.getInstance(context);
        // 注册推送服务 每次调用register方法都会回调该接口
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                LogUtils.d("推送  友盟DeviceToken = " + deviceToken);
                // An empty token from the callback is replaced by the agent's stored registration
                // id.
                if (StringUtils.isEmpty(deviceToken)){
                    if (mPushAgent != null) {
                        deviceToken = mPushAgent.getRegistrationId();
                    } else {
                        deviceToken = "";
                    }
                }
                if (pushConfig != null && pushConfig.getPushListener() != null) {
                    pushConfig.getPushListener().onGetUMengDeviceToken(deviceToken);
                }
                // The upload runs here only if the Shake client already exists. Otherwise
                // onReceiveClientId in openPush performs it later.
                if (!updateToken && shakeClient != null) {
                    uploadDeviceToken();
                }
            }

            @Override
            public void onFailure(String code, String message) {
                LogUtils.d("推送  获取友盟DeviceToken失败 = " + code + " " + message);
            }
        });
        umengInited = true;
    }

    /**
     * Stores the config before delegating, so the register callback can reach the config's push
     * listener.
     */
    public void initOnlyUMeng(Application context, PushConfig config){
        if (context == null || config == null) {
            throw new RuntimeException("Application and PushConfig can not be null");
        }
        mContext = context;
        this.pushConfig = config;
        mContext = context;
        justInitUmengWithKeys(context, pushConfig.getuMengAppKey(), pushConfig.getuMengPushSecret(),
                pushConfig.getXiaoMiAppId(), pushConfig.getXiaoMiAppKey(),
                pushConfig.isDebug());
    }

    /**
     * 初始化参数
     * @param context
     * @param config
     */
    public void init(Application context, PushConfig config) {
        // Throws on null arguments instead of returning, unlike justInitUmengWithKeys.
        if (context == null || config == null) {
            throw new RuntimeException("Application and PushConfig can not be null");
        }
        mContext = context;
        this.pushConfig = config;
        if (soundPool != null) {
            soundPool.release();
        }
        // A single-stream pool holds the configured notification sound; playMessageSound plays it.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundPool.load(context, pushConfig.getSoundResourceId(), 1);
        if (config.isDebug()) {
            LogUtils.getConfig().setBorderSwitch(true)
                    .setConsoleSwitch(true)
                    .setLogSwitch(true);
        }
        // The guard makes repeated init calls safe, because EventBus rejects registering the same
        // subscriber twice.
        if (EventBus.getDefault().isRegistered(this) == false) {
            EventBus.getDefault().register(this);
        }
        // Because init runs on an instance, getInstance has already created lifecycleListener, so
        // the observer added here is not null.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleListener);
        // Umeng has to be initialised here because the mPushAgent calls below depend on it. Without
        // its keys there is no agent, and only the long connection pushes.
        if (umengInited == false) {
            initOnlyUMeng(context, this.pushConfig);
        }
        if (mPushAgent != null) {
            // These agent settings are skipped when the Umeng keys were incomplete and no agent
            // exists.
            mPushAgent.setNotificaitonOnForeground(pushConfig.isUMengNotificaitonOnForeground());
            //设置 最多显示通知数
            mPushAgent.setDisplayNotificationNumber(5);
            //默认开启声音
            mPushAgent.setNotificationPlaySound(1);
            mPushAgent.setPushCheck(pushConfig.isDebug());
        }
        notificationUtil = new NotificationUtil(context);
        // Builds a PushMessage from the notification, reading biz from the extra map when present.
        // It tells the listener first, then asks whether to show it; if yes, it may play the sound
        // and posts the notification. Nothing is shown when onShowNotification returns false.
        UmengMessageHandler messageHandler = new UmengMessageHandler() {

            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg) {
                // 友盟接受到通知
                LogUtils.d("推送  友盟收到通知 dealWithNotificationMessage");
                PushMessage pushMessage = new PushMessage();
                pushMessage.id = msg.msg_id;
                pushMessage.title = msg.title;
                pushMessage.text = msg.text;
                if (msg.extra != null) {
                    pushMessage.biz = msg.extra.get("biz");
                }
                // The config must supply a push listener, because it is dereferenced here without
                // a null check.
                pushConfig.getPushListener().onUMengOnlineMessageReceived(pushMessage);
                boolean showNotification = pushConfig.getPushListener().onShowNotification(pushMessage);
                if (showNotification) {
                    if (pushConfig.isPlaySound()){
                        playMessageSound();
                    }
                    notificationUtil.sendNotification(pushMessage, pushConfig.getPushListener(), pushConfig.isPlaySound());
                }
            }
        };
        if (mPushAgent != null) {
            mPushAgent.setMessageHandler(messageHandler);
        }
        //手机发出通知 点击通知后的回调注。UmengNotificationClickHandler为sdk 提供的默认实现，
        // 用户也可以根据这个类来集成自己的逻辑。
        UmengNotificationClickHandler mNotificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void handleMessage(Context context, UMessage msg) {
                // Calling super first keeps the Umeng default click handling before the listener
                // is told.
                super.handleMessage(context, msg);
                LogUtils.d("推送  友盟在线推送通知栏点击 UmengNotificationClickHandler handleMessage");
                PushMessage pushMessage = new PushMessage();
                pushMessage.id = msg.msg_id;
                pushMessage.title = msg.title;
                pushMessage.text = msg.text;
                if (msg.extra != null) {
                    pushMessage.biz = msg.extra.get("biz");
                }
                pushConfig.getPushListener().onUMengOnlineMessageClick(pushMessage);
            }
        };
        if (mPushAgent != null) {
            mPushAgent.setNotificationClickHandler(mNotificationClickHandler);
        }

        //初始化成功
        isInitSuccess = true;
    }

    public boolean isPushConnect() {
        return pushConnect;
    }

    public boolean isPushOpenSuccess() {
        return pushOpenSuccess;
    }

    /**
     * Needs mContext from an earlier init.
     */
    public void onAppStart() {
        PushAgent.getInstance(mContext).onAppStart();
    }

    public PushConfig getPushConfig() {
        return pushConfig;
    }

    /**
     * 开启推送
     *
     * @param listener 开启结果的回调接口
     */
    public void openPush(ISwitchListener listener) {
        // Each overload ends in the four-argument openPush. The target defaults to the one stored
        // in the config, and isReconnect defaults to false.
        openPush(pushConfig.getPushTargetId(), listener);
    }

    public void openPush(ISwitchListener listener, boolean isReconnect) {
        openPush(pushConfig.getPushTargetId(), listener, isReconnect);
    }

    /**
     * 开启推送
     *
     * @param target   开启的目标，根据自己业务修改
     * @param listener 开启结果的回调接口
     */
    public void openPush(String target, final ISwitchListener listener) {
        openPush(target, listener, false);
    }

    public void openPush(String target, final ISwitchListener listener, boolean isReconnect) {
        if (pushConfig.isDebug()) {
            Log.d("PushManager", "openPush,target:" + target);
        }
        // On reconnect the earlier listener is kept, so results still reach the caller that first
        // opened the push.
        if (!isReconnect) {
            this.switchListener = listener;
        }
        // Any previous connection is released before init. getShakeClient builds the client on
        // first use, so the first call here creates it.
        getShakeClient().release();
        pushConnect = false;
        // The target is written back to the config, so later calls to the no-target overloads
        // reuse it.
        pushConfig.setPushTargetId(target);
        if (pushConfig.isDebug()) {
            Log.d("PushManager", "openPush,pushConfig:" + pushConfig.toString());
        }
        getShakeClient().init(mContext, pushConfig.getAppId(), pushConfig.getUserAgent(), pushConfig.getAppKey(),
                pushConfig.getPushTargetId(), new ReceiveClientIdListener() {
                    @Override
                    public void onReceiveClientId(String clientId) {
                        LogUtils.d("推送  shake推送的clientID = " + clientId);
                        if (null != pushConfig.getPushListener()) {
                            pushConfig.getPushListener().onReceiveClientId(clientId);
                        }
                        if (null != switchListener) {
                            switchListener.onOpen(clientId);
                        }
                        // The token is uploaded at most once per process; after a successful
                        // response, later client ids skip the upload.
                        if (!updateToken) {
                            uploadDeviceToken();
                        }
                        // Registration is guarded, so repeated client ids do not register the
                        // receiver again.
                        registerPushReceiver(mContext);
                    }
                });
        LogUtils.d("推送 getShakeClient().init" +
                " AppId = " + pushConfig.getAppId() +
                " UserAgent = " + pushConfig.getUserAgent() +
                " AppKey = " + pushConfig.getAppKey());

        // 友盟启用推送
        final PushAgent pushAgent = PushAgent.getInstance(mContext);
        // Umeng is enabled whatever happens to the long connection; the result is only logged.
        pushAgent.enable(new IUmengCallback() {
            @Override
            public void onSuccess() {
                LogUtils.d("推送  打开友盟推送成功 DevicesToken = " + pushAgent.getRegistrationId());
            }

            @Override
            public void onFailure(String code, String message) {
                LogUtils.d("推送  打开友盟推送失败 " + code + " " + message);
            }
        });
    }

    /**
     * 停止推送
     *
     * @param listener 停止结果的回调接口
     */
    public void closePush(final ISwitchListener listener) {
        // The new listener receives onClosed(true) when the connection reports CLOSE after the
        // release.
        this.switchListener = listener;
        getShakeClient().release();
        unRegisterReceiver(Utils.getApp());
        LogUtils.d("推送  推送长连接 closePush ShakeClient().release()");

        //关闭友盟推送
        PushAgent.getInstance(mContext).disable(new IUmengCallback() {
            @Override
            public void onSuccess() {
                LogUtils.d("推送  关闭友盟推送成功");
            }

            @Override
            public void onFailure(String code, String message) {
                LogUtils.d("推送  关闭友盟推送失败 " + code + " " + message);
            }
        });
    }

    /**
     * Runs on the main thread for each posted ISwitchEvent. It forwards the event to the current
     * listener as open with a client id or as closed with a success flag, and does nothing when no
     * listener is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reConnectByNetChange(ISwitchEvent switchEvent) {
        if (null != switchListener) {
            if (switchEvent.isOpen()) {
                switchListener.onOpen(switchEvent.getClientId());
            } else {
                switchListener.onClosed(switchEvent.isCloseSuccess());
            }
        }
    }

    /**
     * Listens for connectivity changes and for the notification-click action on one receiver
     * instance, which is reused across registrations.
     */
    private void registerPushReceiver(Context context) {
        if (registerPushBroadcast) {
            return;
        }
        if (netWorkStateReceiver == null) {
            netWorkStateReceiver = new PushBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(INTENT_ACTION);
        context.registerReceiver(netWorkStateReceiver, filter);
        registerPushBroadcast = true;
    }

    /**
     * Without the flag check, unregistering a receiver that was never registered would throw.
     */
    private void unRegisterReceiver(Context context) {
        if (registerPushBroadcast) {
            context.unregisterReceiver(netWorkStateReceiver);
            registerPushBroadcast = false;
        }
    }

    /**
     * Built once and cached. The log and test-server flags are read from pushConfig only at that
     * moment, so later config changes do not reach this client.
     */
    public IShake getShakeClient() {
        if (shakeClient != null) {
            return shakeClient;
        }
        shakeClient = new ShakeClient.Builder()
                .openLog(pushConfig.isShowLog())
                .testServer(pushConfig.isDebug())
                .addPacketProcessor(new PushProcessorImp())
                .addErrorPacketProcessor(new ErrorPacketProcessor() {
                    @Override
                    public void process(Packet packet) {
                        LogUtils.d("推送  推送长连接--ErrorPacketProcessor ");
                        // 状态 5：session 失效
                        if (Packet.STATUS_SESSION_INVALID == packet.getStatus()) {
                            LogUtils.d("推送  session 失效..");
                        }
                    }

                    @Override
                    public String getProcessorId() {
                        LogUtils.d("推送  推送长连接--ErrorPacketProcessor getProcessorId");
                        return "error_processor";
                    }
                })
                .setStatusChangeListener((connectionEnum) -> {
                    // Only LOGIN marks the connection as up. CLOSE also sets pushOpenSuccess and
                    // reports onClosed(true) to the switch listener.
                    switch (connectionEnum) {
                        case INIT:
                            pushConnect = false;
                            LogUtils.d("推送  推送长连接--INIT");
                            break;
                        case CONNECTED:
                            pushConnect = false;
                            LogUtils.d("推送  推送长连接--CONNECTED");
                            break;
                        case LOGIN:
                            pushConnect = true;
                            pushOpenSuccess = true;
                            LogUtils.d("推送  推送长连接--LOGIN");
                            break;
                        case SESSION_TIMEOUT:
                            pushConnect = false;
                            LogUtils.d("推送  推送长连接--SESSION_TIMEOUT");
                            break;
                        case CLOSE:
                            pushOpenSuccess = true;
                            pushConnect = false;
                            LogUtils.d("推送  推送长连接--CLOSE");
                            if (switchListener != null) {
                                switchListener.onClosed(true);
                            }
                            break;
                        default:
                            pushConnect = false;
                            LogUtils.d("推送  推送长连接--default");
                            break;
                    }
                }).build();
        return shakeClient;
    }

    /**
     * Reads the Umeng registration id and returns without uploading when it is empty. Otherwise it
     * sends the id to the Shake client with a platform code; updateToken flips only on a response,
     * so a failed upload is retried on the next trigger.
     */
    public void uploadDeviceToken() {
        LogUtils.d("推送  推送长连接--uploadDeviceToken");
        PushAgent pushAgent = PushAgent.getInstance(mContext);
        //获取友盟deviceToken
        String deviceToken = pushAgent.getRegistrationId();
        if (TextUtils.isEmpty(deviceToken)) {
            LogUtils.d("推送  推送长连接--deviceToken == null");
            return;
        }
        // 后面的判断优先
        int platform = 0;
        if (Rom.isMiui()) {
            platform = 2;
        }
        if (Rom.isEmui()) {
            platform = 3;
        }
        if (Rom.isFlyme()) {
            platform = 4;
        }
        if (Rom.isOppo()) {
            platform = 5;
        }
        if (Rom.isVivo()) {
            platform = 6;
        }
        getShakeClient().updateToken(deviceToken, platform, new HttpResponseListener() {
            @Override
            public void onResponse(String body) {
                LogUtils.d("推送 推送长连接--推送上传PushToken成功");
                updateToken = true;
            }

            @Override
            public void onError(String error) {
            }

            @Override
            public void onHttpStatusChanged(String url, int status) {
            }
        });
    }

    /**
     * Handles messages from the long connection. A message without a title or content is dropped
     * after logging. Otherwise it follows the same listener, sound and notification steps as the
     * Umeng handler, but calls onShakeMessageReceived.
     */
    public class PushProcessorImp extends BasePushProcessor {

        @Override
        protected void process(Push.Rev rev, byte extraType) {
            if (rev.getTitle() == null || rev.getContent() == null) {
                // Logs the extra stored under key "1000", or the fixed text when that key is
                // absent.
                LogUtils.i(rev.getExtrasOrDefault("1000", "PushManager 推送长连接-- 推送的数据为空！！！"));
                return;
            }
            LogUtils.i("推送 PushManager 推送长连接--App收到推送时间 = " +
                    TimeUtils.getNowString() + "\n" +
                    "推送数据里的标题" + rev.getTitle() + "\n" +
                    "推送数据里的内容" + rev.getContent().getValue());

            PushMessage pushMessage = new PushMessage();
            // The numeric message id is turned into a String to match the Umeng message id type.
            pushMessage.id = String.valueOf(rev.getMsgId());
            pushMessage.title = rev.getTitle();
            pushMessage.text = rev.getContent().getValue();
            pushMessage.biz = rev.getBiz();
            pushConfig.getPushListener().onShakeMessageReceived(pushMessage);
            boolean showNotification = pushConfig.getPushListener().onShowNotification(pushMessage);
            if (showNotification) {
                if (pushConfig.isPlaySound()){
                    playMessageSound();
                }
                notificationUtil.sendNotification(pushMessage, pushConfig.getPushListener(), pushConfig.isPlaySound());
            }

        }
    }

    /** 播放通知声音*/
    private void playMessageSound(){
        // Any error from playing is swallowed, so sound trouble never stops the notification that
        // follows.
        try {
            soundPool.play(1, 1, 1, 16, 0, 1);
        } catch (Throwable e) {
        }
    }

    /**
     * Scans the running processes for the current pid. If none matches it returns an empty string.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService
                (Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
            }
        }
        return processName;
    }

    public boolean isMainApplicationProcess() {
        String processName = getCurrentProcessName(mContext);
        android.util.Log.d("IMApp", "processName:" + processName);
        // True only when the process name equals the package name, which is the name of the app's
        // main process.
        return TextUtils.equals(mContext.getApplicationContext().getPackageName(), processName);
    }

    public boolean isUmengChannedlProcess(){
        String processName = getCurrentProcessName(mContext);
        android.util.Log.d("IMApp", "processName:" + processName);
        // True only for a non-empty process name ending in ":channel".
        if ( TextUtils.isEmpty(processName) || processName.endsWith(":channel") == false){
            return false;
        }
        return true;
    }
}
