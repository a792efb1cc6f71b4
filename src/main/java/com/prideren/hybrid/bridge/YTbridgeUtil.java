/*
 * Reads a text asset into one string and injects it into a WebView as a javascript: URL.
 * webViewLoadLocalJs relies on assetFile2Str for the script text.
 */
package com.prideren.hybrid.bridge;

import android.content.Context;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class YTbridgeUtil {

    public static String assetFile2Str(Context c, String urlStr) {
        InputStream in = null;
        try {
            in = c.getAssets().open(urlStr);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuilder sb = new StringBuilder();
            // Lines are appended without their line breaks, so the result is the asset's lines
            // joined end to end.
            do {
                line = br.readLine();
                if (line != null) {
                    sb.append(line);
                }
            } while (line != null);
            br.close();
            in.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream on the error path too; an IOException from this close is ignored.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    public static void webViewLoadLocalJs(WebView view, String jsUrl) {
        view.loadUrl("javascript:" + assetFile2Str(view.getContext(), jsUrl));
    }
}
