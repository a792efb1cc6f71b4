/*
 * Exposes video and audio playback to web pages as JavaScript interface calls. Each play call
 * reads a "url" field from its JSON argument and rejects a missing or empty one. It then hands
 * playback to MediaPicker and answers the page through the completion handler once the player
 * reports an outcome; stopping audio answers at once.
 */
package com.prideren.mediapicker.jsapi;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;
import com.prideren.mediapicker.AudioPlayListener;
import com.prideren.mediapicker.MediaPicker;
import com.prideren.mediapicker.VideoPlayListener;

import java.io.File;

import org.json.JSONObject;

public class H5Player extends JsApiInterface {
    /**
     * {
     * "url":"本地文件路径或http地址"
     * }
     */
    @JavascriptInterface
    public void playVideo(JSONObject jsonData, final CompletionHandler completionHandler) {
        // A missing "url" key makes getString throw; the throw is swallowed and the empty default
        // leads to the "error param" failure below.
        String url = "";
        try {
            url = jsonData.getString("url");
        } catch (Throwable e) {
            ;
        }
        if (TextUtils.isEmpty(url)) {
            completionHandler.failed("error param");
            return;
        }

        // Anything not starting with "http", which also covers https, is treated as a local path;
        // files under 10 bytes are refused along with missing ones.
        if (!url.startsWith("http")) {
            File file = new File(url);
            if (!file.exists() || file.length() < 10) {
                completionHandler.failed("file not exists or bad format");
                return;
            }
        }

        MediaPicker.playVideo(activityResultProxy.getActivity(), url, "", new VideoPlayListener() {
            @Override
            public void onStart(String videoPath) {
            }

            @Override
            public void onError(String videoPath) {
                // Playback errors still arrive through success, with the text "play failed"
                // instead of "ok", so the page tells them apart by the message.
                completionHandler.success("play failed");
            }

            @Override
            public void onComplete(String videoPath) {
                completionHandler.success("ok");
            }
        });
    }

    @JavascriptInterface
    public void playAudio(JSONObject jsonData, final CompletionHandler completionHandler) {
        String url = "";
        try {
            url = jsonData.getString("url");
        } catch (Throwable e) {
            ;
        }
        if (TextUtils.isEmpty(url)) {
            completionHandler.failed("error param");
            return;
        }

        MediaPicker.playAudio(activityResultProxy.getActivity(), url, new AudioPlayListener() {
            @Override
            public void onStart(String audioPath) {

            }

            @Override
            public void onError(String audioPath, int errCode) {
                // Audio errors, unlike video ones, go through failed and carry the numeric code as
                // text.
                completionHandler.failed(errCode + "");
            }

            @Override
            public void onComplete(String audioPath) {
                completionHandler.success("ok");
            }
        });
    }

    @JavascriptInterface
    public void stopAudio(JSONObject jsonData, final CompletionHandler completionHandler) {
        // The JSON argument is ignored, and success is sent right after the stop call without
        // waiting on any listener.
        MediaPicker.stopAudioPlay();
        completionHandler.success("ok");
    }
}
