package com.prideren.android.push.listener;

/**
 * The outcome of opening or closing push.
 */
public interface ISwitchListener {

    void onOpen(String clientId);

    void onClosed(boolean success);
}
