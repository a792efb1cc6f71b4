/*
 * Configures a WebView with JavaScript, DOM storage and file access enabled, forwards title and
 * progress to an optional listener, and exposes a bridge object to the page. A bridge call arrives
 * on a WebView background thread and is split into namespace and method name. The JsApiManager
 * then runs it on the main thread while the calling thread waits, so the page gets the answer as a
 * return value. Scripts sent from native code are also run on the main thread.
 */
package com.prideren.hybrid.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.prideren.hybrid.bridge.jsapi.manager.JsApiManager;

import java.util.concurrent.CountDownLatch;

/**
 * The web view of the host screen. The page reaches the native APIs through the object
 * "_dsbridge": {@code _dsbridge.call("ns.method", argsJson)}, handled on the main thread.
 */
public class YTWebView extends WebView {

    public interface WebViewListener {
        void receiveTitle(String title);

        void loadProgressChanged(String url, int progress);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One client instance is kept so its listener can be set after construction through
     * setWebViewClientListener.
     */
    private final YTbridgeWebViewClient webViewClient = new YTbridgeWebViewClient();
    private WebViewListener webViewListener;
    /**
     * Must be set before the page's first bridge call.
     */
    private JsApiManager jsApiManager;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public YTWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        setWebViewClient(webViewClient);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (webViewListener != null) webViewListener.receiveTitle(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (webViewListener != null) webViewListener.loadProgressChanged(view.getUrl(), newProgress);
            }
        });
        // The page reaches JsBridge as window._dsbridge, and only methods marked
        // @JavascriptInterface are visible to it.
        addJavascriptInterface(new JsBridge(), "_dsbridge");
    }

    /**
     * The object the page calls.
     */
    public class JsBridge {

        /**
         * @param method "namespace.method"
         * @param args   the JSON of the call: data and the callback stubs
         * @return the sync answer
         */
        @JavascriptInterface
        public String call(String method, String args) {
            String json = TextUtils.isEmpty(args) ? "{}" : args;
            // Splits at the last dot: "nav.sub.setTitle" gives namespace "nav.sub" and name
            // "setTitle", and a method with no dot gets an empty namespace.
            int dot = method == null ? -1 : method.lastIndexOf('.');
            String namespace = dot < 0 ? "" : method.substring(0, dot);
            String name = dot < 0 ? method : method.substring(dot + 1);
            // The one-element array lets the lambda set the answer, and the latch makes it visible
            // to this thread after await.
            String[] answer = new String[1];
            CountDownLatch done = new CountDownLatch(1);
            runOnMainThread(() -> {
                try {
                    answer[0] = jsApiManager.executeJsApiMethod(namespace, name, json);
                } finally {
                    // Counted down in finally so the waiting bridge thread is released even when
                    // the API method throws.
                    done.countDown();
                }
            });
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return answer[0];
        }
    }

    public void setWebViewListener(WebViewListener webViewListener) {
        this.webViewListener = webViewListener;
    }

    public void setWebViewClientListener(YTbridgeWebViewClient.WebViewClientListener listener) {
        webViewClient.setWebViewClientListener(listener);
    }

    public void setJsApiManager(JsApiManager jsApiManager) {
        this.jsApiManager = jsApiManager;
    }

    public void changePluginId(String pluginId) {
        if (jsApiManager != null) jsApiManager.changePluginId(pluginId);
    }

    /**
     * Runs the script in the page on the main thread; the callback (may be null) gets its value.
     */
    public void executeJavascript(String script, ValueCallback<String> callback) {
        // WebView requires evaluateJavascript on the UI thread, hence the hop.
        runOnMainThread(() -> super.evaluateJavascript(script, callback));
    }

    public void evaluateJavascript(String script) {
        executeJavascript(script, null);
    }

    /**
     * Runs at once on the main thread, else posts to it.
     */
    public void runOnMainThread(Runnable runnable) {
        // Compares loopers to detect the main thread; from any other thread the runnable runs
        // later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
