package com.prideren.hybrid.bridge;

/**
 * Callback that receives one value of type T through onValue.
 */
public interface OnReturnValue<T> {
    void onValue(T retValue);
}
