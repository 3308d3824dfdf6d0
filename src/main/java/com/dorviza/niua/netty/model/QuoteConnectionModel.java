/*
 * Subscribes to live quote streams and relays pushed data to the Flutter side. Each sub/unsub
 * method checks ConnectionModel.isLogin, then sends a SUBSCRIBE or UNSUBSCRIBE frame built by
 * NettyRequestBuilder, and subscribe calls also register the shared QuoteDataReceiver. That
 * receiver converts each decoded push by its code through ConvertModel and posts the result, on
 * the handler from Utils, to the EventSink set by addEventChannelSink. Connection status goes the
 * same way: true on LOGIN_ACK, false on disconnect.
 */
package com.dorviza.niua.netty.model;

import com.dorviza.niua.netty.INettyClient;
import com.dorviza.niua.netty.NettyClient;
import com.dorviza.niua.netty.NettyRequestBuilder;
import com.dorviza.niua.netty.data.NettyMessage;
import com.dorviza.niua.netty.data.proto.ProviderMessage;
import com.dorviza.niua.utils.Utils;

import io.flutter.plugin.common.EventChannel;

import java.util.List;

import timber.log.Timber;

/**
 * Extends ConnectionModel only to use its static isLogin and verifyConnection without
 * qualification.
 */
public class QuoteConnectionModel extends ConnectionModel {

    /**
     * Type tags passed to ConvertModel with each kind of item: one per push code handled, plus
     * connection status.
     */
    private static final String TYPE_CONNECTION_STATUS = "ConnectionStatus";
    private static final String TYPE_SIMPLE_ITEM = "SimpleItem";
    private static final String TYPE_MARKET_PRICE_ITEM = "MarketPriceItem";
    private static final String TYPE_TRADE_ITEM = "TradeItem";
    private static final String TYPE_TIME_TREND_ITEM = "TimeTrendItem";
    private static final String TYPE_CANDLE_STICK_ITEM = "CandleStickItem";
    private static final String TYPE_PRE_POST_MARKET_PRICE_ITEM = "PrePostMarketPriceItem";
    private static final String TYPE_ORDER_BOOK_ITEM = "OrderBookItem";
    private static final String TYPE_ORDER_BROKER_ITEM = "OrderBrokerItem";
    private static final String TYPE_WARRANT_ITEM = "WarrantItem";

    /**
     * One receiver for the whole process, so the sink set through addEventChannelSink applies to
     * every subscription.
     */
    private static final QuoteDataReceiver receiver = new QuoteDataReceiver();

    /**
     * When not logged in, the request is dropped, not queued: verifyConnection starts a login or
     * reconnect, and the caller must subscribe again after login. The same gate opens every method
     * below.
     */
    public static void subMarketPriceBrief(List<String> codeList) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel sub: 订阅Simple %s", codeList.size());

