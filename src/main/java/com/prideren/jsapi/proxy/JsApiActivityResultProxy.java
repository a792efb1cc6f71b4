/*
 * Gives a JS API access to the host activity: plain launches, launches for a result tied to a
 * JsApiInterface and request code, and the current AppCompatActivity.
 */
package com.prideren.jsapi.proxy;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.prideren.jsapi.JsApiInterface;

/**
 * 提供访问Activity 的相关功能, 通过getActivity获取当前的activity
 */
public interface JsApiActivityResultProxy {
    public void startActivityWithoutResult(Intent intent);

    public void startActivityForResult(JsApiInterface jsApiInterface, Intent intent, int requestCode);

    public void setJsRequestCode(int jsRequestCode);

    public void setJsApiInterface( JsApiInterface jsApiInterface);

    public AppCompatActivity getActivity();
}
