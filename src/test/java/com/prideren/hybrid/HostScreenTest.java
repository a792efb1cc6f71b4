/*
 * Drives the hybrid host screen through the Host test helper, with PageShadow standing in for the
 * page. Tests cover how the URL and title of a loaded module are handled, how bridge calls are
 * routed by "namespace.method", and which local image requests are served. They also cover module
 * loading from Application.js_config and the placement of a native view over a page element. Tests
 * that rewrite the static js_config rely on tearDown to restore it, and tearDown also calls
 * Host.newProcess.
 */
package com.prideren.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.prideren.hybrid.R;
import com.prideren.hybridtemplate.Application;
import com.prideren.nativelayoutlib.AbsNativeView;
import com.prideren.nativelayoutlib.NativelayoutJsApi;
import com.prideren.testing.Host;
import com.prideren.testing.PageShadow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The host screen on a module: the page bridge, the page's title and progress, native views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class HostScreenTest {

    /** A native view API as an app would write one: a coloured block over a page element. */
    public static class BlockApi extends NativelayoutJsApi {
        /**
         * Creates a plain View on the API's activity and wraps it as an AbsNativeView.
         * nativeViewIsPlacedOverItsPageElement then finds this View in the layout to check its
         * margins, size and visibility.
         */
        @Override
        protected AbsNativeView initNativeView(JSONObject params) {
            View block = new View(activity);
            return new AbsNativeView() {
                @Override
                public View getView() {
                    return block;
                }
            };
        }
    }

    /** A module the app loads at its start, as js_config names it. */
    public static class StartedApi extends com.prideren.jsapi.JsApiInterface implements com.prideren.jsapi.listener.ApplicationCreateListener {
        /**
         * Static, so the count survives whatever instance the module loader creates. The test
         * reads it after invoking initNativeModules.
         */
        static int created;

        @Override
        public void onApplicationCreate(android.app.Application application) {
            created++;
        }
    }

    /**
     * Captured when the test instance is built, before any test replaces the static js_config.
     * tearDown writes it back.
     */
    private final String config = Application.js_config;

    @After
    public void tearDown() {
        Application.js_config = config;
        Host.newProcess();
    }

    @Test
    public void pageCallsReachTheApisAndAnswersComeBackAsCallbackScripts() throws Exception {
        Host host = Host.open("com.example.demo", "1.0.0", "<html><title>Demo</title></html>");
        // A module is loaded from a local index.html under a folder named identifier_version.
        assertTrue(host.webView.getUrl().endsWith("/com.example.demo_1.0.0/index.html"));
        View overlay = host.container.findViewById(R.id.downloadProgressContainer);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        host.pageLoaded("Demo");
        assertEquals("Demo", ((TextView) host.container.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(View.GONE, overlay.getVisibility());

        // The synchronous return value is {"code":-1}, while the real result arrives as a callback
        // answer that answers() returns.
        assertEquals("{\"code\":-1}", host.call("tool.getToken", "{}"));
        assertEquals("[{\"code\":0,\"data\":\"testToken_1234567890\"}]", host.answers().toString());

        // The Sync variant answers directly from the call. "12a" gives code 0 with data 1.
        assertEquals("{\"code\":0,\"data\":1}", host.call("tool.callPhoneSync", "{\"phone\":\"12a\"}"));

        assertEquals("{\"code\":-1}", host.call("nothere.getToken", "{}"));
        assertEquals("{\"code\":-1}", host.call("tool.nothere", "{}"));
        assertEquals("{\"code\":-1}", host.call("getToken", "{}"));
        assertTrue(host.answers().isEmpty());
        assertFalse("a build that is not debuggable lets no one debug its pages", PageShadow.debugging);

        // local images: a picture the page was handed is served, the app's private data is not
        android.webkit.WebViewClient client = org.robolectric.Shadows.shadowOf((android.webkit.WebView) host.webView).getWebViewClient();
        java.io.File picture = new java.io.File(host.activity.getCacheDir(), "compressed/bus.png");
        picture.getParentFile().mkdirs();
        assertTrue(picture.createNewFile());
        java.io.File prefs = com.prideren.testing.TestUtil.privateFile(host.activity);
        assertTrue(client.shouldInterceptRequest(host.webView, "http://localhost/image/" + picture.getPath()) != null);
        assertEquals(null, client.shouldInterceptRequest(host.webView, "http://localhost/image/" + prefs.getPath()));
    }

    @Test
    public void anEntryWithoutAClassDoesNotStopTheModulesAfterIt() throws Exception {
        // The first entry has no clazzName. If loading stopped there, StartedApi would never be
        // created and the count would stay 0.
        Application.js_config = "[{\"nameSpace\":\"none\"},{\"clazzName\":\"" + StartedApi.class.getName() + "\",\"nameSpace\":\"started\"}]";
        // initNativeModules is not accessible from here, so it is looked up with
        // getDeclaredMethod, opened with setAccessible, and invoked on the running Application.
        java.lang.reflect.Method start = Application.class.getDeclaredMethod("initNativeModules");
        start.setAccessible(true);
        start.invoke(org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals(1, StartedApi.created);
    }

    @Test
    public void theModulesSettingsHideTheBarAndKeepTheLoadingOverlay() throws Exception {
        // The extra settings "showNav":0 and "keepLoading":1 hide the toolbar and keep the
        // overlay. This differs from the first test, where pageLoaded hides the overlay.
        Host host = Host.open(null, "com.example.full", "1.0.0", "<html></html>", "\"showNav\":0,\"keepLoading\":1");
        host.pageLoaded("Full");
        assertEquals(View.GONE, host.container.findViewById(R.id.toolbarContainer).getVisibility());
        assertEquals(View.VISIBLE, host.container.findViewById(R.id.downloadProgressContainer).getVisibility());
    }

    @Test
    public void nativeViewIsPlacedOverItsPageElement() throws Exception {
        Application.js_config = "[{\"clazzName\":\"" + BlockApi.class.getName() + "\",\"nameSpace\":\"block\"}]";
        Host host = Host.open("com.example.map", "1.0.0", "<html></html>");
        host.pageLoaded("Map");
        // showNativeView ties view v1 to the element "map". putHtmlElements then gives that
        // element's rectangle. Idling the looper runs the layout work that these calls post.
        host.call("block.showNativeView", "{\"viewIndexId\":\"v1\",\"domId\":\"map\",\"depth\":1}");
        host.call("block.putHtmlElements", "{\"map\":{\"left\":10,\"top\":20,\"width\":100,\"height\":50}}");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // Page units are scaled by screen density and rounded. For example, at density 1.5, left
        // 10 gives leftMargin 15 and height 50 gives 75.
        float density = host.activity.getResources().getDisplayMetrics().density;
        android.view.ViewGroup layout = (android.view.ViewGroup) host.webView.getParent();
        // The native layer is child 0 of the WebView's parent, and the block is its first child.
        // The WebView is also a child of that parent, at a later index.
        View block = ((android.view.ViewGroup) layout.getChildAt(0)).getChildAt(0);
        android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) block.getLayoutParams();
        assertEquals(Math.round(10 * density), params.leftMargin);
        assertEquals(Math.round(50 * density), params.height);
        assertEquals(0, layout.indexOfChild((View) block.getParent()));

        // show false leaves the block GONE rather than removing it.
        host.call("block.showOrHide", "{\"viewIndexId\":\"v1\",\"show\":false}");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, block.getVisibility());

        // one made while the screen is up: adding its observer replays the screen's events at once
        BlockApi late = new BlockApi();
        android.view.ViewGroup nativeLayout = (android.view.ViewGroup) block.getParent();
        // The layer the block sits in is passed as nativeLayout, and the assertion checks that the
        // API keeps that same object.
        late.init(host.activity.getApplication(), "com.example.map", "1.0.0", "app", host.container, "", 0, null, "", nativeLayout, host.container);
        assertEquals(nativeLayout, late.nativeLayout);
    }
}
