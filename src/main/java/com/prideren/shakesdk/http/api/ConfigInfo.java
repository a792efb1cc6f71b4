package com.prideren.shakesdk.http.api;

import java.util.TreeSet;

/**
 * The push settings, parsed: the server to connect to, the heartbeat and the message limits.
 */
public class ConfigInfo {

    private String ip;
    private int port;
    private int heartbeat;

    public int missHeartBeatTimes;
    public int msgTimeOut;
    public int maxMsgResendTimes;
    public int maxMsgResendTimeLimit;
    public int groupMemberMax = 500;
    public int appFileSize = 100;
    public int imgSize = 10;
    public int fileTimeout;
    public String imgAppThumbnailSize;
    public String imgPcThumbnailSize;
    /**
     * Reconnect delays in seconds, ascending.
     */
    public TreeSet<Integer> reconnTime;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Seconds between heartbeats.
     */
    public int getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(int heartbeat) {
        this.heartbeat = heartbeat;
    }
}
