/*
 * Video playback callback: each method receives the played URL.
 */
package com.prideren.mediapicker;

/**
 * 功能：视频播放回调，可以在外部监听视频的播放情况，进而进行处理，如发送埋点等。
 */
public interface VideoPlayListener {
    void onStart(String url);
    void onError(String url);
    void onComplete(String url);
}
