/*
 * Builds the protobuf requests the quote client sends: an empty heartbeat, a login, and a
 * subscribe and unsubscribe pair for each quote type. Each method fills in one message and returns
 * it built. Callers serialize it with toByteArray and pass the bytes with a message code to
 * NettyClient.sendMessage, as the heartbeat timer does. Every subscribe sets REPLACE mode, and the
 * matching unsubscribe sets the same type and options but no mode.
 */
package com.dorviza.niua.netty;

import com.dorviza.niua.netty.data.proto.PBType;
import com.dorviza.niua.netty.data.proto.ProviderMessage;
import com.dorviza.niua.netty.model.ConvertModel;

import java.util.List;

public class NettyRequestBuilder {

    /**
     * Sets no fields, so its serialized payload is empty.
     */
    public static ProviderMessage.Heartbeat buildHeartBeatRequest(){
        return ProviderMessage.Heartbeat.newBuilder().build();
    }

    /**
     * Protobuf string setters throw on null, so both arguments must be non-null.
     */
    public static ProviderMessage.Login buildLoginRequest(String accessToken, String deviceId){
        return ProviderMessage.Login.newBuilder()
                .setAccessToken(accessToken)
                .setDeviceId(deviceId)
                .build();
    }

    /**
     * Builders that take a list put every id into one request; an empty list gives a request with
     * no ids.
     */
    public static ProviderMessage.Subscribe buildSubSimpleRequest(List<String> contractIds){
        return ProviderMessage.Subscribe.newBuilder()
                .addAllContractIds(contractIds)
                .setType(PBType.QuoteType.SIMPLE)
                .setMode(ProviderMessage.SubscribeMode.REPLACE)
                .build();
    }

    /**
     * Carries the same ids and type as its subscribe pair, but no mode.
     */
    public static ProviderMessage.Unsubscribe buildUnsubSimpleRequest(List<String> contractIds){
        return ProviderMessage.Unsubscribe.newBuilder()
                .addAllContractIds(contractIds)
                .setType(PBType.QuoteType.SIMPLE)
                .build();
    }

    public static ProviderMessage.Subscribe buildSubMarketPriceRequest(List<String> contractIds){
        return ProviderMessage.Subscribe.newBuilder()
                .addAllContractIds(contractIds)
                .setType(PBType.QuoteType.MARKET_PRICE)
                .setMode(ProviderMessage.SubscribeMode.REPLACE)
                .build();
    }

    public static ProviderMessage.Unsubscribe buildUnsubMarketPriceRequest(List<String> contractIds){
        return ProviderMessage.Unsubscribe.newBuilder()
                .addAllContractIds(contractIds)
                .setType(PBType.QuoteType.MARKET_PRICE)
                .build();
    }

    /**
     * ConvertModel converts the period and rightType strings before they are set. The unsubscribe
     * below converts them the same way, so a pair built from the same arguments names the same
     * stream.
     */
    public static ProviderMessage.Subscribe buildSubCandleStickRequest(String contractId, String period, String rightType){
        return ProviderMessage.Subscribe.newBuilder()
                .addContractIds(contractId)
                .setType(PBType.QuoteType.CANDLESTICK)
                .setPeriod(ConvertModel.convertPeriod(period))
                .setRightType(ConvertModel.convertRightType(rightType))
                .setMode(ProviderMessage.SubscribeMode.REPLACE)
                .build();
    }

    public static ProviderMessage.Unsubscribe buildUnsubCandleStickRequest(String contractId, String period, String rightType){
        return ProviderMessage.Unsubscribe.newBuilder()
                .addContractIds(contractId)
                .setType(PBType.QuoteType.CANDLESTICK)
                .setPeriod(ConvertModel.convertPeriod(period))
                .setRightType(ConvertModel.convertRightType(rightType))
                .build();
    }

    /**
     * Takes one contract and a trend period that ConvertModel.convertTrendPeriod converts.
     */
    public static ProviderMessage.Subscribe buildSubTimeTrendRequest(String contractId, String trendPeriod){
        return ProviderMessage.Subscribe.newBuilder()
                .addContractIds(contractId)
                .setType(PBType.QuoteType.TIME_TREND)
                .setTrendPeriod(ConvertModel.convertTrendPeriod(trendPeriod))
                .setMode(ProviderMessage.SubscribeMode.REPLACE)
                .build();
    }

