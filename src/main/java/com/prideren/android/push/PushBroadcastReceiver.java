/*
 * Handles connectivity changes and notification taps for the push module, and ignores both until
 * PushManager reports a successful init. On a network change it reopens push when the network is
 * up, the shake client is closed and push had opened before, then reports the outcome as an
 * ISwitchEvent on the default EventBus. On a tap it rebuilds a PushMessage from the extras that
 * NotificationUtil put into the click intent and hands it to the configured listener.
 */
package com.prideren.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.prideren.android.push.event.ISwitchEvent;
import com.prideren.android.push.listener.ISwitchListener;

import org.greenrobot.eventbus.EventBus;

public class PushBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        LogUtils.d("推送 BroadcastReceiver onReceive");
        String action = intent.getAction();

        PushManager pushManager = PushManager.getInstance();
        // Broadcasts that arrive before initialization are dropped, not queued.
        if (!pushManager.isInitSuccess) {
            return; // 推送未初始化
        }

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean isClosed = pushManager.getShakeClient().isClosed();
            boolean isConnected = NetworkUtils.isConnected();

            LogUtils.d("推送 BroadcastReceiver 网络有变化了 isConnected = " + isConnected + " isShakeClosed = " + isClosed);

            // isPushOpenSuccess limits reconnection to a push that had already opened
            // successfully.
            if (isConnected && isClosed && PushManager.getInstance().isPushOpenSuccess()) {
                pushManager.openPush(new ISwitchListener() {
                    @Override
                    public void onOpen(String pushChannelClientId) {
                        LogUtils.d("推送 BroadcastReceiver onReceive 网络有变化了 重连成功");

                        // The open event carries the push channel client id for subscribers.
                        ISwitchEvent pushEvent = new ISwitchEvent(true);
                        pushEvent.setClientId(pushChannelClientId);
                        EventBus.getDefault().post(pushEvent);
                    }
                    @Override
                    public void onClosed(boolean success) {
                        // The close event carries whether the close succeeded.
                        ISwitchEvent pushEvent = new ISwitchEvent(false);
                        pushEvent.setCloseSuccess(success);
                        EventBus.getDefault().post(pushEvent);
                    }
                }, true);
            }
        } else if (action.equals("com.prideren.mobile.push.clickOpenActivity")) {
            LogUtils.d("推送 com.prideren.mobile.push.clickOpenActivity");
            // These keys match the ones set in NotificationUtil.getPendingIntent; a missing extra
            // comes back as null.
            String notificationId     = intent.getStringExtra("notification_id");
            String notificationTitle  = intent.getStringExtra("notification_title");
            String notificationText   = intent.getStringExtra("notification_content");
            String notificationBiz    = intent.getStringExtra("notification_biz");

            PushMessage pushMessage = new PushMessage();
            pushMessage.id = notificationId;
            pushMessage.title = notificationTitle;
            pushMessage.text = notificationText;
            pushMessage.biz = notificationBiz;

            pushManager.getPushConfig().getPushListener().onShakeMessageClick(pushMessage);
        }
    }
}
