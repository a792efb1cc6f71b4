/*
 * Holds the remote configuration as received, mostly numbers kept as text that
 * RemoteConfigManager.parse converts, and returns an empty string rather than null for the server
 * address list.
 */
package com.prideren.shakesdk.http.api;

import android.text.TextUtils;

public class RemoteConfigInfo {
    public String servAddr;

    public String getHeartBeatTimeSecond() {
        return heartBeatTimeSecond;
    }

    public String heartBeatTimeSecond;
    public String missHeartBeatTimes;

    public String msgTimeOut;

    public String maxMsgResendTimes;

    public String maxMsgResendTimeLimit;

    public String reconnTime;

    public String imgAppThumbnailSize;

    public String imgPcThumbnailSize;

    public String groupMemberMax;

    public String appFileSize;

    public String imgSize;

    /**
     * Unlike the other settings this is already an int, so parse copies it without conversion.
     */
    public int fileTimeout ;

    public String getServAddr() {
        // A null or empty address list yields "" so callers can call split on the result.
        if (TextUtils.isEmpty(servAddr)) {
            return "";
        }
        return servAddr;
    }
}
