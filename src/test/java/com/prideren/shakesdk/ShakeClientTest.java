/*
 * Drives a ShakeClient, built by client(), against a local PushServer and checks what reaches
 * three lists that the client's callbacks fill. Each test creates the server (the last one starts
 * it late), builds the client, then polls with waitFor until the expected status, client id, push
 * or server counter shows up. waitFor also idles the main looper between polls. tearDown releases
 * whatever client the field still holds and stops the server. A test that releases the client
 * itself sets the field to null, so tearDown skips it.
 */
package com.prideren.shakesdk;

import static com.prideren.testing.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prideren.shakesdk.constants.ConnectionEnum;
import com.prideren.shakesdk.http.HttpResponseListener;
import com.prideren.shakesdk.processor.ErrorPacketProcessor;
import com.prideren.shakesdk.processor.packet.request.BasePushProcessor;
import com.prideren.shakesdk.protocol.Packet;
import com.prideren.shakesdk.protocol.proto.Push;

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
 * The long connection, built as PushManager builds it, against the local push server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeClientTest {

    /**
     * These three lists are written from the client's callbacks and read by the waitFor
     * conditions; copy-on-write lists let both sides use them without locking.
     */
    private final List<Push.Rev> pushes = new CopyOnWriteArrayList<>();
    private final List<ConnectionEnum> statuses = new CopyOnWriteArrayList<>();
    private final List<String> clientIds = new CopyOnWriteArrayList<>();
    private PushServer server;
    /**
     * Holds the last client built; tearDown releases it unless a test already did and cleared it.
     */
    private IShake client;

    /**
     * The app key must equal the server's key ("pk"); any other key ends in SESSION_TIMEOUT with
     * no client id, as aWrongAppKeyIsRefusedAsAnExpiredSession checks.
     */
    private IShake client(String appKey) {
        client = new ShakeClient.Builder()
                .openLog(true)
                .testServer(true)
                .addPacketProcessor(new BasePushProcessor() {
                    @Override
                    protected void process(Push.Rev rev, byte type) {
                        // Each push the client decodes is kept, in arrival order, for the
                        // assertions.
                        pushes.add(rev);
                    }
                })
                .addErrorPacketProcessor(new ErrorPacketProcessor() {
                    @Override
                    public void process(Packet packet) {
                    }

                    @Override
                    public String getProcessorId() {
                        // Packets sent to this error processor are ignored.
                        return "error";
                    }
                })
                .setStatusChangeListener(statuses::add)
                .build();
        Application app = RuntimeEnvironment.getApplication();
        // The last argument receives each client id; for "dev1" the first test expects exactly
        // one, "cid-dev1".
        client.init(app, "app1", "ua/1.0", appKey, "dev1", clientIds::add);
        return client;
    }

    @After
    public void tearDown() {
        if (client != null) client.release();
        if (server != null) server.stop();
    }

    @Test
    public void logsInExchangesHeartbeatsReceivesPushesAndReachesTheTokenAndLogoutApis() throws Exception {
        // The server's key "pk" matches the one client() is given below.
        server = new PushServer("pk", 1);
        client("pk");
        waitFor(() -> clientIds.size() == 1);
        assertEquals("cid-dev1", clientIds.get(0));
        waitFor(() -> statuses.contains(ConnectionEnum.LOGIN));
        waitFor(() -> server.heartbeats.get() > 0);

        // Sends message 42 with a title, content and one extra; the four assertions below check
        // that each field arrives unchanged, the content through getContent().getValue().
        assertTrue(server.push("cid-dev1", 42, "Bus late", "Line 3 is 5 minutes late", "notice", Collections.singletonMap("line", "3")));
        waitFor(() -> pushes.size() == 1);
        assertEquals(42, pushes.get(0).getMsgId());
        assertEquals("Bus late", pushes.get(0).getTitle());
        assertEquals("Line 3 is 5 minutes late", pushes.get(0).getContent().getValue());
        assertEquals("3", pushes.get(0).getExtrasOrDefault("line", ""));

        List<String> answers = new CopyOnWriteArrayList<>();
        // A response and an error each add one entry, so waiting for one entry covers both
        // outcomes; the server's recorded token and clientId are then checked.
        client.updateToken("umeng-token", 2, new HttpResponseListener() {
            @Override
            public void onResponse(String body) {
                answers.add(body);
            }

            @Override
            public void onError(String error) {
                answers.add("error " + error);
            }

            @Override
            public void onHttpStatusChanged(String url, int status) {
            }
        });
        waitFor(() -> answers.size() == 1);
        assertEquals("umeng-token", server.tokens.get(0).get("token"));
        assertEquals("cid-dev1", server.tokens.get(0).get("clientId"));

        // Releasing the client sends the logout the server records; clearing the field keeps
        // tearDown from releasing it again.
        client.release();
        client = null;
        waitFor(() -> server.logouts.size() == 1);
        assertEquals("cid-dev1", server.logouts.get(0).get("clientId"));
    }

    @Test
    public void aServerThatStopsAnsweringHeartbeatsIsReportedClosed() throws Exception {
        server = new PushServer("pk", 1);
        client("pk");
        // answered heartbeats, more than the three that may be missed, keep the connection
        waitFor(() -> server.heartbeats.get() >= 5);
        assertFalse(statuses.contains(ConnectionEnum.CLOSE));
        // From here heartbeats go unanswered.
        server.answerHeartbeats = false;
        waitFor(() -> statuses.contains(ConnectionEnum.CLOSE));
        // Five answered heartbeats plus the three that may be missed gives the eight counted by
        // the time CLOSE is reported.
        assertTrue(server.heartbeats.get() >= 8);
    }

    @Test
    public void anotherLoginKeepsTheOneReconnectWorker() throws Exception {
        server = new PushServer("pk", 30);
        client("pk");
        waitFor(() -> statuses.contains(ConnectionEnum.LOGIN));
        client.release();
        // Clearing makes the next wait see the second client's LOGIN, not the first one's.
        statuses.clear();
        client("pk");
        waitFor(() -> statuses.contains(ConnectionEnum.LOGIN));
        // After a release and a new login, only one "reConnect-pool" thread may be alive.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("reConnect-pool")).count());
    }

    @Test
    public void aWrongAppKeyIsRefusedAsAnExpiredSession() throws Exception {
        server = new PushServer("pk", 30);
        client("another key");
        waitFor(() -> statuses.contains(ConnectionEnum.SESSION_TIMEOUT));
        // The refused login must not deliver a client id.
        assertTrue(clientIds.isEmpty());
    }

    @Test
    public void settingsAreFetchedAgainByTheLadderWhenTheServerWasDown() throws Exception {
        // No server is listening yet, so the first settings fetch cannot succeed.
        client("pk");
        Thread.sleep(1000);
        server = new PushServer("pk", 30);
        waitFor(() -> clientIds.size() == 1);
        // Only one settings request reaches the server once it is up: the retry that succeeds.
        assertEquals(1, server.configRequests.get());
    }
}
