package com.prideren.testing;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The page side of the web view, for the tests and the start: every script run in the page is
 * kept, and a script's value is {@link #answer} (the value of the page's function).
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {

    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
    public static volatile String answer = "null";
    public static volatile boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
        if (callback != null) callback.onReceiveValue(answer);
    }
}
