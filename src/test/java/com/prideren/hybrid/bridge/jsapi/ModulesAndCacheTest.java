package com.prideren.hybrid.bridge.jsapi;

import static com.prideren.testing.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.prideren.h5cache.H5CacheUtil;
import com.prideren.hybridtemplate.BuildConfig;
import com.prideren.hybridtemplate.HybridWebViewImplActivity;
import com.prideren.testing.Host;
import com.prideren.testing.PageShadow;
import com.prideren.testing.TestUtil;
import com.tencent.mmkv.MMKV;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import localserver.ModuleServer;

/**
 * widget.*, cache.* and cacheShare.*, as the page calls them on the host screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ModulesAndCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        Host.newProcess();
    }

    private static String answer(Host host, String method, String data) {
        host.call(method, data);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> answers = host.answers();
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    @Test
    public void widgetListAndOpenModule() throws Exception {
        TestUtil.moduleZip(new File(folder.getRoot(), "modules/shop.zip"), "com.example.shop", "1.0.0", 1, "<html>shop</html>");
        ModuleServer server = new ModuleServer(folder.getRoot(), BuildConfig.appKey);
        try {
            Host host = Host.open("com.example.demo", "1.0.0", "<html></html>");
            host.call("widget.widgetList", "{}");
            waitFor(() -> !host.answers().isEmpty());
            JSONObject category = new JSONObject(host.answers().get(0)).getJSONArray("data").getJSONObject(0);
            assertEquals("com.example.shop", category.getJSONArray("categoryList").getJSONObject(0).getString("identifier"));

            assertEquals("{\"code\":1,\"data\":1}", answer(host, "widget.openModule", "{\"identifier\":\"com.example.demo\"}"));
            assertEquals("{\"code\":1,\"data\":2}", answer(host, "widget.openModule", "{\"identifier\":\"\"}"));
            assertEquals("{\"code\":0}", answer(host, "widget.openModule", "{\"identifier\":\"com.example.shop\"}"));
            Intent intent = shadowOf(host.activity.getApplication()).getNextStartedActivity();
            Host shop = new Host(Robolectric.buildActivity(HybridWebViewImplActivity.class, intent).setup().get());
            waitFor(() -> shop.webView.getUrl() != null);
            assertTrue(shop.webView.getUrl(), shop.webView.getUrl().endsWith("com.example.shop_1.0.0/index.html"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void pageStorageIsPerModuleSharedStorageIsNotAndBothOutliveARestart() throws Exception {
        Host demo = Host.open("com.example.demo", "1.0.0", "<html></html>");
        assertEquals("{\"code\":0}", answer(demo, "cache.storageCache", "{\"key\":\"trip\",\"value\":\"42\"}"));
        assertEquals("42", new JSONObject(answer(demo, "cache.getStorageCache", "{\"key\":\"trip\"}")).getJSONObject("data").getString("value"));
        assertEquals("{\"code\":0}", answer(demo, "cacheShare.cacheSharedValue", "{\"key\":\"city\",\"data\":\"Xi'an\"}"));
        assertEquals("{\"code\":1,\"data\":\"error param\"}", answer(demo, "cacheShare.cacheSharedValue", "{\"key\":\"city\"}"));

        Host shop = Host.open("com.example.shop", "1.0.0", "<html></html>");
        assertTrue(answer(shop, "cache.getStorageCache", "{\"key\":\"trip\"}").startsWith("{\"code\":1"));
        assertEquals("{\"code\":0,\"data\":\"Xi\\u0027an\"}", answer(shop, "cacheShare.getCacheSharedValue", "{\"key\":\"city\"}"));

        // a new launch: the stores are read again from their files
        MMKV.initialize(demo.activity);
        assertEquals("42", new JSONObject(answer(demo, "cache.getStorageCache", "{\"key\":\"trip\"}")).getJSONObject("data").getString("value"));
        assertEquals("{\"code\":0,\"data\":\"Xi\\u0027an\"}", answer(demo, "cacheShare.getCacheSharedValue", "{\"key\":\"city\"}"));

        assertEquals("{\"code\":0}", answer(demo, "cache.removeStorageCache", "{\"key\":\"trip\"}"));
        assertTrue(answer(demo, "cache.getStorageCache", "{\"key\":\"trip\"}").startsWith("{\"code\":1"));
        answer(demo, "cache.storageCache", "{\"key\":\"a\",\"value\":\"1\"}");
        assertEquals("{\"code\":0}", answer(demo, "cache.clearStorageCache", "{}"));
        assertTrue(answer(demo, "cache.getStorageCache", "{\"key\":\"a\"}").startsWith("{\"code\":1"));
    }

    @Test
    public void theOldestValuesAreDroppedPastTheLimit() throws Exception {
        Host demo = Host.open("com.example.demo", "1.0.0", "<html></html>");
        // the same set-up with small limits: 100 bytes a value, 200 a module
        java.lang.reflect.Method limits = H5CacheUtil.class.getDeclaredMethod("initialize", android.content.Context.class, int.class, int.class);
        limits.setAccessible(true);
        limits.invoke(null, demo.activity, 100, 200);
        for (int i = 0; i < 6; i++) {
            assertEquals("{\"code\":0}", answer(demo, "cache.storageCache", "{\"key\":\"k" + i + "\",\"value\":\"" + "0123456789".substring(i) + "\"}"));
            Thread.sleep(5);
        }
        assertTrue(answer(demo, "cache.getStorageCache", "{\"key\":\"k0\"}").startsWith("{\"code\":1"));
        assertTrue(answer(demo, "cache.getStorageCache", "{\"key\":\"k5\"}").startsWith("{\"code\":0"));
    }

    @Test
    public void filesAreCachedInsideTmpFilesOnly() throws Exception {
        Host demo = Host.open("com.example.demo", "1.0.0", "<html></html>");
        String path = new JSONObject(answer(demo, "cache.cacheFile", "{\"fileName\":\"ticket.txt\",\"fileBase64Str\":\"aGVsbG8=\"}")).getString("data");
        assertEquals(new File(demo.activity.getFilesDir(), "tmpFiles/ticket.txt").getPath(), path);
        assertEquals(5, new File(path).length());
        assertEquals("{\"code\":1,\"data\":\"error param\"}", answer(demo, "cache.cacheFile", "{\"fileName\":\"../escape.txt\",\"fileBase64Str\":\"aGVsbG8=\"}"));
        assertFalse(new File(demo.activity.getFilesDir(), "escape.txt").exists());
        assertEquals("{\"code\":0}", answer(demo, "cache.deleteFile", "{\"path\":\"" + path + "\"}"));
        assertFalse(new File(path).exists());
        File prefs = com.prideren.testing.TestUtil.privateFile(demo.activity);
        assertEquals("{\"code\":1,\"data\":\"error param\"}", answer(demo, "cache.deleteFile", "{\"path\":\"" + path + "/../../../shared_prefs/app.xml\"}"));
        assertTrue(prefs.exists());
    }
}
