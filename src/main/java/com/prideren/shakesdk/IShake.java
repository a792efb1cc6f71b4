package com.prideren.shakesdk;

import android.content.Context;

import com.prideren.shakesdk.connection.ReceiveClientIdListener;
import com.prideren.shakesdk.constants.ConnectionEnum;
import com.prideren.shakesdk.http.HttpResponseListener;
import com.prideren.shakesdk.protocol.Packet;

/**
 * Entry points of the shake connection.
 */
public interface IShake {

    void sendMsg(Packet packet);

    void release();

    boolean isClosed();

    /**
     * 初始化数据
     * @param context
     * @param appId
     * @param ytUserAgent
     * @param appKey
     * @param receiveClientIdListener
     */
    void init(Context context,String appId, String ytUserAgent, String appKey, ReceiveClientIdListener receiveClientIdListener);

    /**
     * 初始化数据
     * @param context
     * @param appId
     * @param ytUserAgent
     * @param appKey
     * @param deviceId
     * @param receiveClientIdListener
     */
    void init(Context context, String appId, String ytUserAgent, String appKey, String deviceId,ReceiveClientIdListener receiveClientIdListener);


    /**
     * 更新token
     * @param token
     * @param deviceType
     * @param listener
     */

    void updateToken(String token, int deviceType, HttpResponseListener listener);

    /**
     * 清除发送队列
     */
    void clearSendQueue();

    /**
     * ConnectManager stops retrying on LOGIN and schedules a reconnect on CLOSE. Other states are
     * ignored.
     */
    public interface OnStatusChangeListener {
        void onStatusChanged(ConnectionEnum connectionEnum);
    }

}
