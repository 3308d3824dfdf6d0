/*
 * Keeps the quote socket logged in. connect opens the shared NettyClient and adds a listener that,
 * on each connection, registers the quote receiver and sends a login with the stored access token.
 * A LOGIN_ACK sets isLogin, a disconnect or release clears it, and verifyConnection logs in again
 * or reconnects while it is false.
 */
package com.dorviza.niua.netty.model;

import android.text.TextUtils;

import com.dorviza.niua.netty.INettyClient;
import com.dorviza.niua.netty.NettyClient;
import com.dorviza.niua.netty.NettyRequestBuilder;
import com.dorviza.niua.netty.data.NettyMessage;
import com.dorviza.niua.utils.MMKVUtil;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class ConnectionModel {

    /**
     * Gates every subscribe and unsubscribe in QuoteConnectionModel; false until the server
     * acknowledges login.
     */
    public static AtomicBoolean isLogin = new AtomicBoolean(false);

    private static final INettyClient.OnDataReceiveListener<NettyMessage> marketDataReceiveListener = new INettyClient.OnDataReceiveListener<NettyMessage>() {
        @Override
        public void onDataReceived(NettyMessage message) {
            if (message.getCode() == NettyMessage.MESSAGE_CODE_LOGIN_ACK) {
                isLogin.set(true);
            }
        }

        @Override
        public void onConnected() {
            // The receiver is registered before login so that the LOGIN_ACK status also reaches
            // the Flutter side.
            QuoteConnectionModel.registerReceiveListener();
            login();
        }

        @Override
        public void onDisconnected() {
            isLogin.set(false);
        }
    };

    public static void connect() {
        Timber.w("ConnectionModel connect");
        // Runs on an IO thread, so connect returns before the connection exists.
        Observable.just("connect").subscribeOn(Schedulers.io()).subscribe(s -> {
            NettyClient.getInstance().connect();
            NettyClient.getInstance().addDataReceiveListener(marketDataReceiveListener);
        });
    }

    public static void release() {
        Timber.w("ConnectionModel release");
        Observable.just("release").subscribeOn(Schedulers.io()).subscribe(s -> {
            NettyClient.getInstance().release();
            isLogin.set(false);
        });
    }


    /**
     * Unlike connect, this runs on the caller's thread.
     */
    public static void verifyConnection() {
        Timber.w("ConnectionModel verifyConnection");
        if (!isLogin.get()) {
            if (NettyClient.getInstance().isConnected()) {
                login();
            } else { // 请求重连
                Timber.w("Netty verifyConnection: 行情系统断开连接，请求重连");
                NettyClient.getInstance().connect();
                NettyClient.getInstance().addDataReceiveListener(marketDataReceiveListener);
            }
        }
    }

    private static void login() {
        String accessToken = MMKVUtil.INSTANCE.getString("mmkv.flutter.ACCESS_TOKEN_KEY", "", "default_id");
        String deviceId = MMKVUtil.INSTANCE.getString("mmkv.flutter.DEVICE_ID_KEY", "", "default_id");
        // With no stored token no login is sent, so isLogin stays false and later subscriptions
        // keep being dropped.
        if (!TextUtils.isEmpty(accessToken)) {
            Timber.d("Netty login: 登录行情系统");
            NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_LOGIN, NettyRequestBuilder.buildLoginRequest(accessToken, deviceId).toByteArray(), 500L);
        }
    }
}
