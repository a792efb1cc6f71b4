/*
 * Stand-in for the push service, which cannot be had here: a small local server on this machine.
 * HTTPS on port 20443 (the name in shakesdk's Api is pointed at 127.0.0.1 by a hosts file given
 * to the JVM, its certificate trusted by a trust store made by the build):
 *   GET /mpis/api/push/conf/setting   the settings, with servAddr at this server's TCP port
 *   GET /mpis/api/push/user/updateToken, /mpis/api/push/user/logout   recorded
 *   GET /push?clientId=..&title=..&content=..&biz=..&msgId=..&<other>=..   pushes a message;
 *       the other parameters become its extras; without msgId each message gets the next id
 * The three API routes check the x-ca-* signature with the app key (code 403 when it is wrong).
 * TCP, with the shakesdk frame: login answered with a client id, heartbeats answered (unless
 * answerHeartbeats is cleared), pushes sent.
 */
package localserver;

import com.prideren.shakesdk.protocol.Packet;
import com.prideren.shakesdk.protocol.proto.Chat;
import com.prideren.shakesdk.protocol.proto.Push;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

public class PushServer {

    public static final int HTTPS_PORT = 20443;

    private final String appKey;
    private final int heartbeatSeconds;
    private final HttpsServer https;
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Channel tcp;
    private final Map<String, Channel> clients = new ConcurrentHashMap<>();
    /** The ids given to pushed messages whose request names none. */
    private final AtomicLong msgIds = new AtomicLong();

    public final AtomicInteger heartbeats = new AtomicInteger();
    public final AtomicInteger configRequests = new AtomicInteger();
    /** Cleared, the server stops answering heartbeats, as a server that hangs. */
    public volatile boolean answerHeartbeats = true;
    /** The query parameters of each updateToken and logout request, in order. */
    public final List<Map<String, String>> tokens = new ArrayList<>();
    public final List<Map<String, String>> logouts = new ArrayList<>();

    /**
     * @param appKey           the key the requests are signed and logged in with
     * @param heartbeatSeconds the heartbeat interval the settings give
     */
    public PushServer(String appKey, int heartbeatSeconds) throws Exception {
        this.appKey = appKey;
        this.heartbeatSeconds = heartbeatSeconds;
        tcp = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new ByteToMessageDecoder() {
                            @Override
                            protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
                                Packet packet = Packet.readFrom(in);
                                if (packet != null) out.add(packet);
                            }
                        }, new MessageToByteEncoder<Packet>() {
                            @Override
                            protected void encode(ChannelHandlerContext ctx, Packet packet, ByteBuf out) {
                                packet.writeTo(out);
                            }
                        }, new SimpleChannelInboundHandler<Packet>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, Packet packet) throws Exception {
                                answer(ctx.channel(), packet);
                            }
                        });
                    }
                }).bind("127.0.0.1", 0).sync().channel();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", this::handle);
        https.start();
    }

    /**
     * The client ids logged in now.
     */
    public java.util.Set<String> clientIds() {
        return clients.keySet();
    }

    public int tcpPort() {
        return ((InetSocketAddress) tcp.localAddress()).getPort();
    }

    public void stop() {
        https.stop(0);
        for (Channel client : clients.values()) client.close();
        tcp.close();
        group.shutdownGracefully();
    }

    /**
     * Sends a message to a logged-in client.
     *
     * @return whether the client is connected
     */
    public boolean push(String clientId, long msgId, String title, String content, String biz, Map<String, String> extras) {
        Channel channel = clients.get(clientId);
        if (channel == null || !channel.isActive()) return false;
        Push.Rev rev = Push.Rev.newBuilder().setMsgId(msgId).setTitle(title)
                .setContent(Push.Rev.Content.newBuilder().setValue(content)).setBiz(biz).putAllExtras(extras).build();
        channel.writeAndFlush(new Packet(Packet.TYPE_PUSH, rev.toByteArray()));
        return true;
    }

    private void answer(Channel channel, Packet packet) throws Exception {
        if (packet.getType() == Packet.TYPE_LOGIN) {
            Chat.Login login = Chat.Login.parseFrom(packet.getBody());
            if (!appKey.equals(login.getAppKey())) {
                channel.writeAndFlush(new Packet(Packet.TYPE_LOGIN_RESPONSE, Packet.STATUS_SESSION_INVALID, new byte[0]));
                return;
            }
            String clientId = "cid-" + login.getDeviceId();
            clients.put(clientId, channel);
            channel.writeAndFlush(new Packet(Packet.TYPE_LOGIN_RESPONSE,
                    Chat.LoginResp.newBuilder().setClientId(clientId).build().toByteArray()));
        } else if (packet.getType() == Packet.TYPE_HEARTBEAT) {
            heartbeats.incrementAndGet();
            if (answerHeartbeats) channel.writeAndFlush(new Packet(Packet.TYPE_HEARTBEAT_RESPONSE, new byte[0]));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = ModuleServer.params(exchange.getRequestURI().getRawQuery());
        ModuleServer.readAll(exchange.getRequestBody());
        if (path.equals("/push")) {
            Map<String, String> extras = new HashMap<>(query);
            for (String key : new String[]{"clientId", "msgId", "title", "content", "biz"}) extras.remove(key);
            boolean sent = push(query.get("clientId"), query.containsKey("msgId") ? Long.parseLong(query.get("msgId")) : msgIds.incrementAndGet(),
                    query.getOrDefault("title", ""), query.getOrDefault("content", ""), query.getOrDefault("biz", ""), extras);
            ModuleServer.json(exchange, ModuleServer.envelope(sent ? 0 : 404, sent ? "ok" : "client not connected", null));
        } else if (!ModuleServer.signed(exchange, new HashMap<>(), appKey)) {
            ModuleServer.json(exchange, ModuleServer.envelope(403, "bad signature", null));
        } else if (path.equals("/mpis/api/push/conf/setting")) {
            configRequests.incrementAndGet();
            Map<String, Object> settings = new LinkedHashMap<>();
            settings.put("servAddr", "127.0.0.1:" + tcpPort());
            settings.put("heartBeatTimeSecond", String.valueOf(heartbeatSeconds));
            settings.put("missHeartBeatTimes", "3");
            settings.put("msgTimeOut", "10");
            settings.put("maxMsgResendTimes", "3");
            settings.put("maxMsgResendTimeLimit", "30");
            settings.put("reconnTime", "5,10,20,35,60");
            settings.put("fileTimeout", 30);
            ModuleServer.json(exchange, ModuleServer.envelope(0, "ok", settings));
        } else {
            List<Map<String, String>> record = path.endsWith("/updateToken") ? tokens : logouts;
            synchronized (record) {
                record.add(query);
            }
            ModuleServer.json(exchange, ModuleServer.envelope(0, "ok", null));
        }
    }

    /**
     * The server's key and certificate, from the keystore that the build makes (see build/push-tls.sh).
     */
    private static SSLContext serverContext() throws Exception {
        String file = System.getProperty("localserver.keystore", "target/push-tls/server.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
