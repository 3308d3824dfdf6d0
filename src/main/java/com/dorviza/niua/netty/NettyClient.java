/*
 * Keeps one process-wide socket client that talks to a quote server using length-prefixed protobuf
 * frames. Public calls post messages to a dedicated HandlerThread, which builds the Netty
 * bootstrap, connects and writes, so those steps run in queue order on one thread. Frames decoded
 * in the pipeline come back through handle, select, onConnected and onDisconnected, which pass
 * them on to the listener list. A lost connection or a failed send leads to reconnect, which
 * reposts connect with a doubling delay. onConnected resets that backoff and starts a heartbeat
 * timer, onDisconnected stops the timer, and release sets isQuit so no further reconnects happen.
 */
package com.dorviza.niua.netty;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dorviza.niua.netty.codec.NettyMessageDecoder;
import com.dorviza.niua.netty.codec.NettyMessageEncoder;
import com.dorviza.niua.netty.data.NettyMessage;
import com.dorviza.niua.netty.data.proto.ProviderMessage;
import com.dorviza.niua.netty.handler.BaseHandler;
import com.dorviza.niua.netty.handler.MessageHandler;
import com.dorviza.niua.netty.model.ConnectionModel;
import com.dorviza.niua.utils.NetworkUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.ByteOrder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class NettyClient implements INettyClient, MessageHandler<NettyMessage> {
    /**
     * Connect timeout in milliseconds given to the bootstrap, so connectFuture.sync in MSG_CONNECT
     * gives up after at most 10 seconds.
     */
    public static final int DEFAULT_TIME_OUT = 10 * 1000;
    /**
     * Lower and upper bounds of the reconnect delay in milliseconds; reconnect moves the delay
     * between them.
     */
    public static final int DEFAULT_CONNECT_INTERVAL = 5 * 1000;
    public static final int MAX_CONNECT_INTERVAL = 60 * 1000;

    /**
     * Work-thread message kinds; MSG_SEND carries its code and payload in a Bundle under the two
     * keys below.
     */
    private static final int MSG_INIT = 1;
    private static final int MSG_CONNECT = 2;
    private static final int MSG_SEND = 3;
    private static final String ACTION_SEND_CODE = "action_send_code";
    private static final String ACTION_SEND_DATA = "action_send_msg";

    private static NettyClient instance;
    private Channel channel;
    private Bootstrap bootstrap;//客户端引导类
    private EventLoopGroup workerGroup;
    private Handler workHandler = null;
    /**
     * Copy-on-write, so the work thread and Netty threads can iterate over it while other threads
     * add or remove listeners.
     */
    private final List<OnDataReceiveListener> dataReceiveListeners = new CopyOnWriteArrayList<>();

    /**
     * release sets isQuit, and reconnect then does nothing. connectEnable is false while a
     * MSG_CONNECT is queued or running, so connect does not queue a second one.
     */
    private boolean isQuit = false;
    private boolean connectEnable = true;

    /**
     * Current backoff delay and attempt count; onConnected sets both back to 0.
     */
    private long reconnectInterval;
    private int retryTimes;

    private Timer timer;

    /**
     * Creates the single instance lazily; synchronized so two threads cannot each construct one
     * and start two work threads.
     */
    public static synchronized NettyClient getInstance() {
        if (instance == null){
            instance = new NettyClient();
        }
        return instance;
    }

    private NettyClient(){
        init();
    }

    /**
     * Starts a new work thread and queues MSG_INIT first, so the bootstrap exists before any later
     * MSG_CONNECT on the same handler runs. A failed connect with no usable group or bootstrap
     * calls init again, which replaces workHandler with a handler on a new thread.
     */
    private void init(){
        connectEnable = true;
        isQuit = false;

        HandlerThread thread = new HandlerThread(NettyClient.class.getName());
        thread.start();
        workHandler = new Handler(thread.getLooper(), workHandlerCallback);
        workHandler.sendEmptyMessage(MSG_INIT);
    }

    private final Handler.Callback workHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:{
                    Timber.w("Netty handleMessage: MSG_INIT" + Thread.currentThread().getId() + "," + workHandlerCallback.hashCode());
                    // Runs once for each work thread; the connect and send cases depend on the
                    // group and bootstrap built here.
                    workerGroup = new NioEventLoopGroup();
                    bootstrap = new Bootstrap();
                    bootstrap.group(workerGroup)
                            .channel(NioSocketChannel.class)
                            .option(ChannelOption.TCP_NODELAY, true)
                            .option(ChannelOption.SO_KEEPALIVE, true)
                            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, DEFAULT_TIME_OUT)
                            .handler(new ChannelInitializer<SocketChannel>() {
                                protected void initChannel(SocketChannel sc) {
                                    try {
                                        // Netty passes outbound writes from the tail toward the
                                        // head, so NettyMessageEncoder turns a NettyMessage into
                                        // bytes before LengthFieldPrepender adds a 4-byte
                                        // big-endian length that excludes itself. Inbound bytes go
                                        // from head to tail: the frame decoder reads that same
                                        // 4-byte length, strips it, and hands one frame of at most
                                        // 1,024,000 bytes to NettyMessageDecoder and then
                                        // BaseHandler, both built with this client. The
                                        // IdleStateHandler raises an all-idle event after 5
                                        // seconds with no reads or writes.
                                        sc.pipeline().addLast(new IdleStateHandler(0, 0, 5, TimeUnit.SECONDS))
                                                .addLast(new LengthFieldPrepender(ByteOrder.BIG_ENDIAN, 4, 0, false))//encode -> 使用此编码器前的编码器必须能使用bytebuf
                                                .addLast(new NettyMessageEncoder())
                                                .addLast(new LengthFieldBasedFrameDecoder(ByteOrder.BIG_ENDIAN, 1024 * 1000, 0, 4, 0, 4, false))//decode -> 先对使用的解码器进行解码
                                                .addLast(new NettyMessageDecoder(NettyClient.this))
                                                .addLast(new BaseHandler(NettyClient.this))
                                        ;
                                    } catch (Exception e) {
                                        // A failure while adding handlers is only printed; the
                                        // channel keeps the handlers that were added before it.
                                        e.printStackTrace();
                                    }
                                }
                            });
                    break;
                }
                case MSG_CONNECT:{
                    Timber.w("Netty handleMessage: MSG_CONNECT " + " " + MyConfig.INSTANCE.getQuoteSocketHost());
                    // 连接服务端
                    try {
                        // The channel is kept before the connection completes, so the login that
                        // onConnected sends finds it connected.
                        ChannelFuture connectFuture = bootstrap.connect(MyConfig.INSTANCE.getQuoteSocketHost(), MyConfig.QUOTES_SOCKET_PORT);
                        channel = connectFuture.channel();
                        // sync blocks the work thread until the connect succeeds or fails, so any
                        // MSG_SEND queued in the meantime waits behind it.
                        connectFuture.sync();
                    } catch (Exception e){
                        Timber.d("Netty handleMessage: 服务器连接失败");
                        e.printStackTrace();
                        // A missing or shutting-down group means the bootstrap cannot connect, so
                        // init rebuilds everything; otherwise a delayed retry is scheduled.
                        if (workerGroup == null || workerGroup.isShuttingDown() || bootstrap == null){
                            init();
                        } else {
                            reconnect();
                        }
                    }
                    // Reached after both success and failure, so the next connect call can queue
                    // MSG_CONNECT again.
                    connectEnable = true;
                    break;
                }
                case MSG_SEND:{
                    Timber.w("Netty handleMessage: MSG_SEND");

                    try {
                        // The payload arrives as serialized bytes and is parsed back into the
                        // protobuf type that matches the code. An unknown code leaves message
                        // null, and nothing is sent.
                        short code = msg.getData().getShort(ACTION_SEND_CODE);
                        byte[] bytes = msg.getData().getByteArray(ACTION_SEND_DATA);
                        NettyMessage message = null;
                        switch (code){
                            case NettyMessage.MESSAGE_CODE_HEARTBEAT:
                                message = new NettyMessage(code, ProviderMessage.Heartbeat.parseFrom(bytes));
                                break;
                            case NettyMessage.MESSAGE_CODE_LOGIN:
                                // A login is dropped while ConnectionModel already reports a
                                // logged-in session.
                                if (!ConnectionModel.isLogin.get()) {
                                    message = new NettyMessage(code, ProviderMessage.Login.parseFrom(bytes));
                                }
                                break;
                            case NettyMessage.MESSAGE_CODE_SUBSCRIBE:
                                message = new NettyMessage(code, ProviderMessage.Subscribe.parseFrom(bytes));
                                break;
                            case NettyMessage.MESSAGE_CODE_UNSUBSCRIBE:
                                message = new NettyMessage(code, ProviderMessage.Unsubscribe.parseFrom(bytes));
                                break;
                            default:
                                break;
                        }
                        if (message != null) {
                            if (channel != null && channel.isOpen()) {
                                // sync waits for the write on the work thread, so a failed write
                                // turns into an exception in the catch below.
                                channel.writeAndFlush(message).sync();
                            } else {
                                throw new Exception("channel is null | closed");
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // A payload that fails to parse is only logged and causes no reconnect;
                        // any other failure, including a null or closed channel, goes through
                        // reconnect.
                        e.printStackTrace();
                        Timber.d("Netty handleMessage: 发送数据解析失败！");
                    } catch (Exception e){
                        e.printStackTrace();
                        //网络异常
                        reconnect();
                    }
                    break;
                }
            }
            return true;
        }
    };

    @Override
    public void connect() {
        // Does nothing when there is no network, when a channel is already open or when a connect
        // is already pending.
        if (!NetworkUtil.isNetworkAvailable()){
            Timber.e("Netty Network is not available!");
            return;
        }

        if (isConnected() || !connectEnable){
            return;
        }
        isQuit = false;
        Timber.w("Netty connect: Send MSG_CONNECT");
        connectEnable = false;
        workHandler.sendEmptyMessage(MSG_CONNECT);
    }

    /**
     * Kept as one instance so reconnect can post it and release and onConnected can remove exactly
     * that callback.
     */
    private final Runnable connectRunnable = this::connect;

    @Override
    public void reconnect() {
        if (isQuit || isConnected()) {
            return;
        }
        // Backoff trace starting from 0: the first call sets 5000 ms, then 10000, 20000 and 40000,
        // and the fifth call gives min(80000, 60000) = 60000, where the delay stays. A value above
        // the maximum is clamped back to 60000.
        if (reconnectInterval < DEFAULT_CONNECT_INTERVAL) {
            reconnectInterval = DEFAULT_CONNECT_INTERVAL;
        } else if (reconnectInterval > MAX_CONNECT_INTERVAL) {
            reconnectInterval = MAX_CONNECT_INTERVAL;
        } else {
            reconnectInterval = Math.min(reconnectInterval * 2, MAX_CONNECT_INTERVAL);
        }
        // retryTimes is used only in the log line below and is reset in onConnected.
        if (retryTimes < 0) {
            retryTimes = 0;
        } else {
            retryTimes += 1;
        }

        Timber.e("Netty connect interval - " + reconnectInterval + ", retry times - " + retryTimes);
        // The retry goes through connect, so the network and pending checks still apply when the
        // delay ends.
        workHandler.postDelayed(connectRunnable, reconnectInterval);
    }

    @Override
    public void release() {
        // Set first, so any later reconnect returns at once.
        isQuit = true;
        if (workHandler != null){
            // Drops pending inits, connects, sends and delayed retries.
            workHandler.removeMessages(MSG_INIT);
            workHandler.removeMessages(MSG_CONNECT);
            workHandler.removeMessages(MSG_SEND);
            workHandler.removeCallbacks(connectRunnable);
        }
        if (channel != null && channel.isOpen()){
            channel.close();
        }
        dataReceiveListeners.clear();
    }

    @Override
    public void sendMessage(short code, byte[] msg, long delayMillis) {
        // While there is no open channel, the message is dropped without any notice and is not
        // kept for later.
        if (!isConnected()) {
            return;
        }
        Message workMessage = workHandler.obtainMessage();
        workMessage.what = MSG_SEND;
        // Only the code and the serialized bytes travel in the message; the work thread rebuilds
        // the protobuf object in MSG_SEND.
        Bundle bundle = new Bundle();
        bundle.putShort(ACTION_SEND_CODE, code);
        bundle.putByteArray(ACTION_SEND_DATA, msg);
        workMessage.setData(bundle);
        // A delay of 0 still queues the send behind messages already waiting on the work thread.
        workHandler.sendMessageDelayed(workMessage, delayMillis);
    }

    @Override
    public void addDataReceiveListener(OnDataReceiveListener listener) {
        // Skips a listener that is already registered, so each one is told of an event once.
        if (!dataReceiveListeners.contains(listener)) dataReceiveListeners.add(listener);
    }

    @Override
    public void removeDataReceiveListener(OnDataReceiveListener listener) {
        dataReceiveListeners.remove(listener);
    }

    @Override
    public void handle(NettyMessage msg) {
        // Passes each decoded message to every listener on the thread that calls handle.
        for (OnDataReceiveListener listener:dataReceiveListeners) {
            if (listener != null){
                listener.onDataReceived(msg);
            }
        }
    }

    @Override
    public Object select(short code) {
        switch (code){
            case NettyMessage.MESSAGE_CODE_HEARTBEAT_ACK:
                timeStep = 0;
                return ProviderMessage.HeartbeatAck.getDefaultInstance();
            case NettyMessage.MESSAGE_CODE_LOGIN_ACK:
                return ProviderMessage.LoginAck.getDefaultInstance();
            case NettyMessage.MESSAGE_CODE_SUBSCRIBE_ACK:
                return ProviderMessage.SubscribeAck.getDefaultInstance();
            case NettyMessage.MESSAGE_CODE_UNSUBSCRIBE_ACK:
                return ProviderMessage.UnsubscribeAck.getDefaultInstance();
            case NettyMessage.MESSAGE_CODE_SIMPLE:
                return ProviderMessage.Simple.getDefaultInstance();
            case NettyMessage.MESSAGE_CODE_MARKET_PRICE:
                return ProviderMessage.MarketPrice.getDefaultInstance();
            case NettyMessage.MESSAGE_CODE_CANDLE_STICK:
                return ProviderMessage.Candlestick.getDefaultInstance();
            case NettyMessage.MESSAGE_CODE_TIME_TREND:
                return ProviderMessage.TimeTrend.getDefaultInstance();
            case NettyMessage.MESSAGE_CODE_ORDER_BOOK:
                return ProviderMessage.OrderBook.getDefaultInstance();
            case NettyMessage.MESSAGE_CODE_ORDER_BROKERS:
                return ProviderMessage.OrderBrokers.getDefaultInstance();
            case NettyMessage.MESSAGE_CODE_TRADE:
                return ProviderMessage.Trade.getDefaultInstance();
            case NettyMessage.MESSAGE_CODE_PRE_POST_MARKET_PRICE:
                return ProviderMessage.PrePostMarketPrice.getDefaultInstance();
            case NettyMessage.MESSAGE_CODE_WARRANT:
                return ProviderMessage.Warrant.getDefaultInstance();
            default:
                return null;
        }
    }

    @Override
    public void onConnected() {
        Timber.d("Netty onConnected: 长连接已连接");
        retryTimes = 0;
        reconnectInterval = 0;
        isQuit = false;

        if (workHandler != null){
            workHandler.removeMessages(MSG_CONNECT);
            workHandler.removeCallbacks(connectRunnable);
        }

        startTimer();

        for (OnDataReceiveListener listener : dataReceiveListeners) {
            if (listener != null){
                listener.onConnected();
            }
        }
    }

    @Override
    public void onDisconnected() {
        Timber.e("Netty onDisconnected: 长连接断开");
        // The timer stops before reconnect so no heartbeat is attempted while disconnected;
        // listeners are told after the retry has been scheduled.
        stopTimer();
        reconnect();
        for (OnDataReceiveListener listener:dataReceiveListeners) {
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

    /**
     * Checks only that a channel exists and is open; MSG_CONNECT stores the channel before its
     * connect completes.
     */
    public synchronized boolean isConnected(){
        return channel != null && channel.isOpen();
    }

    /**
     * Milliseconds counted by the heartbeat timer since the last reset; stopTimer and a heartbeat
     * ack set it back to 0.
     */
    private long timeStep = 0;

    /**
     * Each tick adds one step to timeStep and sends a heartbeat when timeStep is a whole multiple
     * of HEART_BEAT_INTERVAL. The heartbeat goes through sendMessage, so it is skipped while no
     * channel is open.
     */
    private void startTimer(){
        if (timer == null){
            timer = new Timer();
        }

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeStep += MyConfig.HEART_BEAT_TIMER_STEP;
                if (timeStep % MyConfig.HEART_BEAT_INTERVAL == 0) {
                    //发送心跳包
                    Timber.d("Netty run: 发送心跳包");
                    sendMessage(NettyMessage.MESSAGE_CODE_HEARTBEAT, NettyRequestBuilder.buildHeartBeatRequest().toByteArray(), 0);
                }
            }
        }, MyConfig.HEART_BEAT_TIMER_STEP, MyConfig.HEART_BEAT_TIMER_STEP);

    }

    /**
     * A cancelled Timer cannot be reused, so it is discarded and the next startTimer creates a new
     * one; timeStep is reset so the count starts from zero.
     */
    private void stopTimer(){
        if (timer != null){
            timer.cancel();
            timer = null;
            timeStep = 0;
        }
    }
}
