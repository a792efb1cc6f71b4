/*
 * Sends one signed HTTP or HTTPS request over a new Netty connection and hands the reply to an
 * HttpResponseListener. request() is the entry point. getRequestMethod() builds a GET or
 * form-encoded POST request, passes the path, parameters and the appid and pkg headers to
 * HttpSignUtil.sign, and copies the resulting signature, signed-header list, timestamp and nonce
 * into x-ca-* headers. run() then resolves host and port, builds an SSLEngine for https, connects
 * through HttpClientInitializer, writes the request and blocks until the server closes the
 * connection. Failures thrown out of either step are reported as onError("") plus status 1.
 */
package com.prideren.shakesdk.http;

import android.text.TextUtils;
import android.util.Log;

import com.prideren.android.httpcsign.HttpSignUtil;
import com.prideren.android.httpcsign.SignParam;
import com.prideren.android.httpcsign.SignResult;
import com.prideren.shakesdk.util.LogUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringEncoder;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestEncoder;
import io.netty.handler.logging.LoggingHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpClient {

    /**
     * Host that run() falls back to when the URL has no host part.
     */
    public final static String LOCALHOST = "localhost";
    /**
     * Scheme names are compared case-insensitively in run(). A URL without a scheme is treated as
     * http.
     */
    public final static String HTTP = "http";
    public final static String HTTPS = "https";

    /**
     * Method names are matched case-insensitively in getRequestMethod(), but these lowercase
     * values are what go into SignParam.method.
     */
    public final static String POST = "post";
    public final static String GET = "get";


    static TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
        }

        public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
        }
    }
    };

    /**
     * Builds the Netty request and signs it. The url is parsed only for its path and host, so the
     * POST target is the bare path while the GET target is the whole url plus the encoded query.
     * Returns null when url is not a valid URI, and run() then rejects the same url. Each
     * parameter is both written into the request and copied into a HashMap for signing, so the
     * signer and the wire see the same pairs.
     */
    private static HttpRequest getRequestMethod(Map<String, String> parameters, final String url, final String method, String userAgent, final String pkg, final String appId, final String appKey) throws HttpPostRequestEncoder.ErrorDataEncoderException {
        URI requestUrl;
        try {
            requestUrl = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
        String subUrl = requestUrl.getPath();
        String host = requestUrl.getHost();
        SignParam signParam = new SignParam();
        signParam.subUrl = subUrl;
        signParam.appId = appId;
        signParam.appKey = appKey;
        // Form or query pairs are signed through formDatas or querys, so the raw body string stays
        // empty for both methods.
        signParam.bodyStr = "";
        HttpRequest request = null;
        if (POST.equalsIgnoreCase(method)) {
            signParam.method = POST;
            request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, subUrl);
            // This uses Netty's mixed mode: attributes up to 16384 bytes stay in memory, and
            // larger ones are stored on disk.
            DefaultHttpDataFactory factory = new DefaultHttpDataFactory(16384L);
            HttpPostRequestEncoder encoder = new HttpPostRequestEncoder(factory, request, false); // false not multipart
            // The signed content type has to match the urlencoded body that the non-multipart
            // encoder produces.
            signParam.contentType = HttpHeaderValues.APPLICATION_X_WWW_FORM_URLENCODED.toString();
            HashMap<String, String> args = new HashMap<>();
            if (parameters != null) {
                Set<Map.Entry<String, String>> keySet = parameters.entrySet();
                for (Map.Entry<String, String> param : keySet) {
                    String key = param.getKey();
                    String value = param.getValue();
                    encoder.addBodyAttribute(key, value);
                    args.put(key, value);
                }
                signParam.formDatas = args;
                try {
                    // finalizeRequest writes the encoded form into the request body and returns
                    // the request that is actually sent.
                    request = encoder.finalizeRequest();
                } catch (HttpPostRequestEncoder.ErrorDataEncoderException e) {
                    e.printStackTrace();
                }
            }
        } else if (GET.equalsIgnoreCase(method)) {
            signParam.method = GET;
            signParam.contentType = "";
            QueryStringEncoder encoder = new QueryStringEncoder(
                    requestUrl.toString());
            if (parameters != null) {
                Set<Map.Entry<String, String>> keySet = parameters.entrySet();
                HashMap<String, String> querys = new HashMap<>();
                for (Map.Entry<String, String> param : keySet) {
                    String key = param.getKey();
                    String value = param.getValue();
                    encoder.addParam(key, value);
                    querys.put(key, value);
                }
                signParam.querys = querys;
            }
            request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET,
                    encoder.toString());
        } else {
            LogUtil.e("this method is not support!");
        }

        // These header values are fed to the signer, and needSignHeaders names the ones the
        // signature covers.
        signParam.headers = new HashMap<>();
        if (!TextUtils.isEmpty(signParam.appId)) {
            signParam.headers.put(HttpHeaders.X_CA_ID, signParam.appId);
        }
        if (!TextUtils.isEmpty(signParam.appId)) {
            signParam.headers.put(HttpHeaders.X_CA_PACKAGE_NAME, pkg);
        }
        signParam.needSignHeaders = new ArrayList<>();

        signParam.needSignHeaders.add(HttpHeaders.X_CA_ID);
        signParam.needSignHeaders.add(HttpHeaders.X_CA_PACKAGE_NAME);

        // sign supplies the signature, the signed-header list, the timestamp and the nonce that
        // are copied into the x-ca-* headers below.
        SignResult signResult = HttpSignUtil.sign(signParam);


        request.headers().set(HttpHeaderNames.HOST, host);
        // Connection: close makes the server end the connection after replying, which is what lets
        // run() return from closeFuture().sync().
        request.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        // The gzip and deflate offer is matched by HttpContentDecompressor in
        // HttpClientInitializer, so HttpClientHandler receives inflated content.
        request.headers().set(HttpHeaderNames.ACCEPT_ENCODING, HttpHeaderValues.GZIP.toString() + ',' +
                HttpHeaderValues.DEFLATE.toString());
        request.headers().set(HttpHeaderNames.USER_AGENT, "shakeIM-android");

        request.headers().set("yt-user-agent", userAgent);
        // These are the same appid and pkg values that went into signParam.headers, so the signed
        // headers match what is sent.
        request.headers().set(HttpHeaders.X_CA_ID, signParam.appId);
        request.headers().set(HttpHeaders.X_CA_PACKAGE_NAME, pkg);

        request.headers().set(HttpHeaders.X_CA_SIGNATURE, signResult.sign);
        request.headers().set(HttpHeaders.X_CA_SIGNATURE_HEADERS, signResult.signHeaders);
        request.headers().set(HttpHeaders.X_CA_TIMESTAMP, signResult.signTimestamp);
        request.headers().set(HttpHeaders.X_CA_NONCE, signResult.nonce);


        Log.d("HttpClient", "sign: " + signResult.sign + "Hello");

        for (Map.Entry<String, String> entry : request.headers().entries()) {
            LogUtil.d(entry.getKey() + ":" + entry.getValue());
        }
        return request;
    }

    /**
     * Blocks the calling thread until the exchange ends. Any exception from building or sending
     * ends up here. For example, with a malformed url, getRequestMethod returns null and run
     * throws IllegalArgumentException. It is reported as onError("") followed by
     * onHttpStatusChanged(url, 1). Success and errors raised inside the pipeline are reported by
     * HttpClientHandler instead.
     */
    public static void request(Map<String, String> parameters, final String url, final String method, String userAgent, final String pkg, final String appId, final String appKey,
                               HttpResponseListener httpResponseListener) {
        try {
            run(url, getRequestMethod(parameters, url, method, userAgent, pkg, appId, appKey), httpResponseListener);
        } catch (Exception e) {
            LogUtil.e("request error", e);
            if (httpResponseListener != null) {
                httpResponseListener.onError("");
                httpResponseListener.onHttpStatusChanged(url, 1);
            }
        }
    }

    /**
     * Opens one connection per call on its own event loop group, which the finally block shuts
     * down whether the exchange succeeds or fails.
     */
    private static void run(final String url, HttpRequest request, HttpResponseListener httpResponseListener) throws InterruptedException {
        URI _uri;
        try {
            _uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(url, e);
        }
        String scheme = _uri.getScheme() == null ? HTTP : _uri.getScheme();
        final String host = _uri.getHost() == null ? LOCALHOST : _uri.getHost();
        int port = _uri.getPort();
        if (port == -1) {
            if (HTTP.equalsIgnoreCase(scheme)) {
                port = 80;
            } else if (HTTPS.equalsIgnoreCase(scheme)) {
                port = 443;
            }
        }

        if (!HTTP.equalsIgnoreCase(scheme) && !HTTPS.equalsIgnoreCase(scheme)) {
            System.err.println("Only HTTP(S) is supported.");
        }
        final boolean ssl = HTTPS.equalsIgnoreCase(scheme);
        SSLEngine engine = null;
        if (ssl) {
            try {
                // The default trust managers are used with HTTPS endpoint identification, so the
                // server certificate must match host. The engine is created for this host and port
                // and consumed by the single SslHandler.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, null);
                engine = sslContext.createSSLEngine(host, port);
                engine.setUseClientMode(true);
                SSLParameters sslParameters = engine.getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                engine.setSSLParameters(sslParameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Configure the client.
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            Bootstrap b = new Bootstrap();
            // A new HttpClientInitializer per call carries the engine, listener and url into the
            // channel's pipeline.
            b.group(group)
                    .channel(NioSocketChannel.class)
                    .handler(new LoggingHandler())
                    .handler(new HttpClientInitializer(engine, httpResponseListener, url));


            // Make the connection attempt.
            Channel ch = b.connect(host, port).sync().channel();
            // Send the HTTP request.
            ch.writeAndFlush(request);
            // Wait for the server to close the connection.
            ch.closeFuture().sync();
        } catch (Exception e) {
            LogUtil.e("====================== error ========================", e);
            // The exception is rethrown so request() can report it, and the finally block still
            // shuts the group down.
            throw e;
        } finally {
            // Shut down executor threads to exit.
            group.shutdownGracefully();
        }
    }
}
