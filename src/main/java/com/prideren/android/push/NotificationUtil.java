/*
 * Posts push messages as system notifications and, when grouping is on, a summary notification
 * that lists them. sendNotification picks the ids and the group key, creates the channel on
 * Android O and later, then builds the message with getChannelNotification or getNotification_25
 * and the summary with getGroupNotification. All three builders read the id and key fields that
 * sendNotification has just set. getPendingIntent ties each tap to a broadcast handled by
 * PushBroadcastReceiver. The ids live in instance fields, so the auto-id counter only carries on
 * across calls made on the same instance.
 */
package com.prideren.android.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.prideren.android.push.listener.IPushListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ContextWrapper so that getSystemService and getApplicationContext act on the wrapped
 * context.
 */
public class NotificationUtil extends ContextWrapper {

    //消息通知类

    private NotificationManager manager;

    /**
     * Group key of the current message, reset on each sendNotification call and used by the
     * builders and by the active-notification filter.
     */
    private String notificationGroupKey;

    /**
     * Id of the current message notification, kept between calls so auto ids continue from the
     * previous message.
     */
    private int notificationId = 1;

    /**
     * Upper end of the auto-id cycle, and also the offset added to small group ids when grouping
     * is on.
     */
    private int MAX_MESSAG_NUMBER = 100;

    /**
     * Summary notification id, recomputed from the listener on every send.
     */
    private int notificationGroupId = 101;
    private String channelId;
    private String channelName;

    private PushConfig pushConfig;
    @TargetApi(Build.VERSION_CODES.O)
    public NotificationUtil(Context context) {
        super(context);
        // Reads the config from the PushManager singleton, so it has to be set before this is
        // constructed; the channel id is the appId and the channel name is the package name.
        pushConfig = PushManager.getInstance().getPushConfig();
        channelId = pushConfig.getAppId();
        channelName = pushConfig.getPackageName();
    }

