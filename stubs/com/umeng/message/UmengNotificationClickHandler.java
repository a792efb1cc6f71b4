/*
 * Plain stand-in for the Umeng push SDK, which cannot be had here (a push service): it lets the
 * app's code run, with only the members the app calls.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

    public void handleMessage(Context context, UMessage message) {
    }
}
