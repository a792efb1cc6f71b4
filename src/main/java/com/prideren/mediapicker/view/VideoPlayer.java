/*
 * Video player view that reuses all of NormalGSYVideoPlayer's playback behaviour and differs only
 * in returning the view_video_player layout from getLayoutId; each constructor forwards its
 * arguments unchanged to the parent.
 */
package com.prideren.mediapicker.view;

import android.content.Context;
import android.util.AttributeSet;

import com.shuyu.gsyvideoplayer.video.NormalGSYVideoPlayer;
import com.prideren.mediapicker.R;

public class VideoPlayer extends NormalGSYVideoPlayer {

    public VideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public VideoPlayer(Context context) {
        super(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public int getLayoutId() {
        return R.layout.view_video_player;
    }

}
