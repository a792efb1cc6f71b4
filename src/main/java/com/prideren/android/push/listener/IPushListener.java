package com.prideren.android.push.listener;

import com.prideren.android.push.PushMessage;

/**
 * What the app hears from push: Umeng's channel and the long connection.
 */
public interface IPushListener {

    void onUMengOfflineMessageClick();

    void onGetUMengDeviceToken(String deviceToken);

    void onShakeMessageReceived(PushMessage message);

    int getNotificationId(PushMessage message);

    String getNotificationGroupKey(PushMessage message);

    int getNotificationGroupId(PushMessage message);

    /**
     * @return whether a notification is shown for the message
     */
    boolean onShowNotification(PushMessage message);

    void onShakeMessageClick(PushMessage message);

    void onUMengOnlineMessageReceived(PushMessage message);

    void onUMengOnlineMessageClick(PushMessage message);

    void onReceiveClientId(String clientId);
}
