/*
 * Plain stand-in for the Umeng push SDK, which cannot be had here (a push service): it lets the
 * app's code run, with only the members the app calls.
 */
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String code, String message);
}
