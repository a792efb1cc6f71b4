/*
 * Audio playback callback: each method gets the URL, and onError also gets one of the PLAY_ERROR
 * codes declared here.
 */
package com.prideren.mediapicker;

/**
 * 功能：音频播放回调。
 */
public interface AudioPlayListener {
    int PLAY_ERROR_DOWNLOAD_FAILED = 0;
    int PLAY_ERROR_EMPTY_URL = 1;
    int PLAY_ERROR_NOT_AUDIO = 2;
    int PLAY_ERROR_IS_PLAYING = 3;
    int PLAY_ERROR_PLAY = 4;
    void onStart(String url);
    void onError(String url, int errorCode);
    void onComplete(String url);
}