        // All subscribe calls share code 7, so only the body built here tells the kinds of
        // subscription apart.
        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_SUBSCRIBE, NettyRequestBuilder.buildSubSimpleRequest(codeList).toByteArray(), 0);
        // Registered after sending, on every subscribe; unsubscribe methods never register.
        registerReceiveListener();
    }

    /**
     * Unsubscribing goes through the same login gate, so while logged out it is dropped as well.
     */
    public static void unsubMarketPriceBrief(List<String> codeList) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel unsub: 取消订阅Simple %s", codeList.size());

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_UNSUBSCRIBE, NettyRequestBuilder.buildUnsubSimpleRequest(codeList).toByteArray(), 0);
    }

    /**
     * Same pattern as subMarketPriceBrief, but with the full market price request.
     */
    public static void subMarketPrice(List<String> codeList) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel sub: 订阅MarketPrice %s", codeList.size());

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_SUBSCRIBE, NettyRequestBuilder.buildSubMarketPriceRequest(codeList).toByteArray(), 0);
        registerReceiveListener();
    }

    /**
     * Counterpart of subMarketPrice; it does not remove the receiver.
     */
    public static void unsubMarketPrice(List<String> codeList) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel unsub: 取消MarketPrice %s", codeList.size());

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_UNSUBSCRIBE, NettyRequestBuilder.buildUnsubMarketPriceRequest(codeList).toByteArray(), 0);
    }


    /**
     * Takes a single symbol and a cycle string, both passed unchanged to the request builder.
     */
    public static void subTrend(String code, String cycle) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel sub: 订阅TimeTrend " + code + " " + cycle);

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_SUBSCRIBE, NettyRequestBuilder.buildSubTimeTrendRequest(code, cycle).toByteArray(), 0);
        registerReceiveListener();
    }

    public static void unsubTrend(String code, String cycle) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel unsub: 取订TimeTrend " + code + " " + cycle);

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_UNSUBSCRIBE, NettyRequestBuilder.buildUnsubTimeTrendRequest(code, cycle).toByteArray(), 0);
    }


    /**
     * One symbol per call; unlike the list methods, the log shows the symbol itself.
     */
    public static void subTick(String code) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel sub: 订阅Trade %s", code);

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_SUBSCRIBE, NettyRequestBuilder.buildSubTradeRequest(code).toByteArray(), 0);
        registerReceiveListener();
    }

    public static void unsubTick(String code) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel unsub: 取订Trade %s", code);

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_UNSUBSCRIBE, NettyRequestBuilder.buildUnsubTradeRequest(code).toByteArray(), 0);
    }


    /**
     * Takes a symbol, cycle and interval, all passed unchanged to the request builder; the log
     * joins them with commas.
     */
    public static void subKline(String code, String cycle, String interval) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel sub: 订阅CandleStick " + code + "," + cycle + "," + interval);

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_SUBSCRIBE, NettyRequestBuilder.buildSubCandleStickRequest(code, cycle, interval).toByteArray(), 0);
        registerReceiveListener();
    }

    public static void unsubKline(String code, String cycle, String interval) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel unsub: 取订CandleStick " + code + "," + cycle + "," + interval);

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_UNSUBSCRIBE, NettyRequestBuilder.buildUnsubCandleStickRequest(code, cycle, interval).toByteArray(), 0);
    }

    /**
     * Pre- and post-market prices for a list of symbols; the log records only the list size.
     */
    public static void subPrePostMarketPrice(List<String> codeList) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel sub: 订阅PrePostMarketPrice %s", codeList.size());

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_SUBSCRIBE, NettyRequestBuilder.buildSubPrePostMarketRequest(codeList).toByteArray(), 0);
        registerReceiveListener();
    }

    public static void unsubPrePostMarketPrice(List<String> codeList) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel unsub: 取消PrePostMarketPrice %s", codeList.size());

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_UNSUBSCRIBE, NettyRequestBuilder.buildUnsubPrePostMarketRequest(codeList).toByteArray(), 0);
    }

    /**
     * The order book, broker and warrant subscriptions below follow the single-symbol form of
     * subTick.
     */
    public static void subOrderBook(String code) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel sub: 订阅OrderBook %s", code);

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_SUBSCRIBE, NettyRequestBuilder.buildSubOrderBookRequest(code).toByteArray(), 0);
        registerReceiveListener();
    }

    public static void unsubOrderBook(String code) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel unsub: 取消OrderBook %s", code);

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_UNSUBSCRIBE, NettyRequestBuilder.buildUnsubOrderBookRequest(code).toByteArray(), 0);
    }

    public static void subOrderBrokers(String code) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel sub: 订阅OrderBrokers %s", code);

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_SUBSCRIBE, NettyRequestBuilder.buildSubOrderBrokersRequest(code).toByteArray(), 0);
        registerReceiveListener();
    }

    public static void unsubOrderBrokers(String code) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel unsub: 取消OrderBrokers %s", code);

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_UNSUBSCRIBE, NettyRequestBuilder.buildUnsubOrderBrokersRequest(code).toByteArray(), 0);
    }

    public static void subWarrant(String code) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel sub: 订阅Warrant %s", code);

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_SUBSCRIBE, NettyRequestBuilder.buildSubWarrantRequest(code).toByteArray(), 0);
        registerReceiveListener();
    }

    public static void unsubWarrant(String code) {
        if (!isLogin.get()) {
            verifyConnection();
            return;
        }

        Timber.d("Netty QuoteConnectionModel unsub: 取消Warrant %s", code);

        NettyClient.getInstance().sendMessage(NettyMessage.MESSAGE_CODE_UNSUBSCRIBE, NettyRequestBuilder.buildUnsubWarrantRequest(code).toByteArray(), 0);
    }


    /**
     * Called from ConnectionModel's onConnected and after every subscribe, always with the same
     * receiver instance.
     */
    public static void registerReceiveListener() {
        NettyClient.getInstance().addDataReceiveListener(receiver);
    }

    /**
     * 设置Event Channel Sink
     *
     * @param events EventSink
     */
    public static void addEventChannelSink(EventChannel.EventSink events) {
        // Until a sink is set, onDataReceived drops every push. Nothing is buffered for later.
        receiver.events = events;
    }


    /**
     * Dispatches decoded messages by code; each cast assumes the body was parsed from the
     * prototype that select returned for that code, which the decoder sets. A message whose body
     * is null, because no prototype matched, is skipped.
     */
    static class QuoteDataReceiver implements INettyClient.OnDataReceiveListener<NettyMessage> {
        EventChannel.EventSink events;

        @Override
        public void onDataReceived(NettyMessage message) {
            // With no sink yet, the whole message, including LOGIN_ACK, is ignored.
            if (events != null) {
                short code = message.getCode();
                if (code == NettyMessage.MESSAGE_CODE_SIMPLE) {
                    // E.g. a frame with code 11 arrives as a ProviderMessage.Simple only if
                    // select(11) returned a Simple prototype; any other type fails this cast.
                    ProviderMessage.Simple data = (ProviderMessage.Simple) message.getBody();
                    if (data != null)
                        mainThreadSend(ConvertModel.convertMarketPriceBriefItem(TYPE_SIMPLE_ITEM, data));
                    // Each branch returns after its code, so at most one item is sent per message.
                    return;
                }
                if (code == NettyMessage.MESSAGE_CODE_MARKET_PRICE) {
                    ProviderMessage.MarketPrice data = (ProviderMessage.MarketPrice) message.getBody();
                    if (data != null)
                        mainThreadSend(ConvertModel.convertMarketPriceItem(TYPE_MARKET_PRICE_ITEM, data));
                    return;
                }
                if (code == NettyMessage.MESSAGE_CODE_TIME_TREND) {
                    ProviderMessage.TimeTrend data = (ProviderMessage.TimeTrend) message.getBody();
                    if (data != null)
                        mainThreadSend(ConvertModel.convertTrend(TYPE_TIME_TREND_ITEM, data));
                    return;
                }
                if (code == NettyMessage.MESSAGE_CODE_TRADE) {
                    ProviderMessage.Trade data = (ProviderMessage.Trade) message.getBody();
                    if (data != null)
                        mainThreadSend(ConvertModel.convertTick(TYPE_TRADE_ITEM, data));
                    return;
                }
                if (code == NettyMessage.MESSAGE_CODE_CANDLE_STICK) {
                    ProviderMessage.Candlestick data = (ProviderMessage.Candlestick) message.getBody();
                    if (data != null)
                        mainThreadSend(ConvertModel.convertKLine(TYPE_CANDLE_STICK_ITEM, data));
                    return;
                }
                if (code == NettyMessage.MESSAGE_CODE_PRE_POST_MARKET_PRICE) {
                    ProviderMessage.PrePostMarketPrice data = (ProviderMessage.PrePostMarketPrice) message.getBody();
                    if (data != null)
                        mainThreadSend(ConvertModel.convertPrePostMarketPriceItem(TYPE_PRE_POST_MARKET_PRICE_ITEM, data));
                    return;
                }
                if (code == NettyMessage.MESSAGE_CODE_ORDER_BOOK) {
                    ProviderMessage.OrderBook data = (ProviderMessage.OrderBook) message.getBody();
                    if (data != null)
                        mainThreadSend(ConvertModel.convertOrderBook(TYPE_ORDER_BOOK_ITEM, data));
                    return;
                }
                if (code == NettyMessage.MESSAGE_CODE_ORDER_BROKERS) {
                    ProviderMessage.OrderBrokers data = (ProviderMessage.OrderBrokers) message.getBody();
                    if (data != null)
                        mainThreadSend(ConvertModel.convertOrderBrokers(TYPE_ORDER_BROKER_ITEM, data));
                    return;
                }

                if (code == NettyMessage.MESSAGE_CODE_WARRANT) {
                    ProviderMessage.Warrant data = (ProviderMessage.Warrant) message.getBody();
                    // Warrant pushes are also logged with their full body.
                    Timber.d("Netty QuoteConnectionModel: 轮证 %s", data);
                    if (data != null)
                        mainThreadSend(ConvertModel.convertWarrant(TYPE_WARRANT_ITEM, data));
                    return;
                }


                // Among the non-push codes only LOGIN_ACK produces an item; heartbeat, the other
                // acks and market status (16) fall through and send nothing.
                if (code == NettyMessage.MESSAGE_CODE_LOGIN_ACK) {
                    mainThreadSend(ConvertModel.convertConnection(TYPE_CONNECTION_STATUS, true));
                }
            }
        }

        /**
         * Posts delivery to the handler from Utils, so the sink is called on that handler's thread
         * rather than on the thread that received the message, and events is read when the post
         * runs. A null result from ConvertModel is dropped there.
         */
        private void mainThreadSend(Object item) {
            Utils.INSTANCE.getHandler().post(() -> {
                if (item != null) {
                    events.success(item);
                }
            });
        }

        /**
         * Nothing is sent on connect; the status true waits for LOGIN_ACK, so the Flutter side
         * sees connected only once logged in.
         */
        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected() {
            // This can run before any sink is set, so the posted task checks for a sink then and
            // skips the status when there is none.
            Utils.INSTANCE.getHandler().post(() -> {
                // Copies the field once so the check and the call use the same sink.
                EventChannel.EventSink sink = this.events;
                if (sink != null) {
                    sink.success(ConvertModel.convertConnection(TYPE_CONNECTION_STATUS, false));
                }
            });
        }
    }

}
