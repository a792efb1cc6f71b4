/*
 * Exercises the network callers against a ModuleServer that serves a TemporaryFolder. setUp writes
 * a module zip and an upgrade version.json, starts the server with the app key, and registers an
 * Events collector on the default EventBus. The module list and download tests poll with waitFor
 * until the expected events and results appear. The upgrade test collects listener answers, and
 * the signing test checks HttpSignUtil's canonical text directly.
 */
package com.prideren.hybrid.appmodule.util;

import static com.prideren.testing.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.prideren.android.httpcsign.HttpSignUtil;
import com.prideren.android.httpcsign.SignParam;
import com.prideren.android.httpcsign.SignResult;
import com.prideren.android.httphelper.httpinterface.BaseHttpResult;
import com.prideren.hybrid.appmodule.model.AppModule;
import com.prideren.hybrid.appmodule.model.H5Event;
import com.prideren.hybrid.bridge.jsapi.H5Tool;
import com.prideren.hybridtemplate.BuildConfig;
import com.prideren.testing.TestUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import localserver.ModuleServer;

/**
 * The callers of HttpUtils, against the local module server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCallersTest {

    /**
     * Collects the module-list, progress, change and failure events posted on the default
     * EventBus, in arrival order.
     */
    public static class Events {
        final List<Object> received = new ArrayList<>();

        @Subscribe
        public void on(H5Event.SaveAppModulesFinishEvent event) {
            received.add(event);
        }

        @Subscribe
        public void on(H5Event.RefreshModuleProgressEvent event) {
            received.add(event);
        }

        @Subscribe
        public void on(H5Event.RefreshModuleChangeEvent event) {
            received.add(event);
        }

        @Subscribe
        public void on(H5Event.RefreshModuleFailEvent event) {
            received.add(event);
        }

        /**
         * Polled by waitFor from the test thread. It uses isInstance, so an event of a subclass
         * also matches.
         */
        boolean has(Class<?> type) {
            synchronized (received) {
                for (Object event : received) if (type.isInstance(event)) return true;
            }
            return false;
        }
    }

    /**
     * This folder is the server's root. The rule deletes it after each test, so every test starts
     * with freshly written files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ModuleServer server;
    private Application app;
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The zip lands at modules/shop.zip under the root, and the tests refer to it as
        // /files/modules/shop.zip on the server.
        TestUtil.moduleZip(new File(folder.getRoot(), "modules/shop.zip"), "com.example.shop", "2.0.1", 7, "<html></html>");
        new File(folder.getRoot(), "upgrade").mkdirs();
        // This version.json has no bundleUrl field, yet the upgrade test expects one. The server's
        // answer therefore supplies that URL.
        Files.write(new File(folder.getRoot(), "upgrade/version.json").toPath(),
                "{\"buildNo\":300,\"version\":\"3.0.0\",\"releaseNote\":\"fixes\"}".getBytes(StandardCharsets.UTF_8));
        // The server is started with BuildConfig.appKey. Calls signed with any other key are
        // refused.
        server = new ModuleServer(folder.getRoot(), BuildConfig.appKey);
        // Registered for each test and unregistered in tearDown, so an old collector never
        // receives a later test's events.
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        server.stop();
    }

    @Test
    public void moduleListIsFetchedSignedAndItsEnvelopeDataSaved() {
        AppModuleBean.getInstance(app).h5List(false, BuildConfig.appId, BuildConfig.appKey);
        // Both conditions are awaited, because the finish event alone does not prove that the map
        // already holds the shop entry.
        waitFor(() -> events.has(H5Event.SaveAppModulesFinishEvent.class) && AppModuleBean.appModuleMap.containsKey("com.example.shop"));
        AppModule module = AppModuleBean.appModuleMap.get("com.example.shop");
        assertEquals("2.0.1", module.version);
        // The module's bundleUrl is the server's full URL for the zip, built the same way
        // ModuleServer.url builds it.
        assertEquals(ModuleServer.url("/files/modules/shop.zip"), module.bundleUrl);
    }

    @Test
    public void moduleZipIsDownloadedWithProgress() {
        // The bean's instance is created with the application before the download. The zip path is
        // then read through its static getModuleZipPath.
        AppModuleBean.getInstance(app);
        AppModule module = new AppModule();
        module.identifier = "com.example.shop";
        module.version = "2.0.1";
        module.bundleUrl = ModuleServer.url("/files/modules/shop.zip");
        AppModuleDownloadUtil.getInstance(app).downloadAppModule(module);
        // The change event is awaited, and the progress event must already have been seen by then.
        waitFor(() -> events.has(H5Event.RefreshModuleChangeEvent.class));
        assertTrue(events.has(H5Event.RefreshModuleProgressEvent.class));
        assertTrue(new File(AppModuleBean.getModuleZipPath("com.example.shop", "2.0.1")).length() > 0);
    }

    @Test
    public void upgradeAnswersTheServersVersionAndAWrongKeyIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> answers = new ArrayList<>();
        H5Tool.UpgradeListener listener = new H5Tool.UpgradeListener() {
            @Override
            public void onResult(String tag, BaseHttpResult<H5Tool.VersionInfo> result) {
                answers.add(result.data);
            }

            @Override
            public void onError(String tag, Exception throwable) {
                answers.add(throwable);
            }
        };
        // Each upgrade call adds exactly one entry to answers: data on a result, or the exception
        // on an error. That lets waitFor wait on the list's size.
        H5Tool.upgrade(activity, BuildConfig.appId, BuildConfig.appKey, listener);
        waitFor(() -> answers.size() == 1);
        H5Tool.VersionInfo info = (H5Tool.VersionInfo) answers.get(0);
        assertEquals(300, info.buildNo);
        assertEquals("fixes", info.releaseNote);
        assertEquals(ModuleServer.url("/files/upgrade/app.apk"), info.bundleUrl);

        // With a key the server does not hold, the listener gets onError, and its message is
        // "network error".
        H5Tool.upgrade(activity, BuildConfig.appId, "another key", listener);
        waitFor(() -> answers.size() == 2);
        assertEquals("network error", ((Throwable) answers.get(1)).getMessage());
    }

    @Test
    public void signatureCoversMethodHeadersPathAndSortedParams() {
        SignParam param = new SignParam();
        param.method = "post";
        param.contentType = "application/x-www-form-urlencoded; charset=utf-8";
        param.appId = "app";
        param.appKey = "Jefe";
        param.subUrl = "/api/list";
        param.headers.put("sessionkey", "s1");
        param.needSignHeaders.add("x-ca-mc-tags");
        param.needSignHeaders.add("sessionkey");
        param.formDatas.put("platform", "android");
        param.formDatas.put("appId", "app");
        param.querys.put("empty", "");
        SignResult result = HttpSignUtil.sign(param);
        assertEquals(0, result.resultCode);
        assertEquals(param.nonce, result.nonce);
        assertEquals("sessionkey", result.signHeaders);
        String text = "POST\napplication/x-www-form-urlencoded\n" + result.signTimestamp + "\n" + param.nonce
                + "\nsessionkey:s1\n/api/list?appId=app&empty&platform=android";
        assertEquals(HttpSignUtil.signWithKeyAndMsg("Jefe", text), result.sign);
        // Changing a single parameter value changes the signature.
        assertNotEquals(HttpSignUtil.signWithKeyAndMsg("Jefe", text.replace("android", "ios")), result.sign);
        // RFC 4231, test case 2
        assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=",
                HttpSignUtil.signWithKeyAndMsg("Jefe", "what do ya want for nothing?"));
        assertNotNull(result.signTimestamp);
    }
}
