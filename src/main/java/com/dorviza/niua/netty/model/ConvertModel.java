/*
 * Builds HashMaps for Flutter from protobuf quote messages, and maps request strings to PBType
 * enums. Every quote converter starts from item, which puts the caller's type string and the
 * message's contract id. It then adds that message's own fields under fixed keys. Order book and
 * broker messages nest one list of small maps per side. The connection and notification converters
 * build their maps directly, with no contract id. Each call returns a new map.
 */
package com.dorviza.niua.netty.model;

import cn.jpush.android.api.NotificationMessage;

import com.dorviza.niua.netty.data.proto.PBType;
import com.dorviza.niua.netty.data.proto.ProviderMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Turns quote pushes into the maps sent to Flutter, each tagged with the type string it is given
 * under "type", and the strings Flutter sends into PBType enums.
 */
public class ConvertModel {

    /**
     * Shared start of every quote map, so the "type" and "contractId" keys are spelled in one
     * place.
     */
    private static HashMap<String, Object> item(String type, String contractId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("contractId", contractId);
        return map;
    }

    /**
     * Has no contract id: only the type and the connected flag.
     */
    public static HashMap<String, Object> convertConnection(String type, boolean connected) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("connected", connected);
        return map;
    }

    /**
     * Copies the notification's public fields as they are, and any of them may be null. A null
     * message throws on the first field read.
     */
    public static HashMap<String, Object> convertNotificationMessage(String type, NotificationMessage message) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("msgId", message.msgId);
        map.put("notificationId", message.notificationId);
        map.put("title", message.notificationTitle);
        map.put("content", message.notificationContent);
        map.put("extras", message.notificationExtras);
        return map;
    }

    public static HashMap<String, Object> convertMarketPriceBriefItem(String type, ProviderMessage.Simple data) {
        // Protobuf getters return default values for unset fields rather than null, so every key
        // is always present.
        HashMap<String, Object> map = item(type, data.getContractId());
        map.put("lastPrice", data.getLastPrice());
        map.put("change", data.getChange());
        map.put("changeRate", data.getChangeRate());
        map.put("volume", data.getVolume());
        map.put("timestamp", data.getTimestamp());
        return map;
    }

    public static HashMap<String, Object> convertMarketPriceItem(String type, ProviderMessage.MarketPrice data) {
        HashMap<String, Object> map = item(type, data.getContractId());
        map.put("lastPrice", data.getLastPrice());
        map.put("open", data.getOpen());
        map.put("high", data.getHigh());
        map.put("low", data.getLow());
        map.put("preClose", data.getPreClose());
        map.put("volume", data.getVolume());
        map.put("turnover", data.getTurnover());
        map.put("timestamp", data.getTimestamp());
        return map;
    }

    /**
     * Ticks carry price instead of lastPrice, and no change fields.
     */
    public static HashMap<String, Object> convertTick(String type, ProviderMessage.Trade data) {
        HashMap<String, Object> map = item(type, data.getContractId());
        map.put("price", data.getPrice());
        map.put("volume", data.getVolume());
        map.put("timestamp", data.getTimestamp());
        return map;
    }

    /**
     * Trend points add averagePrice beside price; nothing in the map says whether the trend covers
     * one day or five.
     */
    public static HashMap<String, Object> convertTrend(String type, ProviderMessage.TimeTrend data) {
        HashMap<String, Object> map = item(type, data.getContractId());
        map.put("price", data.getPrice());
        map.put("averagePrice", data.getAveragePrice());
        map.put("volume", data.getVolume());
        map.put("timestamp", data.getTimestamp());
        return map;
    }

    /**
     * Candles carry close rather than lastPrice, and the period is not in the map.
     */
    public static HashMap<String, Object> convertKLine(String type, ProviderMessage.Candlestick data) {
        HashMap<String, Object> map = item(type, data.getContractId());
        map.put("open", data.getOpen());
        map.put("high", data.getHigh());
        map.put("low", data.getLow());
        map.put("close", data.getClose());
        map.put("volume", data.getVolume());
        map.put("timestamp", data.getTimestamp());
        return map;
    }

    /**
     * Same keys as the brief item; only the source message differs.
     */
    public static HashMap<String, Object> convertPrePostMarketPriceItem(String type, ProviderMessage.PrePostMarketPrice data) {
        HashMap<String, Object> map = item(type, data.getContractId());
        map.put("lastPrice", data.getLastPrice());
        map.put("change", data.getChange());
        map.put("changeRate", data.getChangeRate());
        map.put("volume", data.getVolume());
        map.put("timestamp", data.getTimestamp());
        return map;
    }

    public static HashMap<String, Object> convertOrderBook(String type, ProviderMessage.OrderBook data) {
        HashMap<String, Object> map = item(type, data.getContractId());
        // Bids and asks keep the order of the protobuf lists. A book with no bids gives an empty
        // list, not a missing key.
        map.put("bids", convertLevels(data.getBidsList()));
        map.put("asks", convertLevels(data.getAsksList()));
        return map;
    }

    /**
     * Builds one three-key map per level. For example, a level at price 10.5 with volume 200 from
     * 3 orders becomes {price=10.5, volume=200, orderCount=3}.
     */
    private static List<HashMap<String, Object>> convertLevels(List<ProviderMessage.OrderBook.Level> levels) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        for (ProviderMessage.OrderBook.Level level : levels) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("price", level.getPrice());
            map.put("volume", level.getVolume());
            map.put("orderCount", level.getOrderCount());
            list.add(map);
        }
        return list;
    }

    public static HashMap<String, Object> convertOrderBrokers(String type, ProviderMessage.OrderBrokers data) {
        HashMap<String, Object> map = item(type, data.getContractId());
        map.put("bidBrokers", convertBrokers(data.getBidBrokersList()));
        map.put("askBrokers", convertBrokers(data.getAskBrokersList()));
        return map;
    }

    /**
     * Each broker becomes a two-key map of its level and broker id, in list order; an empty list
     * gives an empty list.
     */
    private static List<HashMap<String, Object>> convertBrokers(List<ProviderMessage.OrderBrokers.Broker> brokers) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        for (ProviderMessage.OrderBrokers.Broker broker : brokers) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("level", broker.getLevel());
            map.put("brokerId", broker.getBrokerId());
            list.add(map);
        }
        return list;
    }

    /**
     * Adds the underlying contract id next to the warrant's own contract id from item.
     */
    public static HashMap<String, Object> convertWarrant(String type, ProviderMessage.Warrant data) {
        HashMap<String, Object> map = item(type, data.getContractId());
        map.put("underlyingId", data.getUnderlyingId());
        map.put("lastPrice", data.getLastPrice());
        map.put("strikePrice", data.getStrikePrice());
        map.put("conversionRatio", data.getConversionRatio());
        map.put("timestamp", data.getTimestamp());
        return map;
    }

    /**
     * "1m", "5m", "15m", "30m", "60m", "week" and "month"; anything else, "day" included, is DAY.
     */
    public static PBType.Period convertPeriod(String period) {
        // Checked first because a switch on a null String throws NullPointerException.
        if (period == null) {
            return PBType.Period.DAY;
        }
        // Matching is exact and case-sensitive: "1M" or " 5m" falls to the default and asks for
        // DAY.
        switch (period) {
            case "1m":
                return PBType.Period.MIN_1;
            case "5m":
                return PBType.Period.MIN_5;
            case "15m":
                return PBType.Period.MIN_15;
            case "30m":
                return PBType.Period.MIN_30;
            case "60m":
                return PBType.Period.MIN_60;
            case "week":
                return PBType.Period.WEEK;
            case "month":
                return PBType.Period.MONTH;
            default:
                return PBType.Period.DAY;
        }
    }

    /**
     * "forward" and "backward" adjust prices; anything else is NO_RIGHT.
     */
    public static PBType.RightType convertRightType(String rightType) {
        // Calling equals on the literal makes a null rightType fall through to NO_RIGHT instead of
        // throwing.
        if ("forward".equals(rightType)) {
            return PBType.RightType.FORWARD;
        }
        if ("backward".equals(rightType)) {
            return PBType.RightType.BACKWARD;
        }
        return PBType.RightType.NO_RIGHT;
    }

    /**
     * "5d" is FIVE_DAY; anything else is ONE_DAY.
     */
    public static PBType.TrendPeriod convertTrendPeriod(String trendPeriod) {
        // Same null handling as convertRightType: null or "1d" gives ONE_DAY.
        if ("5d".equals(trendPeriod)) {
            return PBType.TrendPeriod.FIVE_DAY;
        }
        return PBType.TrendPeriod.ONE_DAY;
    }
}
