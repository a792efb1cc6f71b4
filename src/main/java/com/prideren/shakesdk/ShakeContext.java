/*
 * Holds the app identity, device data and current Netty channel for one logged-in session. The
 * client's login step creates it, and release() clears it.
 */
package com.prideren.shakesdk;

import android.content.Context;

import io.netty.channel.Channel;

/** 推送的上下文 */
public class ShakeContext {

  private String appId;
  private String appVersion;
  private String sysType;
  private String ytUserAgent;
  private String sysVersion;
  /**
   * Static, so every instance shares one device id; each constructor overwrites it, and release()
   * on any instance clears it for all of them.
   */
  public static String deviceId;
  private String packageName;
  private String appKey;

  private Channel channel;
  private Context context;

  public ShakeContext(
      Context context,
      String appId,
      String deviceId,
      Channel channel,
      String appVersion,
      String sysType,
      String sysVersion,
      String packageName,
      String appKey,
      String ytUserAgent) {
    this.appId = appId;
    this.channel = channel;
    this.context = context;
    this.appVersion = appVersion;
    this.sysType = sysType;
    this.ytUserAgent = ytUserAgent;
    this.sysVersion = sysVersion;
    this.packageName = packageName;
    this.appKey = appKey;
    ShakeContext.deviceId = deviceId;
  }

  public Channel getChannel() {
    return channel;
  }

  public Context getContext() {
    return context;
  }

  public static String getDeviceId() {
    return deviceId;
  }

  public String getAppVersion() {
    return appVersion;
  }

  /**
   * Replaces only the channel and leaves the identity fields as they are.
   */
  public void setChannel(Channel channel) {
    this.channel = channel;
  }

  public String getAppId() {
    return appId;
  }

  public String getSysType() {
    return sysType;
  }

  public String getYtUserAgent() {
    return ytUserAgent;
  }

  public String getSysVersion() {
    return sysVersion;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getAppKey() {
    return appKey;
  }

  /**
   * Nulls every field, the shared static device id included, so getDeviceId() returns null until
   * another context is built.
   */
  public void release() {
    appId = null;
    channel = null;
    context = null;
    sysType = null;
    appVersion = null;
    ytUserAgent = null;
    deviceId = null;
    appKey = null;
    packageName = null;
  }
}
