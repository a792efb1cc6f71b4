/*
 * Collects one HTTP response from the pipeline built by HttpClientInitializer and reports it to an
 * HttpResponseListener. Status and headers are only logged. Each content chunk is decoded as UTF-8
 * and appended to body, and the last chunk closes the channel and delivers the full text with
 * status 2. Errors close the channel too, which releases HttpClient.run() from its wait.
 */
package com.prideren.shakesdk.http;

import com.prideren.shakesdk.util.LogUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.CharsetUtil;

public class HttpClientHandler extends SimpleChannelInboundHandler<HttpObject> {

    /**
     * Per-connection buffer. Each channel gets a new handler, so bodies from different requests
     * never mix.
     */
    StringBuffer body = new StringBuffer("");

    private HttpResponseListener httpResponseListener;
    private String url;

    public HttpClientHandler(HttpResponseListener httpResponseListener, String url) {
        this.httpResponseListener = httpResponseListener;
        this.url = url;
    }

    /**
     * Reached for read and write timeouts and for TLS and decode failures. A DecoderException
     * wrapping a NullPointerException with message "ssl == null" is not reported. Every other
     * error gives onError("") but no status change. The channel is closed in every case.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        boolean isSkipError = false;
        if (cause instanceof DecoderException) {
            Throwable inner = cause.getCause();
            if (inner instanceof NullPointerException) {
                if ("ssl == null".equals(inner.getMessage())) {
                    isSkipError = true;
                }
            }
        }
        if (!isSkipError) {
            if (httpResponseListener != null) {
                httpResponseListener.onError("");
            }
        }
        ctx.channel().close();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception {
        // The status is only logged, so a body with any status code reaches onResponse.
        if (msg instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) msg;

            LogUtil.d("STATUS: " + response.status());
            LogUtil.d("VERSION: " + response.protocolVersion());

            if (!response.headers().isEmpty()) {
                for (CharSequence name : response.headers().names()) {
                    for (CharSequence value : response.headers().getAll(name)) {
                        LogUtil.d("HEADER: " + name + " = " + value);
                    }
                }
            }

            if (HttpUtil.isTransferEncodingChunked(response)) {
                LogUtil.d("CHUNKED CONTENT {");
            } else {
                LogUtil.d("CONTENT {");
            }
        }
        if (msg instanceof HttpContent) {
            HttpContent content = (HttpContent) msg;
            body.append(content.content().toString(CharsetUtil.UTF_8));

            LogUtil.d("HttpContent ----- " + body);

            // Only the final chunk triggers delivery, so onResponse receives the complete
            // accumulated body exactly once per connection.
            if (content instanceof LastHttpContent) {
                LogUtil.d("} END OF CONTENT");
                ctx.channel().close();
                LogUtil.d("LastHttpContent ----- " + body);
                if (httpResponseListener != null) {
                    httpResponseListener.onResponse(body.toString());
                    httpResponseListener.onHttpStatusChanged(url, 2);
                }
            }
        }
    }

}
