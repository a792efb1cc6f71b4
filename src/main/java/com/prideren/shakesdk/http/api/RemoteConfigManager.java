/*
 * Singleton that keeps the device and app identity, requests the remote push configuration over
 * HTTP, and converts the returned text fields into a typed ConfigInfo. setDeviceId must run before
 * getRemoteConfig or parse, because both read the stored deviceId and credentials. parse picks one
 * server from the comma-separated address list by hashing the device id, so a device keeps the
 * same server while the list stays the same.
 */
package com.prideren.shakesdk.http.api;

import com.prideren.shakesdk.http.HttpClient;
import com.prideren.shakesdk.http.HttpResponseListener;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class RemoteConfigManager {

    private static RemoteConfigManager INSTANCE = null;

    private String deviceId;

    private String appId;

    private String packageName;

    private String appKey;

    private String ytUserAgent;

    private RemoteConfigManager() {
    }

    public static final RemoteConfigManager getInstance(){
        // The second null check inside the lock stops two threads that both passed the first check
        // from each creating an instance.
        if (INSTANCE == null){
            synchronized (RemoteConfigManager.class){
                if (INSTANCE == null){
                    INSTANCE = new RemoteConfigManager();
                }
            }
        }
        return INSTANCE;
    }

    public ConfigInfo parse(RemoteConfigInfo info) {
        // servAddr is a comma-separated list of "ip:port"; the device id picks one of them
        String[] servAddrs = info.getServAddr().split(",");
        int hash = deviceId.hashCode();
        // In Java, a negative hash gives a negative remainder, so the absolute value keeps the
        // index in range: hash -7 with 3 addresses gives -7 % 3 = -1, so index 1.
        int index = Math.abs(hash % servAddrs.length);
        // Each chosen entry needs a colon: the part before it is the host and the part after it is
        // the port.
        String[] ipPort = servAddrs[index].split(":");
        String ip = ipPort[0];
        String port = ipPort[1];
        ConfigInfo configInfo = new ConfigInfo();
        configInfo.setIp(ip);
        configInfo.setPort(Integer.valueOf(port));
        configInfo.setHeartbeat(Integer.valueOf(info.getHeartBeatTimeSecond()));
        try {
            // A missing or non-numeric value makes Integer.valueOf throw, and the heartbeat
            // interval text is used as the fallback count.
            configInfo.missHeartBeatTimes = Integer.valueOf(info.missHeartBeatTimes);
        } catch (Throwable e) {
            configInfo.missHeartBeatTimes = Integer.valueOf(info.heartBeatTimeSecond);
        }
        // These three fields have no fallback, so a missing or non-numeric value throws out of
        // parse.
        configInfo.msgTimeOut = Integer.valueOf(info.msgTimeOut);
        configInfo.maxMsgResendTimes = Integer.valueOf(info.maxMsgResendTimes);
        configInfo.maxMsgResendTimeLimit = Integer.valueOf(info.maxMsgResendTimeLimit);
        // A TreeSet keeps the reconnect delays sorted ascending and drops repeats: "5,1,5" becomes
        // {1, 5}.
        configInfo.reconnTime = new TreeSet<>();
        configInfo.imgAppThumbnailSize = info.imgAppThumbnailSize;
        configInfo.imgPcThumbnailSize = info.imgPcThumbnailSize;
        try {
            // If this or the file and image sizes below fail to parse, the field keeps
            // ConfigInfo's default.
            configInfo.groupMemberMax = Integer.valueOf(info.groupMemberMax);
        } catch (Throwable e) {
        }
        for (String str : info.reconnTime.split(",")) {
            configInfo.reconnTime.add(Integer.valueOf(str));
        }
        configInfo.fileTimeout = info.fileTimeout;
        try {
            configInfo.appFileSize = Integer.valueOf(info.appFileSize);
        } catch (Throwable e) {
        }
        try {
            configInfo.imgSize = Integer.valueOf(info.imgSize);
        } catch (Throwable e) {
        }
        return configInfo;
    }

    public void getRemoteConfig(HttpResponseListener httpResponseListener){
        Map<String, String> params = new HashMap<>(1);
        params.put("deviceId", deviceId);
        // The platform parameter is always sent as "2".
        params.put("platform", "2");
        HttpClient.request(params, UrlUtil.getUrl(Api.CONFIG), "get", ytUserAgent
                , packageName
                , appId
                , appKey
                , httpResponseListener);
    }

    public void setDeviceId(String appId,String deviceId, String ytUserAgent, String appKey, String packageName) {
        this.appId = appId;
        this.deviceId = deviceId;
        this.ytUserAgent = ytUserAgent;
        this.appKey = appKey;
        this.packageName = packageName;
    }
}
