/*
 * WebViewClient that serves files from local paths as image responses and reports page start and
 * finish to an optional listener. URLs containing LOCAL_IMAGE_PREFIX have the prefix stripped and
 * the remaining path opened. Both shouldInterceptRequest overloads apply the same rules. Any other
 * URL, a file that FileUtils.isPrivateAppFile accepts, or a file that cannot be opened falls back
 * to the default handling.
 */
package com.prideren.hybrid.bridge;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prideren.android.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class YTbridgeWebViewClient extends WebViewClient {
    /**
     * Matched with contains rather than as a leading prefix, and every occurrence is removed
     * before parsing.
     */
    public final static String LOCAL_IMAGE_PREFIX = "http://localhost/image/";
    private WebViewClientListener webViewClientListener;

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (!TextUtils.isEmpty(url) && url.contains(LOCAL_IMAGE_PREFIX)) {
            try {
                // Example: the prefix followed by /storage/pic.png leaves /storage/pic.png, which
                // is the path that gets opened; any query after it is dropped by getPath.
                Uri uri = Uri.parse(url.replace(LOCAL_IMAGE_PREFIX, ""));
                String urlString = uri.getPath();
                if (FileUtils.isPrivateAppFile(view.getContext(), new File(urlString))) {
                    return super.shouldInterceptRequest(view, url);
                }
                FileInputStream fis = new FileInputStream(urlString);
                // Declared as image/png whatever the file holds; the open stream is handed to the
                // WebView response and is not closed here.
                return new WebResourceResponse("image/png", "UTF-8", fis);
            } catch (IOException e) {
                e.printStackTrace();
                return super.shouldInterceptRequest(view, url);
            }
        } else {
            return super.shouldInterceptRequest(view, url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Same logic as the String overload, applied to the request URL, so a change here must be
        // made in both.
        String url = request.getUrl().toString();
        if (!TextUtils.isEmpty(url) && url.contains(LOCAL_IMAGE_PREFIX)) {
            try {
                Uri uri = Uri.parse(url.replace(LOCAL_IMAGE_PREFIX, ""));
                String urlString = uri.getPath();
                if (FileUtils.isPrivateAppFile(view.getContext(), new File(urlString))) {
                    return super.shouldInterceptRequest(view, request);
                }
                FileInputStream fis = new FileInputStream(urlString);
                return new WebResourceResponse("image/png", "UTF-8", fis);
            } catch (IOException e) {
                e.printStackTrace();
                return super.shouldInterceptRequest(view, request);
            }
        } else {
            return super.shouldInterceptRequest(view, request);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The listener is notified before the default handling; it is optional, and a null
        // listener is skipped.
        if (webViewClientListener != null) {
            webViewClientListener.onPageStarted(url);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (webViewClientListener != null) {
            webViewClientListener.onPageFinished(url);
        }
        super.onPageFinished(view, url);
    }

    public interface WebViewClientListener {
        void onPageStarted(String url);
        void onPageFinished(String url);
    }

    public void setWebViewClientListener(WebViewClientListener webViewClientListener) {
        this.webViewClientListener = webViewClientListener;
    }
}
