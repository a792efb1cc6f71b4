/*
 * Handles the login exchange of the long connection. login builds a Chat.Login from the context's
 * app, device and system details and writes it straight to the channel as a type-1 packet. process
 * reads the type-2 answer: a non-empty client id goes to the login listener and then LOGIN is
 * reported, while an empty id or an unreadable body reports CLOSE. login needs the context's
 * channel to be open, so it belongs after CONNECTED.
 */
package com.prideren.shakesdk.processor.packet.response;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prideren.shakesdk.ShakeContext;
import com.prideren.shakesdk.connection.ConnectionListener;
import com.prideren.shakesdk.connection.LoginListener;
import com.prideren.shakesdk.constants.ConnectionEnum;
import com.prideren.shakesdk.processor.ResponseBasePacketProcessor;
import com.prideren.shakesdk.protocol.Packet;
import com.prideren.shakesdk.protocol.proto.Chat;

/**
 * Logs in with the context's app and device, and reports the client id that the server answers,
 * then LOGIN; a refused login closes the connection.
 */
public class ConnectProcessorBase extends ResponseBasePacketProcessor {

    private final ConnectionListener connectionListener;
    private final LoginListener loginListener;

    public ConnectProcessorBase(ConnectionListener connectionListener, LoginListener loginListener) {
        this.connectionListener = connectionListener;
        this.loginListener = loginListener;
    }

    public void login(ShakeContext context, String deviceId) {
        Chat.Login login = Chat.Login.newBuilder()
                .setAppId(context.getAppId())
                .setAppKey(context.getAppKey())
                .setDeviceId(deviceId)
                .setAppVersion(String.valueOf(context.getAppVersion()))
                .setSysType(String.valueOf(context.getSysType()))
                .setSysVersion(String.valueOf(context.getSysVersion()))
                .setPackageName(context.getPackageName())
                .setYtUserAgent(String.valueOf(context.getYtUserAgent()))
                .build();
        // Written straight to the channel rather than through SendMsgJob, whose queue is sent only
        // after login.
        context.getChannel().writeAndFlush(new Packet(Packet.TYPE_LOGIN, login.toByteArray()));
    }

    @Override
    public void process(Packet packet) {
        try {
            String clientId = Chat.LoginResp.parseFrom(packet.getBody()).getClientId();
            // Protobuf gives an empty string for an unset field, so an answer without a client id
            // counts as a refused login.
            if (clientId.isEmpty()) {
                connectionListener.onConnectionStatusChanged(ConnectionEnum.CLOSE);
                return;
            }
            // The id is delivered before LOGIN is announced, so it is already known when listeners
            // react to LOGIN.
            loginListener.onLoginSuccess(clientId);
            connectionListener.onConnectionStatusChanged(ConnectionEnum.LOGIN);
        } catch (InvalidProtocolBufferException e) {
            connectionListener.onConnectionStatusChanged(ConnectionEnum.CLOSE);
        }
    }

    @Override
    public byte getType() {
        return Packet.TYPE_LOGIN;
    }

    @Override
    public byte getResponseType() {
        return Packet.TYPE_LOGIN_RESPONSE;
    }

    @Override
    public String getProcessorId() {
        return "login";
    }
}
