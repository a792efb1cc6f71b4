package com.prideren.mediapicker.ui;

import android.os.Bundle;

import com.prideren.mediapicker.VideoPlayListener;
import com.prideren.mediapicker.view.VideoPlayer;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

/**
 * Plays one video full screen and tells the listener of its start, end or error; it closes at
 * the end or on an error.
 */
public class VideoPlayActivity extends ImageBaseActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    /** Set by MediaPicker.playVideo for the screen it starts. */
    public static VideoPlayListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoPlayListener playListener = listener;
        String url = getIntent().getStringExtra(EXTRA_URL);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        VideoPlayer player = new VideoPlayer(this);
        setContentView(player);
        player.setUp(url, true, getIntent().getStringExtra(EXTRA_TITLE));
        player.setVideoAllCallBack(new VideoAllCallBack() {
            @Override
            public void onPrepared(String url, Object... objects) {
                if (playListener != null) playListener.onStart(url);
            }

            @Override
            public void onAutoComplete(String url, Object... objects) {
                if (playListener != null) playListener.onComplete(url);
                finish();
            }

            @Override
            public void onPlayError(String url, Object... objects) {
                if (playListener != null) playListener.onError(url);
                finish();
            }
        });
        player.startPlayLogic();
    }
}
