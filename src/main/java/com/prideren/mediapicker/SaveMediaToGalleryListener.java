/*
 * Gallery-save callback: onError gets one of the error codes 1 to 6 declared here, and onComplete
 * gets the original URL and the saved file's address.
 */
package com.prideren.mediapicker;

/**
 * 功能：保存媒体到相册回调，如果要展示保存提示、可以在该回调中扩展
 */
public interface SaveMediaToGalleryListener {
    int SAVE_MEDIA_ERROR_CDOE_NO_PERMISSION = 1;
    int SAVE_MEDIA_ERROR_CDOE_NO_FREE_SPACE = 2;
    int SAVE_MEDIA_ERROR_CDOE_NO_LOCAL_FILE = 3;
    int SAVE_MEDIA_ERROR_CDOE_REMOTE_FILE_CAN_NOT_DOWNLOAD = 4;
    int SAVE_MEDIA_ERROR_CDOE_URL_EMPTY = 5;
    int SAVE_MEDIA_ERROR_CDOE_OTHER_ERROR = 6;
    void onStart(String localPath);
    void onError(String localPath, int code);
    void onComplete(String oldUrl, String fileAddr);
}
