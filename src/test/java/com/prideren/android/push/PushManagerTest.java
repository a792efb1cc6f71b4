/*
 * Follows the push flow against a local PushServer. PushManager is initialised and opened, and the
 * test waits for the expected client id. The server then pushes messages that are traced through
 * the listener, the posted notification and its tap. Every listener and switch callback appends a
 * line to a shared events list, which waitFor polls.
 */
package com.prideren.android.push;

import static com.prideren.testing.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.prideren.android.push.listener.IPushListener;
import com.prideren.android.push.listener.ISwitchListener;
import com.prideren.testing.TestUtil;
import com.umeng.message.PushAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.PushServer;

/**
 * PushManager as MpisPush drives it, against the local push server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    /**
     * A thread-safe list, because callbacks append to it while waitFor reads it from the test
     * thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private PushServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Returns the given notification id for every message and records only received and clicked
     * messages; for example, a received message is recorded as received, id, title, text and biz
     * separated by spaces.
     */
    private IPushListener listener(int notificationId) {
        return new IPushListener() {
            @Override
            public void onUMengOfflineMessageClick() {
            }

            @Override
            public void onGetUMengDeviceToken(String deviceToken) {
            }

            @Override
            public void onShakeMessageReceived(PushMessage message) {
                events.add("received " + message.id + " " + message.title + " " + message.text + " " + message.biz);
            }

            @Override
            public int getNotificationId(PushMessage message) {
                return notificationId;
            }

            @Override
            public String getNotificationGroupKey(PushMessage message) {
                return "group";
            }

            @Override
            public int getNotificationGroupId(PushMessage message) {
                return 8;
            }

            @Override
            public boolean onShowNotification(PushMessage message) {
                return true;
            }

            @Override
            public void onShakeMessageClick(PushMessage message) {
                events.add("clicked " + message.id + " " + message.title);
            }

            @Override
            public void onUMengOnlineMessageReceived(PushMessage message) {
            }

            @Override
            public void onUMengOnlineMessageClick(PushMessage message) {
            }

            @Override
            public void onReceiveClientId(String clientId) {
            }
        };
    }

    /**
     * Inits the push with the config, opens it and waits for the client id of the target.
     */
    private PushManager open(Application app, PushConfig.Builder config, String target) {
        // getInstance returns a shared instance, so open configures and opens whatever instance
        // the current process holds.
        PushManager push = PushManager.getInstance();
        push.init(app, config.debug(true).appKey("pk").pushTargetId(target).packageName(app.getPackageName()).userAgent("ua")
                .setNotifyIcon(android.R.drawable.ic_dialog_info).build());
        push.openPush(new ISwitchListener() {
            @Override
            public void onOpen(String clientId) {
                events.add("open " + clientId);
            }

            @Override
            public void onClosed(boolean success) {
                events.add("closed " + success);
            }
        });
        // The expected client id is cid- followed by the push target: target dev9 opens as
        // cid-dev9.
        waitFor(() -> events.contains("open cid-" + target));
        return push;
    }

    @Test
    public void openReceiveTapAndClose() throws Exception {
        server = new PushServer("pk", 30);
        Application app = RuntimeEnvironment.getApplication();
        PushManager push = open(app, new PushConfig.Builder().appId("app1").setPushListener(listener(7)).setPlaySound(true).setShowLog(true), "dev9");
        // the Umeng device token registered at the app's start reaches the push server
        waitFor(() -> server.tokens.size() == 1);
        assertEquals(PushAgent.getInstance(app).getRegistrationId(), server.tokens.get(0).get("token"));

        // Message id 5 goes to cid-dev9 and is expected to be recorded as received 5 Bus arriving
        // Stop 12 in 2 minutes arrival.
        assertTrue(server.push("cid-dev9", 5, "Bus arriving", "Stop 12 in 2 minutes", "arrival", Collections.emptyMap()));
        waitFor(() -> events.contains("received 5 Bus arriving Stop 12 in 2 minutes arrival"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue("a PendingIntent that apps targeting Android 12 may post", shadowOf(notification.contentIntent).isImmutable());
        assertEquals("the app plays its own sound, the channel none", null, notifications.getNotificationChannel("app1").getSound());
        // Sending the content intent acts as the user's tap and must reach onShakeMessageClick.
        notification.contentIntent.send();
        waitFor(() -> events.contains("clicked 5 Bus arriving"));

        push.closePush(new ISwitchListener() {
            @Override
            public void onOpen(String clientId) {
            }

            @Override
            public void onClosed(boolean success) {
                events.add("closed by closePush " + success);
            }
        });
        waitFor(() -> events.contains("closed by closePush true"));
    }

    @Test
    public void withoutUmengKeysTheLongConnectionPostsAndEachNotificationOpensItsOwnMessage() throws Exception {
        // Gives PushManager a new process first, so the open below does not reuse the instance
        // from another test.
        TestUtil.newProcess(PushManager.class, "single");
        server = new PushServer("pk", 30);
        Application app = RuntimeEnvironment.getApplication();
        // This config sets no Umeng keys, yet isInitSuccess must still be true.
        assertTrue(open(app, new PushConfig.Builder().appId("app2").setPushListener(listener(0)), "dev8").isInitSuccess);
        // two messages within the same second
        server.push("cid-dev8", 11, "Bus 1", "first", "arrival", Collections.emptyMap());
        server.push("cid-dev8", 12, "Bus 2", "second", "arrival", Collections.emptyMap());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each message gets its own notification, even though the listener returns notification id
        // 0 for both.
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // Only the notification whose text is first is tapped; the checks below prove that the
            // tap opened message 11 and not message 12.
            if ("first".equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) notification.contentIntent.send();
        }
        waitFor(() -> events.contains("clicked 11 Bus 1"));
        assertFalse(events.contains("clicked 12 Bus 2"));
    }
}
