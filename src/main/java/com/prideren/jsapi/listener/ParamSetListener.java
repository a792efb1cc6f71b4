/*
 * Callback receiving an untyped parameter tagged with its request code.
 */
package com.prideren.jsapi.listener;

public interface ParamSetListener {
    void onParamSetted(int requestCode, Object param);
}