    public static ProviderMessage.Unsubscribe buildUnsubTimeTrendRequest(String contractId, String trendPeriod){
        return ProviderMessage.Unsubscribe.newBuilder()
                .addContractIds(contractId)
                .setType(PBType.QuoteType.TIME_TREND)
                .setTrendPeriod(ConvertModel.convertTrendPeriod(trendPeriod))
                .build();
    }

    /**
     * Builders for a single contract use addContractIds, so each request names exactly one id.
     */
    public static ProviderMessage.Subscribe buildSubTradeRequest(String contractId){
        return ProviderMessage.Subscribe.newBuilder()
                .addContractIds(contractId)
                .setType(PBType.QuoteType.TRADE)
                .setMode(ProviderMessage.SubscribeMode.REPLACE)
                .build();
    }

    public static ProviderMessage.Unsubscribe buildUnsubTradeRequest(String contractId){
        return ProviderMessage.Unsubscribe.newBuilder()
                .addContractIds(contractId)
                .setType(PBType.QuoteType.TRADE)
                .build();
    }

    /**
     * Takes a list of ids, like the simple and market price builders.
     */
    public static ProviderMessage.Subscribe buildSubPrePostMarketRequest(List<String> contractIds){
        return ProviderMessage.Subscribe.newBuilder()
                .addAllContractIds(contractIds)
                .setType(PBType.QuoteType.PRE_POST_MARKET_PRICE)
                .setMode(ProviderMessage.SubscribeMode.REPLACE)
                .build();
    }

    public static ProviderMessage.Unsubscribe buildUnsubPrePostMarketRequest(List<String> contractIds){
        return ProviderMessage.Unsubscribe.newBuilder()
                .addAllContractIds(contractIds)
                .setType(PBType.QuoteType.PRE_POST_MARKET_PRICE)
                .build();
    }

    /**
     * The order book, order brokers and warrant builders follow the same single-contract REPLACE
     * pattern, and only the type changes.
     */
    public static ProviderMessage.Subscribe buildSubOrderBookRequest(String contractId){
        return ProviderMessage.Subscribe.newBuilder()
                .addContractIds(contractId)
                .setType(PBType.QuoteType.ORDER_BOOK)
                .setMode(ProviderMessage.SubscribeMode.REPLACE)
                .build();
    }

    public static ProviderMessage.Unsubscribe buildUnsubOrderBookRequest(String contractId){
        return ProviderMessage.Unsubscribe.newBuilder()
                .addContractIds(contractId)
                .setType(PBType.QuoteType.ORDER_BOOK)
                .build();
    }

    public static ProviderMessage.Subscribe buildSubOrderBrokersRequest(String contractId){
        return ProviderMessage.Subscribe.newBuilder()
                .addContractIds(contractId)
                .setType(PBType.QuoteType.ORDER_BROKERS)
                .setMode(ProviderMessage.SubscribeMode.REPLACE)
                .build();
    }

    public static ProviderMessage.Unsubscribe buildUnsubOrderBrokersRequest(String contractId){
        return ProviderMessage.Unsubscribe.newBuilder()
                .addContractIds(contractId)
                .setType(PBType.QuoteType.ORDER_BROKERS)
                .build();
    }

    public static ProviderMessage.Subscribe buildSubWarrantRequest(String contractId){
        return ProviderMessage.Subscribe.newBuilder()
                .addContractIds(contractId)
                .setType(PBType.QuoteType.WARRANT)
                .setMode(ProviderMessage.SubscribeMode.REPLACE)
                .build();
    }

    /**
     * Ends the warrant subscription for one contract and, like every unsubscribe here, sets no
     * mode.
     */
    public static ProviderMessage.Unsubscribe buildUnsubWarrantRequest(String contractId){
        return ProviderMessage.Unsubscribe.newBuilder()
                .addContractIds(contractId)
                .setType(PBType.QuoteType.WARRANT)
                .build();
    }
}
