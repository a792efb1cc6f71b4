package com.prideren.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.prideren.hybrid.appmodule.model.AppModule;
import com.prideren.hybrid.appmodule.util.AppModuleBean;
import com.prideren.hybrid.appmodule.util.AppModuleDownloadUtil;
import com.prideren.hybrid.bridge.YTWebView;
import com.prideren.hybrid.ui.HybridWebViewActivity;
import com.prideren.hybrid.ui.WebViewContainer;
import com.prideren.hybridtemplate.HybridWebViewImplActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host screen on a module, for the tests: the module laid out in the app's files, the page's
 * loading played as a renderer would, and page calls made through the "_dsbridge" object.
 */
public class Host {

    private static final Pattern CALLBACK = Pattern.compile("window\\[\"(.*?)\"\\]\\(decodeURIComponent\\(\"(.*?)\"\\)\\)");
    private static int stubs;

    public final HybridWebViewImplActivity activity;
    public final WebViewContainer container;
    public final YTWebView webView;

    /**
     * The host screen shown by the activity.
     */
    public Host(HybridWebViewImplActivity activity) {
        this.activity = activity;
        this.container = (WebViewContainer) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        this.webView = container.getYtWebView();
    }

    /**
     * Clears the singletons that keep an earlier test's Application, as a new process would.
     */
    public static void newProcess() {
        TestUtil.newProcess(AppModuleBean.class, "instance", "enterH5AppModule", "appModuleMap", "favoriteAppModules",
                "categories", "oldAppModuleMap");
        TestUtil.newProcess(AppModuleDownloadUtil.class, "instance");
        try {
            java.lang.reflect.Field facade = com.orhanobut.hawk.Hawk.class.getDeclaredField("hawkFacade");
            facade.setAccessible(true);
            java.lang.reflect.Constructor<?> empty = Class.forName("com.orhanobut.hawk.HawkFacade$EmptyHawkFacade").getDeclaredConstructor();
            empty.setAccessible(true);
            facade.set(null, empty.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        TestUtil.newProcess(org.greenrobot.eventbus.EventBus.class, "defaultInstance");
        PageShadow.SCRIPTS.clear();
        PageShadow.answer = "null";
    }

    /**
     * Unpacks a module (its zip kept beside, as after a download) and opens the host screen on it.
     */
    public static Host open(String identifier, String version, String html) throws Exception {
        return open(null, identifier, version, html);
    }

    /**
     * The same, with the driver following the activities the screen starts.
     */
    public static Host open(Driver driver, String identifier, String version, String html) throws Exception {
        return open(driver, identifier, version, html, "\"showNav\":1,\"screenOrientation\":1");
    }

    /**
     * The same, with the screen settings of the module's CubeModule.json.
     */
    public static Host open(Driver driver, String identifier, String version, String html, String screen) throws Exception {
        AppModuleBean.getInstance(RuntimeEnvironment.getApplication());
        File zip = TestUtil.moduleZip(new File(AppModuleBean.getModuleZipPath(identifier, version)), identifier, version, 1, html, screen);
        File folder = new File(AppModuleBean.getModulePath(identifier, version));
        folder.mkdirs();
        try (java.util.zip.ZipFile files = new java.util.zip.ZipFile(zip)) {
            for (String name : new String[]{"index.html", "CubeModule.json"}) {
                Files.copy(files.getInputStream(files.getEntry(name)), new File(folder, name).toPath());
            }
        }
        AppModule module = new AppModule();
        module.identifier = identifier;
        module.version = version;
        module.name = identifier;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HybridWebViewImplActivity.class)
                .putExtra(HybridWebViewActivity.LOAD_H5_IDENTIFIER_EXTRA, identifier)
                .putExtra(HybridWebViewActivity.ENTER_H5_IDENTIFIER_EXTRA, identifier)
                .putExtra(HybridWebViewActivity.ENTER_H5_EXTRA, module);
        return new Host(driver != null ? driver.start(HybridWebViewImplActivity.class, intent)
                : Robolectric.buildActivity(HybridWebViewImplActivity.class, intent).setup().get());
    }

    /**
     * The page finishes loading, as the renderer reports it.
     */
    public void pageLoaded(String title) {
        PageShadow page = (PageShadow) shadowOf((WebView) webView);
        page.getWebChromeClient().onProgressChanged(webView, 100);
        page.getWebChromeClient().onReceivedTitle(webView, title);
        page.getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    /**
     * A page call with a callback stub; returns the sync answer.
     */
    public String call(String method, String dataJson) {
        String stub = "cb" + (++stubs);
        lastStub = stub;
        YTWebView.JsBridge bridge = (YTWebView.JsBridge) shadowOf((WebView) webView).getJavascriptInterface("_dsbridge");
        return bridge.call(method, "{\"data\":" + dataJson + ",\"_dscbstub\":\"" + stub + "\"}");
    }

    public String lastStub;

    /**
     * The answers that reached the last call's callback, decoded, in order.
     */
    public java.util.List<String> answers() {
        java.util.List<String> answers = new java.util.ArrayList<>();
        for (String script : PageShadow.SCRIPTS) {
            Matcher matcher = CALLBACK.matcher(script);
            while (matcher.find()) {
                if (matcher.group(1).equals(lastStub)) {
                    try {
                        answers.add(URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8.name()));
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        return answers;
    }
}
