/*
 * Plain stand-in for GSYVideoPlayer (a video renderer, which cannot be had here): it hands the
 * url on to the framework's VideoView, with only the members the app calls.
 */
package com.shuyu.gsyvideoplayer.listener;

public interface VideoAllCallBack {

    void onPrepared(String url, Object... objects);

    void onAutoComplete(String url, Object... objects);

    void onPlayError(String url, Object... objects);
}
