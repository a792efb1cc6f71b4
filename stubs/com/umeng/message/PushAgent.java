/*
 * Plain stand-in for the Umeng push SDK, which cannot be had here (a push service): it lets the
 * app's code run, with only the members the app calls.
 */
package com.umeng.message;

import android.content.Context;

import java.util.UUID;

/**
 * Registers with a device token made here, and answers enable and disable with success.
 */
public class PushAgent {

    private static PushAgent instance;

    private final String registrationId = UUID.randomUUID().toString().replace("-", "");

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void register(IUmengRegisterCallback callback) {
        callback.onSuccess(registrationId);
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setNotificaitonOnForeground(boolean onForeground) {
    }

    public void setDisplayNotificationNumber(int number) {
    }

    public void setNotificationPlaySound(int mode) {
    }

    public void setPushCheck(boolean check) {
    }

    public void setMessageHandler(UmengMessageHandler handler) {
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
    }

    public void onAppStart() {
    }

    public void enable(IUmengCallback callback) {
        callback.onSuccess();
    }

    public void disable(IUmengCallback callback) {
        callback.onSuccess();
    }
}