    /**
     * Fetches the system NotificationManager on first use and caches it.
     */
    private NotificationManager getManager() {

        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }
    @TargetApi(Build.VERSION_CODES.O)
    public void sendNotification(PushMessage message, IPushListener listener, boolean isSilent) {

        // Group key and group id come from the config's push listener, while the message id below
        // comes from the listener passed in.
        notificationGroupKey = pushConfig.getPushListener().getNotificationGroupKey(message);

        notificationGroupId = pushConfig.getPushListener().getNotificationGroupId(message);

        // A group id of zero or below falls back to 1001.
        if (notificationGroupId <= 0) {
            notificationGroupId = 1001;
        }

        if (TextUtils.isEmpty(notificationGroupKey)) {
            notificationGroupKey = pushConfig.getAppId();
        }

        if (listener.getNotificationId(message)>0){
            notificationId = listener.getNotificationId(message);
            // A listener id equal to the group id would let the summary overwrite the message, so
            // the group id becomes their sum; for example, both at 5 gives a summary id of 10.
            if (pushConfig.isNotificationGroup() && notificationId == notificationGroupId){
                notificationGroupId = notificationId + notificationGroupId;
            }
        }else {
            // Auto ids cycle 1..100: from 100 on (or a listener id past it) the counter restarts
            // at 1, so the 101st message replaces the first.
            if (notificationId >= MAX_MESSAG_NUMBER) {
                notificationId = 0;
            }
            notificationId++;
            // Lifts a small group id by 100, for example 3 becomes 103, so it no longer falls
            // among the auto-numbered message ids; the 1001 fallback is left as it is.
            if (pushConfig.isNotificationGroup() && notificationGroupId < MAX_MESSAG_NUMBER) {
                notificationGroupId = notificationGroupId + MAX_MESSAG_NUMBER;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            //进行通知渠道的设定
            NotificationChannel channel = new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_HIGH);
            // The channel is created with high importance; silent mode clears its sound.
            if (isSilent) {
                channel.setSound(null, null);
            }
            // The channel is created on every send, before notify, because posting on O and later
            // needs the channel to exist.
            getManager().createNotificationChannel(channel);
            Notification notification = getChannelNotification(message,isSilent).build();
            getManager().notify(notificationId, notification);
        }else {
            Notification notification = getNotification_25(message,isSilent).build();
            getManager().notify(notificationId, notification);
        }

        // The summary is posted after the message and under notificationGroupId, so repeated sends
        // to the same group update one summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && pushConfig.isNotificationGroup()) {
            Notification notification = getGroupNotification(message,isSilent).build();
            getManager().notify(notificationGroupId, notification);
        }

    }

    /**
     * 设置 通道 通知 内容
     * @param isSilent 静默 不发声音
     */
    @TargetApi(Build.VERSION_CODES.N)
    public NotificationCompat.Builder getChannelNotification(PushMessage message, boolean isSilent) {
        // Silent builds keep vibration but drop the default sound. The content intent uses the
        // current notificationId field, so this builder must be called after sendNotification has
        // set that field.
        return new NotificationCompat.Builder(getApplicationContext(),channelId)
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setTicker(message.title)
                .setSmallIcon(PushManager.getInstance().getPushConfig().getNotifyIcon())
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(isSilent ? NotificationCompat.DEFAULT_VIBRATE : NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(getPendingIntent(message))
                .setAutoCancel(true)
                .setGroup(notificationGroupKey);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public  NotificationCompat.Builder getNotification_25(PushMessage message,boolean isSilent) {
        // Same content as the channel builder but with a null channel id; it is used below Android
        // O.
        return new NotificationCompat.Builder(getApplicationContext(), (String) null)
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setTicker(message.title)
                .setSmallIcon(PushManager.getInstance().getPushConfig().getNotifyIcon())
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(isSilent ? NotificationCompat.DEFAULT_VIBRATE : NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(getPendingIntent(message))
                .setAutoCancel(true)
                .setGroup(notificationGroupKey);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private  NotificationCompat.Builder getGroupNotification(PushMessage message,boolean isSilent) {

        // The current text comes first, then the text of each active notification whose group
        // matches the key case-insensitively, skipping the summary's own id and the current one.
        List<CharSequence> messageList = new ArrayList<>();
        messageList.add(message.text);
        // Below M the active notifications are not read, so the summary shows only the current
        // text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] activeNotifications = getManager().getActiveNotifications();//获取状态栏消息
            for (StatusBarNotification activeNotification : activeNotifications) {
                //防止拿到本消息
                if (activeNotification.getId() != notificationGroupId && activeNotification.getId() != notificationId
                        && notificationGroupKey.equalsIgnoreCase(activeNotification.getNotification().getGroup())) {
                    // Each line comes from that notification's EXTRA_TEXT extra.
                    messageList.add(activeNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
        }
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (CharSequence s : messageList) {
            style.addLine(s);
        }

        // The content intent is built with the current notificationId, so the summary shares its
        // PendingIntent with the latest message and a tap on it delivers that message's extras.
        return new NotificationCompat.Builder(getApplicationContext(),channelId)
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setTicker(message.title)
                .setSmallIcon(PushManager.getInstance().getPushConfig().getNotifyIcon())
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(isSilent ? NotificationCompat.DEFAULT_VIBRATE : NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(getPendingIntent(message))
                .setAutoCancel(true)
                .setGroup(notificationGroupKey)
                .setStyle(style)
                .setGroupSummary(true);
    }

    private PendingIntent getPendingIntent(PushMessage message)
    {
        // The request code is the notification id, so each notification gets its own
        // PendingIntent. A message that replaces a notification of the same id also replaces its
        // extras, through FLAG_UPDATE_CURRENT.
        int requestCode  = notificationId;
        // The click broadcast targets PushBroadcastReceiver explicitly; its action and the four
        // extra keys must match what that receiver reads.
        Intent intent = new Intent(getApplicationContext(), PushBroadcastReceiver.class);
        intent.setAction("com.prideren.mobile.push.clickOpenActivity");
        intent.putExtra("notification_id",message.id);
        intent.putExtra("notification_title",message.title);
        intent.putExtra("notification_content",message.text);
        intent.putExtra("notification_biz",message.biz);
        return PendingIntent.getBroadcast(getApplicationContext(),requestCode,intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


}
