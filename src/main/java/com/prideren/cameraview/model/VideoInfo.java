/*
 * Extends the file info with a recording duration, serialized along with it.
 */
package com.prideren.cameraview.model;

/**
 * 视频信息
 */
public class VideoInfo extends PictureInfo {

    private static final long serialVersionUID = -2842157150640729523L;

    /**
     * 时长，视频录制时使用
     */
    public long duration;

}
