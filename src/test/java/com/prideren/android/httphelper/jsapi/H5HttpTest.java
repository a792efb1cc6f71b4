/*
 * Exercises H5Http's request, download, upload and abort calls against a local ModuleServer and
 * small JDK HTTP servers. Each test invokes an H5Http method by reflection, passing a JSON
 * argument and a RecordingHandler. The test then waits until the handler reports done and checks
 * its success, failure and progress strings. The host activity counts loading shows and hides, so
 * a test can check that they balance.
 */
package com.prideren.android.httphelper.jsapi;

import static com.prideren.testing.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.lifecycle.ShowloadingLifecycleOwner;
import com.prideren.jsapi.proxy.JsApiActivityResultProxy;
import com.prideren.testing.RecordingHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import localserver.ModuleServer;

@RunWith(RobolectricTestRunner.class)
public class H5HttpTest {

    /**
     * Counts showLoading calls minus hideLoading calls; a count of 0 after requests finish means
     * every show was matched by a hide.
     */
    public static class Host extends AppCompatActivity implements ShowloadingLifecycleOwner {
        int loading;

        @Override
        public void showLoading() {
            loading++;
        }

        @Override
        public void hideLoading() {
            loading--;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ModuleServer server;
    private H5Http http;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Written into the served folder; the download test expects exactly this size back.
        Files.write(folder.getRoot().toPath().resolve("data.bin"), new byte[200_000]);
        server = new ModuleServer(folder.getRoot(), "key");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        host = Robolectric.buildActivity(Host.class).setup().get();
        http = new H5Http();
        // The proxy ignores activity starts and only returns the host, so these tests cover
        // network calls alone.
        http.init(app, "module", "1.0", "app", null, "pkg", 0, host, "module", null, new JsApiActivityResultProxy() {
            @Override
            public void startActivityWithoutResult(Intent intent) {
            }

            @Override
            public void startActivityForResult(JsApiInterface jsApiInterface, Intent intent, int requestCode) {
            }

            @Override
            public void setJsRequestCode(int jsRequestCode) {
            }

            @Override
            public void setJsApiInterface(JsApiInterface jsApiInterface) {
            }

            @Override
            public AppCompatActivity getActivity() {
                return host;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Looks up the public method by name with the (JSONObject, CompletionHandler) signature and
     * invokes it. The handler is returned at once, possibly before the asynchronous answer
     * arrives.
     */
    private RecordingHandler call(String method, String json) throws Exception {
        RecordingHandler handler = new RecordingHandler();
        H5Http.class.getMethod(method, JSONObject.class, com.prideren.jsapi.handler.CompletionHandler.class)
                .invoke(http, new JSONObject(json), handler);
        return handler;
    }

    @Test
    public void getSendsTheParamsAndPostSendsBodyAndHeaders() throws Exception {
        // The JSON uses single quotes and unquoted keys, which org.json accepts.
        RecordingHandler get = call("httpRequest", "{url:'" + ModuleServer.url("/echo") + "',method:'GET',taskId:'t1',"
                + "params:[{k:'city',v:'Xi an'}]}");
        waitFor(get::done);
        JSONObject answer = new JSONObject(get.success);
        assertEquals(200, answer.getInt("statusCode"));
        JSONObject echo = new JSONObject(answer.getString("responseData"));
        assertEquals("GET", echo.getString("method"));
        // The space in Xi an must reach the server as %20, not as a plus sign.
        assertEquals("city=Xi%20an", echo.getString("query"));

        // No method is given here; the request carrying a requestBody must arrive as a POST, with
        // its headers passed as k/v pairs.
        RecordingHandler post = call("httpRequest", "{url:'" + ModuleServer.url("/echo") + "',taskId:'t2',"
                + "requestBody:'{\"a\":1}',headers:[{k:'x-token',v:'abc'}]}");
        waitFor(post::done);
        echo = new JSONObject(new JSONObject(post.success).getString("responseData"));
        assertEquals("POST", echo.getString("method"));
        assertEquals("{\"a\":1}", echo.getString("body"));
        assertEquals("abc", echo.getJSONObject("headers").getString("x-token"));
        // Two finished requests must leave the loading count balanced.
        assertEquals(0, host.loading);
    }

    @Test
    public void statusOf400OrMoreIsAnsweredAsFailedWithTheStatus() throws Exception {
        // The lowercase get is accepted; a 404 comes back through failed with its status code, and
        // success stays null.
        RecordingHandler handler = call("httpRequest", "{url:'" + ModuleServer.url("/files/missing") + "',method:'get',taskId:'t3'}");
        waitFor(handler::done);
        assertEquals(null, handler.success);
        assertEquals(404, new JSONObject(handler.failed).getInt("statusCode"));

        // A non-HTTP scheme is rejected with the quoted JSON string error param.
        RecordingHandler notHttp = call("httpRequest", "{url:'ftp://x',taskId:'t4'}");
        waitFor(notHttp::done);
        assertEquals("\"error param\"", notHttp.failed);
    }

    @Test
    public void downloadReportsProgressThenTheSavedFile() throws Exception {
        // The v=2 query does not change the saved name, which must still end in .bin.
        RecordingHandler handler = call("downloadFile", "{url:'" + ModuleServer.url("/files/data.bin?v=2") + "',taskId:'d1'}");
        waitFor(handler::done);
        assertEquals(null, handler.failed);
        JSONObject result = new JSONObject(handler.success);
        assertEquals("d1", result.getString("taskId"));
        File saved = new File(result.getString("savedPath"));
        assertEquals(200_000, saved.length());
        assertTrue(saved.getName().endsWith(".bin"));
        // At least one progress report arrives, and it carries the same taskId as the request.
        assertFalse(handler.progress.isEmpty());
        assertEquals("d1", new JSONObject(handler.progress.get(0)).getString("taskId"));
    }

    @Test
    public void uploadReportsProgressThenTheServersAnswer() throws Exception {
        File file = folder.newFile("photo.jpg");
        Files.write(file.toPath(), new byte[50_000]);
        RecordingHandler handler = call("uploadFile", "{url:'" + ModuleServer.url("/upload") + "',taskId:'u1',"
                + "files:[{path:'file://" + file.getAbsolutePath() + "',name:'photo.jpg'}],formData:[{k:'kind',v:'avatar'}]}");
        waitFor(handler::done);
        JSONObject data = new JSONObject(handler.success).getJSONObject("data").getJSONObject("data");
        assertEquals("avatar", data.getJSONObject("fields").getString("kind"));
        assertEquals(50_000, data.getJSONArray("files").getJSONObject(0).getInt("size"));
        // The last progress report must reach 100.
        JSONObject last = new JSONObject(handler.progress.get(handler.progress.size() - 1));
        assertEquals(100, last.getInt("progress"));

        // A file in the app's private storage, given as a plain path, is refused before this
        // method returns: failed is checked without waiting.
        File prefs = com.prideren.testing.TestUtil.privateFile(host);
        RecordingHandler refused = call("uploadFile", "{url:'" + ModuleServer.url("/upload") + "',taskId:'u2',"
                + "files:[{path:'" + prefs.getAbsolutePath() + "',name:'app.xml'}]}");
        assertEquals("the app's private data is not sent", "\"error param\"", refused.failed);
    }

    @Test
    public void aTimedOutRequestIsSentOnceMoreAndItsAnswerKept() throws Exception {
        // The first request is held until the test ends, so with timeout 1 it times out; the
        // second request gets a real answer, and that answer must be the one reported.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger requests = new AtomicInteger();
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/upload", exchange -> {
            // Only the first request blocks on the latch; later requests receive the JSON answer.
            if (requests.incrementAndGet() == 1) {
                try {
                    release.await();
                } catch (InterruptedException ignore) {
                }
            } else {
                byte[] body = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"saved\":1}}".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Runs in both branches; for the held request, it runs only after the latch is
            // released.
            exchange.close();
        });
        slow.start();
        try {
            File file = folder.newFile("ticket.txt");
            RecordingHandler handler = call("uploadFile", "{url:'http://127.0.0.1:" + slow.getAddress().getPort() + "/upload',"
                    + "taskId:'r1',timeout:1,files:[{path:'" + file.getAbsolutePath() + "',name:'ticket.txt'}]}");
            waitFor(handler::done);
            assertEquals(null, handler.failed);
            assertEquals(2, requests.get());
            assertTrue(handler.success, handler.success.contains("\"saved\":1"));
        } finally {
            // Releasing the latch before stopping frees the handler thread still blocked on the
            // first request.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void abortCancelsARunningRequest() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch arrived = new CountDownLatch(1);
        // The arrived and release latches go to TestUtil.heldServer; the test waits on arrived
        // before it aborts.
        HttpServer slow = com.prideren.testing.TestUtil.heldServer("/slow", arrived, release);
        try {
            RecordingHandler handler = call("downloadFile", "{url:'http://127.0.0.1:" + slow.getAddress().getPort() + "/slow',taskId:'a1'}");
            waitFor(() -> arrived.getCount() == 0);
            // The abort is answered at once with JSON null, and the download itself then fails
            // with download cancelled.
            RecordingHandler abort = call("abortHttpRequest", "{taskIds:['a1']}");
            assertEquals("null", abort.success);
            waitFor(handler::done);
            assertEquals("\"download cancelled\"", handler.failed);
            // An empty taskIds list is reported as error param rather than being ignored.
            assertEquals("\"error param\"", call("abortHttpRequest", "{taskIds:[]}").failed);
        } finally {
            release.countDown();
            slow.stop(0);
        }
    }
}
