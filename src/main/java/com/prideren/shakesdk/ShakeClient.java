/*
 * Runs a long-lived push connection over Netty. init() records app and device identity and asks
 * ConnectManager to fetch remote config, whose callback stores host, port and heartbeat settings
 * and then fires INIT. One connectionListener lambda drives the rest as a state machine: INIT
 * opens the socket, CONNECTED sends the login, LOGIN starts the outgoing message job, and CLOSE or
 * SESSION_TIMEOUT tear everything down. Each status is written to connectionStatus before its
 * action runs, then passed to every registered OnStatusChangeListener. The Builder collects
 * processors, listeners and the SSL context, and the constructor copies them into the client.
 */
package com.prideren.shakesdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.prideren.shakesdk.connection.ConnectionChannelListener;
import com.prideren.shakesdk.connection.ConnectionListener;
import com.prideren.shakesdk.connection.LoginListener;
import com.prideren.shakesdk.connection.ReceiveClientIdListener;
import com.prideren.shakesdk.constants.ConnectionEnum;
import com.prideren.shakesdk.http.HttpResponseListener;
import com.prideren.shakesdk.http.api.ConfigInfo;
import com.prideren.shakesdk.http.api.ConfigInfoListener;
import com.prideren.shakesdk.http.api.RemoteConfigManager;
import com.prideren.shakesdk.http.api.UrlUtil;
import com.prideren.shakesdk.job.send.SendMsgJob;
import com.prideren.shakesdk.processor.ErrorPacketProcessor;
import com.prideren.shakesdk.processor.IBasePacketProcessor;
import com.prideren.shakesdk.processor.ProcessorManager;
import com.prideren.shakesdk.processor.packet.request.IPushExtrasProcessor;
import com.prideren.shakesdk.processor.packet.response.ConnectProcessorBase;
import com.prideren.shakesdk.processor.packet.response.HeartbeatProcessorBase;
import com.prideren.shakesdk.protocol.Packet;
import com.prideren.shakesdk.protocol.parser.Client2ServerEncoder;
import com.prideren.shakesdk.protocol.parser.LogHandler;
import com.prideren.shakesdk.protocol.parser.PushClientHandler;
import com.prideren.shakesdk.protocol.parser.Server2ClientDecoder;
import com.prideren.shakesdk.protocol.proto.Chat;
import com.prideren.shakesdk.util.DeviceIdUtil;
import com.prideren.shakesdk.util.LogUtil;
import com.prideren.shakesdk.util.SystemUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ShakeClient implements IShake, Closeable {

  /**
   * Assigned from the connect future before the connection completes, so it can be non-null yet
   * not active; close() clears it.
   */
  private Channel channel;

  private ShakeContext shakeContext;
  private String appId;
  private volatile EventLoopGroup workerGroup;
  private List<OnStatusChangeListener> onStatusChangeListener = new ArrayList<>();
  /**
   * Starts as CLOSE so that the first init() goes ahead; written by the status lambda and read by
   * init(), checkAlive() and isClosed().
   */
  private volatile ConnectionEnum connectionStatus = ConnectionEnum.CLOSE;
  private boolean ssl;
  private SslContext sslCtx;
  private String ip;
  private int port;
  private int nThreads;
  /**
   * Private copies of the builder's lists, registered again with ProcessorManager on every
   * connect().
   */
  private List<IBasePacketProcessor> packetProcessors;
  private List<IPushExtrasProcessor> pushExtrasProcessors;
  private ErrorPacketProcessor errorPacketProcessor;
  private ConfigInfoListener externalConfigInfoListener;

  private ReceiveClientIdListener receiveClientIdListener;
  private ConfigInfoListener configInfoListener;
  private ConnectionListener connectionListener;
  private LoginListener loginListener;
  private String appVersion;
  private String sysType;
  private String ytUserAgent;
  private String sysVersion;
  /**
   * Whole-channel idle time in seconds for IdleStateHandler, filled from remote config; it stays
   * zero until config arrives.
   */
  private int heartbeatInterval;
  private int missHeartBeatTimes;
  private String deviceId;
  private String appKey;
  private String packageName;
  private Context context;
  /**
   * Set only by a successful login; updateToken() refuses to run while it is empty.
   */
  private String clientId;

  private ShakeClient(Builder builder) {
    this.nThreads = builder.nThread;
    this.sslCtx = builder.sslCtx;
    LogUtil.debug = builder.openLog;
    UrlUtil.testServer = builder.testServer;
    // 传出配置体回调
    this.externalConfigInfoListener = builder.configInfoListener;

    // ConnectManager's own listener goes first, so it sees each change before the app's
    // listeners do.
    onStatusChangeListener.add(ConnectManager.getInstance().getConnectionListener());
    if (builder.statusChangeListeners != null) {
      onStatusChangeListener.addAll(builder.statusChangeListeners);
    }

    // Copied so that later calls on the same Builder do not change this client's processors.
    this.packetProcessors = new ArrayList<>(builder.packetProcessors.size());
    this.packetProcessors.addAll(builder.packetProcessors);
    this.pushExtrasProcessors = new ArrayList<>(builder.pushExtrasProcessors.size());
    this.pushExtrasProcessors.addAll(builder.pushExtrasProcessors);
    this.errorPacketProcessor = builder.errorPacketProcessor;

    this.configInfoListener =
        new ConfigInfoListener() {

          @Override
          public void onError(String error) {
            // A 403 error becomes SESSION_TIMEOUT, which stops ConnectManager and closes the
            // socket; when no config can be fetched, the client is fully released.
            if ("403".equals(error)) {
              connectionListener.onConnectionStatusChanged(ConnectionEnum.SESSION_TIMEOUT);
            }
            if ("NOT_GET_CONFIG_INFO".equals(error)) {
              release();
            }
          }

          @Override
          public void onRevConfigInfo(ConfigInfo configInfo) {
            if (externalConfigInfoListener != null) {
              externalConfigInfoListener.onRevConfigInfo(configInfo);
            }
            // These fields must be set before INIT is fired, because connect() reads ip and port
            // and initChannel reads heartbeatInterval and missHeartBeatTimes.
            heartbeatInterval = configInfo.getHeartbeat();
            missHeartBeatTimes = configInfo.missHeartBeatTimes;
            ip = configInfo.getIp();
            port = configInfo.getPort();
            // Firing INIT through the state machine makes connect() run with the values just
            // stored.
            connectionListener.onConnectionStatusChanged(ConnectionEnum.INIT);
            LogUtil.d("onRevConfigInfo ip:" + ip + " port:" + port);
          }

          @Override
          public void onHttpStatusChanged(String url, int responseCode) {
            if (externalConfigInfoListener != null) {
              externalConfigInfoListener.onHttpStatusChanged(url, responseCode);
            }
          }
        };
    this.connectionListener =
        connectionStatus -> {
          // Stored before the switch, so checkAlive() and isClosed() already see the new state
          // while its action runs.
          this.connectionStatus = connectionStatus;

          switch (connectionStatus) {
            case INIT:
              LogUtil.d("INIT ...");
              connect();
              break;

            case CONNECTED:
              login();
              break;
            case LOGIN:
              startSendMsgJob();
              break;
            case CLOSE:
              // close() writes CLOSE again, which changes nothing because the status is already
              // CLOSE.
              close();
              LogUtil.d("socket closed !!!");
              break;
            case SESSION_TIMEOUT:
              // Unlike CLOSE, a session timeout also stops ConnectManager before closing.
              ConnectManager.getInstance().stop();
              close();
              LogUtil.d("SESSION_TIMEOUT !!!");
              break;
            default:
              break;
          }
          // Listeners hear of a status only after its action has run; for CONNECTED, login() has
          // already returned.
          for (IShake.OnStatusChangeListener listener : onStatusChangeListener) {
            listener.onStatusChanged(connectionStatus);
          }
        };
    this.loginListener =
        new LoginListener() {
          @Override
          public void onLoginSuccess(String clientId) {
            // Kept for updateToken() and release(), then handed to the app's listener.
            ShakeClient.this.clientId = clientId;
            if (receiveClientIdListener != null) {
              receiveClientIdListener.onReceiveClientId(clientId);
            }
          }
        };
  }

  @Override
  public void init(
      Context context,
      String appId,
      String ytUserAgent,
      String appKey,
      ReceiveClientIdListener receiveClientIdListener) {
    // Derives a device id from the context and appId, then delegates; the longer overload derives
    // it again only if the id is empty.
    String deviceId = DeviceIdUtil.getDeviceId(context, appId);
    init(context, appId, ytUserAgent, appKey, deviceId, receiveClientIdListener);
  }

  @Override
  public void init(
      Context context,
      String appId,
      String ytUserAgent,
      String appKey,
      String deviceId,
      ReceiveClientIdListener receiveClientIdListener) {
    // An empty appId or a null context rejects the call.
    if (TextUtils.isEmpty(appId) || context == null) {
      throw new NullPointerException("push client appId is null");
    }
    this.context = context;
    this.appId = appId;
    this.appVersion = SystemUtil.getVersionName(context);
    this.sysType = Build.MANUFACTURER;
    // A null user agent becomes an empty string, so the value passed on is never null.
    this.ytUserAgent = ytUserAgent == null ? "" : ytUserAgent;
    // 获取系统版本
    this.sysVersion = android.os.Build.VERSION.RELEASE;
    if (TextUtils.isEmpty(deviceId)) {
      this.deviceId = DeviceIdUtil.getDeviceId(context, appId);
    } else {
      this.deviceId = deviceId;
    }
    Log.d("ShakeClient", "init deviceId: " + this.deviceId);
    this.appKey = appKey;
    this.packageName = context.getPackageName();
    this.receiveClientIdListener = receiveClientIdListener;
    RemoteConfigManager.getInstance()
        .setDeviceId(appId, this.deviceId, this.ytUserAgent, this.appKey, this.packageName);
    // The identity fields above are refreshed on every call, but a new connection starts only from
    // CLOSE; a second init() while connecting or connected stops here.
    if (connectionStatus != ConnectionEnum.CLOSE) {
      return;
    }
    // Set directly without firing the listener; the real INIT event comes later from
    // onRevConfigInfo, once config has been fetched.
    this.connectionStatus = ConnectionEnum.INIT;

    ConnectManager.getInstance().init();
    ConnectManager.getInstance().doConnect(configInfoListener);
  }

  @Override
  public void sendMsg(Packet packet) {
    try {
      // Only in debug mode is the body decoded as a Chat.Send and printed as JSON; a parse failure
      // is logged and the packet is still queued.
      if (LogUtil.debug) {
        byte[] bytes = packet.getBody();
        JsonFormat.Printer printer = JsonFormat.printer();
        LogUtil.d(printer.print(Chat.Send.parseFrom(bytes)));
      }
    } catch (InvalidProtocolBufferException e) {
      e.printStackTrace();
    }
    SendMsgJob.getInstance().addPacket(packet);
  }

  @Override
  public void release() {
    LogUtil.d("begin Tcp Client release");
    // Runs before close() because close() nulls shakeContext, which is passed here together with
    // the client id.
    ConnectManager.getInstance().release(shakeContext, appId, clientId, packageName, appKey);
    close();
    // After the socket is closed, ConnectManager is stopped and the pending send queue is dropped.
    ConnectManager.getInstance().stop();
    SendMsgJob.getInstance().release();
  }

  @Override
  public void close() {
    LogUtil.d("begin close Tcp Client: " + getServerInfo());
    // Written first so that isClosed() and checkAlive() report closed while the teardown runs.
    connectionStatus = ConnectionEnum.CLOSE;

    ProcessorManager.getInstance().release();
    if (shakeContext != null) {
      shakeContext.release();
    }
    if (channel != null) {
      channel.close();
    }
    if (workerGroup != null) {
      // Shuts down the loop threads created by connect(); the next connect() builds a new group.
      workerGroup.shutdownGracefully();
    }

    // ip and port are not cleared, so the log line below still names the last host.
    channel = null;
    workerGroup = null;
    shakeContext = null;
    LogUtil.d("Stopped Tcp Client: " + getServerInfo());
  }

  /** Connect to the host */
  private void connect() {
    ConnectManager.getInstance().reSet();
    // 防止多次重连接
    if (checkAlive()) {
      return;
    }
    LogUtil.d("================  begin connect ==============");
    // Cleared and refilled so that processors are registered once per connection and do not pile
    // up across reconnects.
    ProcessorManager.getInstance().release();

    ProcessorManager.getInstance().addPacketProcessors(packetProcessors);
    ProcessorManager.getInstance().addPushProcessor(pushExtrasProcessors);
    ProcessorManager.getInstance().addErrorProcessor(errorPacketProcessor);

    // Each connection gets its own event loop group with the builder's thread count, which
    // defaults to the number of available processors.
    workerGroup = new NioEventLoopGroup(nThreads);

    Bootstrap bootstrap = new Bootstrap();
    bootstrap.channel(NioSocketChannel.class);
    bootstrap.group(workerGroup);
    bootstrap.option(ChannelOption.WRITE_SPIN_COUNT, 256);

    bootstrap.handler(
        new ChannelInitializer<SocketChannel>() {
          @Override
          public void initChannel(SocketChannel ch) {
            // Inbound bytes pass through the decoder, then the push handler, idle detection and
            // the heartbeat handler; outbound packets go through the encoder.
            ChannelPipeline p =
                ch.pipeline()
                    .addLast(new Server2ClientDecoder(connectionListener))
                    .addLast(new Client2ServerEncoder())
                    .addLast(new PushClientHandler(connectionListener))
                    .addLast(new IdleStateHandler(0, 0, heartbeatInterval))
                    .addLast(new HeartbeatProcessorBase(connectionListener, shakeContext, missHeartBeatTimes));
            if (LogUtil.debug) {
              p.addFirst(new LogHandler());
            }
            // Added to the front after LogHandler, so TLS sits first and LogHandler sees
            // plaintext; ip and port are given to the TLS handler as the peer.
            if (sslCtx != null) {
              p.addFirst(sslCtx.newHandler(ch.alloc(), ip, port));
            }
          }
        });

    // Connecting is asynchronous: the channel is kept at once, and ConnectionChannelListener
    // reports the outcome to the state machine.
    ChannelFuture connect = bootstrap.connect(ip, port);
    this.channel = connect.channel();
    connect.addListener(new ConnectionChannelListener(connectionListener));
    LogUtil.d("shakeContext init " + (shakeContext == null));
  }

  /**
   * Runs on CONNECTED. It builds a fresh ShakeContext around the current channel, which SendMsgJob
   * receives after LOGIN, and then sends the login.
   */
  private void login() {
    // 推送的link
    shakeContext =
        new ShakeContext(
            context,
            appId,
            deviceId,
            channel,
            appVersion,
            sysType,
            sysVersion,
            packageName,
            appKey,
            ytUserAgent);
    // Registered with ProcessorManager before the login is sent, with both listeners, so it can
    // report status and pass on the client id.
    ConnectProcessorBase processor = new ConnectProcessorBase(connectionListener, loginListener);
    ProcessorManager.getInstance().addPacketProcessor(processor);
    processor.login(shakeContext, deviceId);
  }

  public ShakeContext getShakeContext() {
    return shakeContext;
  }

  private String getServerInfo() {
    // Port is formatted with %d, so it prints 0 before any config has arrived.
    return String.format("RemoteHost=%s RemotePort=%d", ip, port);
  }

  private boolean checkAlive() {
    // An INIT status with a channel that is still connecting counts as not alive.
    return connectionStatus != ConnectionEnum.CLOSE && channel != null && channel.isActive();
  }

  private void startSendMsgJob() {
    SendMsgJob.getInstance().startSendJob(shakeContext);
  }

  /**
   * Returns {@code true} if this Socket has been closed.
   *
   * @return {@code true} if the socket has been closed
   */
  @Override
  public boolean isClosed() {
    // Any state other than CLOSE counts as open, including INIT while config is still being
    // fetched.
    return connectionStatus == ConnectionEnum.CLOSE;
  }

  @Override
  public void clearSendQueue() {
    // Drops queued packets without touching the connection.
    SendMsgJob.getInstance().release();
  }

  @Override
  public void updateToken(
      String token, int deviceType, HttpResponseListener httpResponseListener) {
    // The checks run in order: empty token, a device type outside 0 to 6, then no client id yet.
    // Each reports its code to the listener, or returns silently when no listener was given.
    if (TextUtils.isEmpty(token)) {
      if (httpResponseListener != null) {
        httpResponseListener.onError("EMPTY_DEVICE_TOKEN");
      }
      return;
    }
    if (deviceType < 0 || deviceType > 6) {
      if (httpResponseListener != null) {
        httpResponseListener.onError("UNSUPPOERT_DEVICE_TYPE");
      }
      return;
    }
    if (TextUtils.isEmpty(clientId)) {
      if (httpResponseListener != null) {
        httpResponseListener.onError("NOT_CONNECT_SERVER");
      }
      return;
    }
    ConnectManager.getInstance()
        .updateToken(
            token,
            deviceType,
            this.clientId,
            ytUserAgent,
            packageName,
            appId,
            appKey,
            httpResponseListener);
  }

  public static final class Builder {
    int nThread;
    ConfigInfoListener configInfoListener;
    boolean ssl;
    SslContext sslCtx;
    List<IShake.OnStatusChangeListener> statusChangeListeners;

    {
      // Instance initializer that defaults the event loop thread count to the number of available
      // processors.
      nThread = Runtime.getRuntime().availableProcessors();
    }

    private boolean testServer = false;

    private boolean openLog = false;
    private List<IBasePacketProcessor> packetProcessors = new ArrayList<>(20);
    private List<IPushExtrasProcessor> pushExtrasProcessors = new ArrayList<>(20);
    private ErrorPacketProcessor errorPacketProcessor;

    /** Default connect timeout (in milliseconds). */
    int connectTimeout = 10;

    /** Default read timeout (in milliseconds). */
    int readTimeout = 10;

    /** Default write timeout (in milliseconds). */
    int writeTimeout = 10;

    public Builder() {}

    /**
     * Converts a duration to milliseconds: 5 SECONDS gives 5000, while 1 NANOSECONDS converts to 0
     * and is rejected as too small. A negative value, or one above Integer.MAX_VALUE ms, is also
     * rejected.
     */
    private static int checkDuration(String name, long duration, TimeUnit unit) {
      if (duration < 0) throw new IllegalArgumentException(name + " < 0");
      if (unit == null) throw new NullPointerException("unit == null");
      long millis = unit.toMillis(duration);
      if (millis > Integer.MAX_VALUE) throw new IllegalArgumentException(name + " too large.");
      if (millis == 0 && duration > 0) throw new IllegalArgumentException(name + " too small.");
      return (int) millis;
    }
    /**
     * Sets the connect timeout. Values must be between 0 and {@link Integer#MAX_VALUE} when
     * converted to milliseconds.
     */
    public Builder connectTimeout(int connectTimeout, TimeUnit unit) {
      this.connectTimeout = checkDuration("timeout", connectTimeout, unit);
      return this;
    }

    /**
     * Sets the read timeout. Values must be between 0 and {@link Integer#MAX_VALUE} when
     * converted to milliseconds.
     */
    public Builder readTimeout(int readTimeout, TimeUnit unit) {
      this.readTimeout = checkDuration("timeout", readTimeout, unit);
      return this;
    }

    /**
     * Sets the write timeout. Values must be between 0 and {@link Integer#MAX_VALUE} when
     * converted to milliseconds.
     */
    public Builder writeTimeout(int writeTimeout, TimeUnit unit) {
      this.writeTimeout = checkDuration("timeout", writeTimeout, unit);
      return this;
    }

    public Builder setConfigInfoListener(ConfigInfoListener configInfoListener) {
      this.configInfoListener = configInfoListener;
      return this;
    }

    /**
     * Sets the SSL context.
     *
     * @param sslCtx the SSL context
     * @return a reference to this {@link Builder}.
     */
    public Builder setSslContext(SslContext sslCtx) {
      this.sslCtx = sslCtx;
      return this;
    }

    public Builder openLog(boolean openLog) {
      this.openLog = openLog;
      return this;
    }

    public Builder testServer(boolean testServer) {
      this.testServer = testServer;
      return this;
    }

    public Builder addPacketProcessor(IBasePacketProcessor processor) {
      packetProcessors.add(processor);
      return this;
    }

    /**
     * Only one error processor is kept; a later call replaces it.
     */
    public Builder addErrorPacketProcessor(ErrorPacketProcessor errorPacketProcessor) {
      this.errorPacketProcessor = errorPacketProcessor;
      return this;
    }

    public Builder addPacketProcessor(List<IBasePacketProcessor> packetProcessor) {
      packetProcessors.addAll(packetProcessor);
      return this;
    }

    public Builder addPushExtrasProcessor(IPushExtrasProcessor processor) {
      pushExtrasProcessors.add(processor);
      return this;
    }

    public Builder addPushExtrasProcessor(List<IPushExtrasProcessor> pushExtrasProcessor) {
      pushExtrasProcessors.addAll(pushExtrasProcessor);
      return this;
    }

    /**
     * Appends rather than replaces; these listeners are notified after ConnectManager's, in the
     * order they were added.
     */
    public Builder setStatusChangeListener(IShake.OnStatusChangeListener statusChangeListener) {
      if (statusChangeListeners == null) {
        statusChangeListeners = new ArrayList<>();
      }
      statusChangeListeners.add(statusChangeListener);
      return this;
    }

    /**
     * Each call creates a separate client that holds its own copies of the processor lists.
     */
    public IShake build() {
      return new ShakeClient(this);
    }
  }
}
