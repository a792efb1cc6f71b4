/*
 * Plain stand-in for GSYVideoPlayer (a video renderer, which cannot be had here): it hands the
 * url on to the framework's VideoView, with only the members the app calls.
 */
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

public class NormalGSYVideoPlayer extends FrameLayout {

    private VideoView videoView;
    private String url;
    private VideoAllCallBack callBack;

    public NormalGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        init(context);
    }

    public NormalGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public NormalGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The layout put under the video; 0 for none.
     */
    public int getLayoutId() {
        // Gives 0 in this stub, so no layout is inflated; NormalGSYVideoPlayer supplies its own
        // layout with playback controls.
        return 0;
    }

    private void init(Context context) {
        if (getLayoutId() != 0) LayoutInflater.from(context).inflate(getLayoutId(), this);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * cacheWithPlay and title are ignored in this stub; GSYVideoPlayer can cache the video while
     * playing it and shows the title.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        return true;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        this.callBack = callBack;
    }

    public void startPlayLogic() {
        videoView.setOnPreparedListener(player -> {
            if (callBack != null) callBack.onPrepared(url);
            videoView.start();
        });
        videoView.setOnCompletionListener(player -> {
            if (callBack != null) callBack.onAutoComplete(url);
        });
        videoView.setOnErrorListener((player, what, extra) -> {
            if (callBack != null) callBack.onPlayError(url, what, extra);
            return true;
        });
        videoView.setVideoPath(url);
    }
}
