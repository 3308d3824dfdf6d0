/*
 * Defines the numeric message codes shared by the encoder, the decoder and the quote listeners,
 * plus a label lookup used in logging. Client requests use odd codes from 1 to 9, each answered by
 * the next even code, and server pushes use 11 to 20.
 */
package com.dorviza.niua.netty.data;

import com.google.protobuf.MessageLiteOrBuilder;

public class NettyMessage extends SocketMessage {

    /**
     * request message
     */
    public static final short MESSAGE_CODE_HEARTBEAT = 1;
    /**
     * Each request's acknowledgement is its own code plus one, e.g. LOGIN 3 is answered by
     * LOGIN_ACK 4, which ConnectionModel treats as a successful login.
     */
    public static final short MESSAGE_CODE_LOGIN = 3;
    public static final short MESSAGE_CODE_LOGOUT = 5;
    public static final short MESSAGE_CODE_SUBSCRIBE = 7;
    public static final short MESSAGE_CODE_UNSUBSCRIBE = 9;

    //region pushService
    /**
     * 实时行情推送 protobuf
     */
    public static final short MESSAGE_CODE_SIMPLE = 11;  // 简要行情
    /**
     * QuoteConnectionModel's receiver forwards pushes 11 to 20 except MARKET_STATUS (16), which it
     * ignores.
     */
    public static final short MESSAGE_CODE_MARKET_PRICE = 12; // 完整行情
    public static final short MESSAGE_CODE_TRADE = 13; // （分时）成交明细（Tick图）
    public static final short MESSAGE_CODE_TIME_TREND = 14; // 分时
    public static final short MESSAGE_CODE_CANDLE_STICK = 15; // k线
    public static final short MESSAGE_CODE_MARKET_STATUS = 16; // 市场状态
    public static final short MESSAGE_CODE_ORDER_BOOK = 17; // 深度行情
    public static final short MESSAGE_CODE_PRE_POST_MARKET_PRICE = 18; // 盘前盘后
    public static final short MESSAGE_CODE_ORDER_BROKERS = 19; // 经纪商
    public static final short MESSAGE_CODE_WARRANT = 20; // 轮证
    //endregion


    /**
     * respond message
     */
    public static final short MESSAGE_CODE_HEARTBEAT_ACK = 2;
    /**
     * Sets ConnectionModel.isLogin and triggers the connection-status event sent to the Flutter
     * side.
     */
    public static final short MESSAGE_CODE_LOGIN_ACK = 4;
    public static final short MESSAGE_CODE_LOGOUT_ACK = 6;
    public static final short MESSAGE_CODE_SUBSCRIBE_ACK = 8;
    public static final short MESSAGE_CODE_UNSUBSCRIBE_ACK = 10;


    /**
     * The no-argument form is the one the decoder uses, setting the code afterwards.
     */
    public NettyMessage() {
        super();
    }

    public NettyMessage(short code) {
        super(code);
    }

    /**
     * The body may be a built message or a builder; the encoder accepts both, and the decoder
     * always stores a built message.
     */
    public NettyMessage(short code, MessageLiteOrBuilder body) {
        super(code, body);
    }

    /**
     * Maps a code to a Chinese label for log lines; any code not listed, e.g. 99, yields
     * "code:99，未知" rather than failing.
     */
    public static String getNettyMessageText(short code) {
        switch (code) {
            case MESSAGE_CODE_MARKET_STATUS:
                return "市场状态";
            case MESSAGE_CODE_HEARTBEAT:
                return "心跳-请求";
            case MESSAGE_CODE_HEARTBEAT_ACK:
                return "心跳-回复";
            case MESSAGE_CODE_LOGIN:
                return "登录-请求";
            case MESSAGE_CODE_SUBSCRIBE:
                return "订阅-请求";
            case MESSAGE_CODE_SUBSCRIBE_ACK:
                return "订阅-回复";
            case MESSAGE_CODE_UNSUBSCRIBE:
                return "取消订阅-请求";
            case MESSAGE_CODE_UNSUBSCRIBE_ACK:
                return "取消订阅-回复";
            case MESSAGE_CODE_LOGIN_ACK:
                return "登录-回复";
            case MESSAGE_CODE_SIMPLE:
                return "简要行情";
            case MESSAGE_CODE_MARKET_PRICE:
                return "完整行情";
            case MESSAGE_CODE_PRE_POST_MARKET_PRICE:
                return "盘前盘后";
            case MESSAGE_CODE_ORDER_BOOK:
                return "深度行情";
            case MESSAGE_CODE_ORDER_BROKERS:
                return "经纪商";
            case MESSAGE_CODE_WARRANT:
                return "轮证";
            case MESSAGE_CODE_TIME_TREND:
                return "分时";
            case MESSAGE_CODE_CANDLE_STICK:
                return "k线";
            case MESSAGE_CODE_TRADE:
                return "交易明细";
            case MESSAGE_CODE_LOGOUT:
                return "登出-请求";
            case MESSAGE_CODE_LOGOUT_ACK:
                return "登出-回复";
            default:
                return "code:" + code + "，未知";
        }
    }

}
