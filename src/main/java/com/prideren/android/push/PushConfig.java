/*
 * Holds the push settings: app credentials, third-party push keys, notification options and the
 * listener that receives push callbacks. A Builder collects the values and the private constructor
 * copies them over. After build, only pushTargetId can change, through its setter. A zero sound
 * resource id is replaced with the bundled ring resource.
 */
package com.prideren.android.push;

import com.prideren.android.push.listener.IPushListener;

public class PushConfig {

    private boolean debug;

    private String appId;

    private String appKey;

    private String appVersion;

    private String userAgent;

    private String pushTargetId;

    private String packageName;

    private String uMengAppKey;

    private String uMengPushSecret;

    private String xiaoMiAppId;

    private String xiaoMiAppKey;

    /**
     * Listener that NotificationUtil calls for the group key and group id, and that
     * PushBroadcastReceiver calls for taps; neither path checks it for null, so it has to be set.
     */
    private IPushListener pushListener;

    /**
     * Turns on the group summary notification posted by NotificationUtil.
     */
    private boolean notificationGroup;

    /**
     * Small icon resource used by all three NotificationUtil builders; it is final and set once
     * from the Builder.
     */
    private final int icon;

    private boolean umengNotificaitonOnForeground;

    private boolean playSound;

    /**
     * Raw resource for the notification sound; it is never 0 after construction.
     */
    private int soundResourceId;

    private boolean showLog;

    private PushConfig(Builder builder) {

        debug                           = builder.debug;
        appId                           = builder.appId;
        appKey                          = builder.appKey;
        pushTargetId                    = builder.pushTargetId;
        packageName                     = builder.packageName;
        uMengAppKey                     = builder.uMengAppKey;
        appVersion                      = builder.appVersion;
        userAgent                       = builder.userAgent;
        playSound                       = builder.playSound;
        soundResourceId                 = builder.soundResourceId;
        // 0 is the builder default when soundResourceId is never called, so an unset value selects
        // R.raw.ring.
        if (soundResourceId == 0) {
            soundResourceId = R.raw.ring;
        }
        uMengPushSecret                 = builder.uMengPushSecret;
        xiaoMiAppId                     = builder.xiaoMiAppId;
        xiaoMiAppKey                    = builder.xiaoMiAppKey;
        pushListener                    = builder.pushListener;
        notificationGroup               = builder.notificationGroup;
        icon                            = builder.icon;
        showLog                         = builder.showLog;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * The only mutator on the config, so the change is seen by every holder of this object.
     */
    public void setPushTargetId(String pushTargetId) {
        this.pushTargetId = pushTargetId;
    }

    public String getPushTargetId() {
        return pushTargetId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getuMengAppKey() {
        return uMengAppKey;
    }

    public String getuMengPushSecret() {
        return uMengPushSecret;
    }

    public String getXiaoMiAppId() {
        return xiaoMiAppId;
    }

    public String getXiaoMiAppKey() {
        return xiaoMiAppKey;
    }

    public boolean isShowLog() {
        return showLog;
    }

    public boolean isUMengNotificaitonOnForeground() {
        return umengNotificaitonOnForeground;
    }

    public boolean isNotificationGroup() {
        return notificationGroup;
    }

    public boolean isPlaySound() {
        return playSound;
    }

    public int getSoundResourceId() {
        return soundResourceId;
    }

    public IPushListener getPushListener() {
        return pushListener;
    }

    /**
     * Returns the value stored in icon, which NotificationUtil reads for each notification's small
     * icon.
     */
    public int getNotifyIcon() {
        return icon;
    }

    @Override
    public String toString() {
        // Lists the string settings and the listener; because it calls pushListener.toString(), a
        // config built without a listener throws here.
        return "appId:" + appId + ",\n" +
                "appKey:" + appKey + ",\n" +
                "pushTargetId:" + pushTargetId + ",\n" +
                "packageName:" + packageName + ",\n" +
                "appVersion:" + appVersion + ",\n" +
                "userAgent:" + userAgent + ",\n" +
                "uMengAppKey:" + uMengAppKey + ",\n" +
                "uMengPushSecret:" + uMengPushSecret + ",\n" +
                "xiaoMiAppId:" + xiaoMiAppId + ",\n" +
                "xiaoMiAppKey:" + xiaoMiAppKey + ",\n" +
                "pushListener:" + pushListener.toString();
    }

    /**
     * Collects settings through chained setters that each return this; any field left unset keeps
     * its Java default (false, null or 0) when build copies it.
     */
    public static class Builder {
        private boolean debug;
        private String appId;
        private String appKey;
        private String packageName;
        private String pushTargetId;
        private String uMengAppKey;
        private String appVersion;
        private String userAgent;
        private String xiaoMiAppId;
        private String xiaoMiAppKey;
        private boolean notificationGroup;
        private boolean playSound;
        private int soundResourceId;
        private int icon;
        private IPushListener pushListener;
        private String uMengPushSecret;
        private boolean showLog;

        /**
         * Each call makes a new PushConfig from the current values, so one builder can produce
         * several configs.
         */
        public PushConfig build() {
            return new PushConfig(this);
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder pushTargetId(String pushTargetId) {
            this.pushTargetId = pushTargetId;
            return this;
        }

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder uMengAppKey(String uMengAppKey) {
            this.uMengAppKey = uMengAppKey;
            return this;
        }

        public Builder uMengPushSecret(String uMengPushSecret) {
            this.uMengPushSecret = uMengPushSecret;
            return this;
        }

        public Builder xiaoMiAppId(String xiaoMiAppId) {
            this.xiaoMiAppId = xiaoMiAppId;
            return this;
        }

        public Builder xiaoMiAppKey(String xiaoMiAppKey) {
            this.xiaoMiAppKey = xiaoMiAppKey;
            return this;
        }

        /**
         * Enables the summary notification path in NotificationUtil.
         */
        public Builder notificationGroup(boolean notificationGroup) {
            this.notificationGroup = notificationGroup;
            return this;
        }

        public Builder setPushListener(IPushListener pushListener) {
            this.pushListener = pushListener;
            return this;
        }

        /**
         * Sets the small icon; if never called, it stays 0.
         */
        public Builder setNotifyIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder setPlaySound(boolean playSound) {
            this.playSound = playSound;
            return this;
        }

        /**
         * Passing 0 has the same effect as not calling this, since the config then falls back to
         * R.raw.ring.
         */
        public Builder soundResourceId(int soundResourceId) {
            this.soundResourceId = soundResourceId;
            return this;
        }

        /**
         * Only stores the flag, which is read back through isShowLog.
         */
        public Builder setShowLog(boolean showLog) {
            this.showLog = showLog;
            return this;
        }
    }
}
