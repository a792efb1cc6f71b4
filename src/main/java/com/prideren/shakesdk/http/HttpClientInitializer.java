/*
 * Sets up each client channel for HttpClient.run(): optional TLS, then the HTTP codec,
 * decompression, timeouts and finally HttpClientHandler. This order ensures bytes are decrypted
 * before they are parsed and inflated.
 */
package com.prideren.shakesdk.http;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import javax.net.ssl.SSLEngine;

public class HttpClientInitializer extends ChannelInitializer<SocketChannel> {

    private final SSLEngine ssl;

    private HttpResponseListener httpResponseListener;
    private String url;

    public HttpClientInitializer(SSLEngine ssl, HttpResponseListener httpResponseListener, String url) {
        this.ssl = ssl;
        this.httpResponseListener = httpResponseListener;
        this.url = url;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();

        // Enable HTTPS if necessary.
        if (ssl != null) {
            // addFirst keeps TLS nearest the socket, below the HTTP codec.
            pipeline.addFirst("ssl", new SslHandler(ssl));
        }

        pipeline.addLast(new HttpClientCodec());

        // Remove the following line if you don't want automatic content decompression.
        pipeline.addLast(new HttpContentDecompressor());

        //设置超时时间为15s
        pipeline.addLast(new ReadTimeoutHandler(15));
        // The write timeout is 5 seconds. Either timeout ends up in
        // HttpClientHandler.exceptionCaught as an error.
        pipeline.addLast(new WriteTimeoutHandler(5));

        // A fresh handler per channel, so its body buffer starts empty.
        pipeline.addLast(new HttpClientHandler(httpResponseListener, url));
    }
}
