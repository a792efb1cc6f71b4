/*
 * Plays video or audio from a url given by the page through MediaPicker and answers the page when
 * playback ends; stopAudio stops audio playback and answers ok.
 */
package com.prideren.mobile.android;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;
import com.prideren.mediapicker.AudioPlayListener;
import com.prideren.mediapicker.MediaPicker;
import com.prideren.mediapicker.VideoPlayListener;

import java.io.File;

import org.json.JSONObject;

/**
 * 播放视频和音频
 */
public class Player extends JsApiInterface {
    @JavascriptInterface
    public void playVideo(JSONObject json, final CompletionHandler completionHandler) {
        // getString throws when url is absent, leaving the empty default, which is then rejected
        // with error param.
        String url = "";
        try {
            url = json.getString("url");
        } catch (Throwable e) {
        }
        if (TextUtils.isEmpty(url)) {
            completionHandler.failed("error param");
            return;
        }
        // Values not starting with "http" are treated as local paths and must name an existing
        // file of at least 10 bytes; e.g. a 5-byte file fails before playback starts.
        if (!url.startsWith("http")) {
            File file = new File(url);
            if (!file.exists() || file.length() < 10) {
                completionHandler.failed("file not exists or bad format");
                return;
            }
        }
        // The handler is answered only from onError or onComplete, so the page's call stays open
        // until playback ends; onStart sends nothing.
        MediaPicker.playVideo(activityResultProxy.getActivity(), url, "", new VideoPlayListener(){

            @Override
            public void onError(String videoPath) {
                completionHandler.success("play failed");
            }

            @Override
            public void onComplete(String videoPath) {
                completionHandler.success("ok");
            }

            @Override
            public void onStart(String videoPath) {

            }

        });
    }

    @JavascriptInterface
    public void playAudio(JSONObject json, final CompletionHandler completionHandler) {
        String url = "";
        try {
            url = json.getString("url");
        } catch (Throwable e) {
        }
        if (TextUtils.isEmpty(url)) {
            completionHandler.failed("error param");
            return;
        }

        // Unlike playVideo, no local-file check is made before playback, and the handler is
        // answered only when playback ends or fails.
        MediaPicker.playAudio(activityResultProxy.getActivity(), url, new AudioPlayListener(){

            @Override
            public void onError(String audioPath, int errorCode) {
                // Audio errors fail with the error code as text.
                completionHandler.failed("" + errorCode);
            }

            @Override
            public void onComplete(String audioPath) {
                completionHandler.success("ok");
            }

            @Override
            public void onStart(String audioPath) {

            }

        });
    }

    @JavascriptInterface
    public void stopAudio(JSONObject json, CompletionHandler completionHandler) {
        MediaPicker.stopAudioPlay();
        completionHandler.success("ok");
    }
}
