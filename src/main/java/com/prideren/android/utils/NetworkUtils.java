package com.prideren.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Network type, and a receiver that reports each connectivity change.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * The network type; the page receives its code.
     */
    public enum NetworkType {
        NETWORK_NO(0),
        NETWORK_WIFI(1),
        NETWORK_2G(2),
        NETWORK_3G(3),
        NETWORK_4G(4),
        NETWORK_5G(5),
        NETWORK_ETHERNET(6),
        NETWORK_UNKNOWN(-1);

        private final int code;

        NetworkType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public interface NetworkStatusChangedListener {
        void onNetworkStatusChanged(NetworkType netStatus);
    }

    public static NetworkType getNetworkType() {
        return NetworkType.valueOf(com.blankj.utilcode.util.NetworkUtils.getNetworkType().name());
    }

    /**
     * Registers a receiver that calls the listener with the network type on each connectivity change.
     *
     * @return the receiver, for {@link #stopMonitorNetworkStatus}
     */
    public static BroadcastReceiver startMonitorNetworkStatus(Context context, final NetworkStatusChangedListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onNetworkStatusChanged(getNetworkType());
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return receiver;
    }

    /**
     * Stops the receiver; one already stopped is left as it is.
     */
    public static void stopMonitorNetworkStatus(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
            LogUtils.d("NetworkUtils", "receiver already stopped");
        }
    }
}
