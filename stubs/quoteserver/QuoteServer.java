// Stands for the quote server (quotes.example / quotes-dev.example, port 13000): NettyClient's frames on loopback.
package quoteserver;

import com.dorviza.niua.netty.data.NettyMessage;
import com.dorviza.niua.netty.data.proto.PBType;
import com.dorviza.niua.netty.data.proto.ProviderMessage;
import com.google.protobuf.MessageLite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Frames are a 4-byte big-endian length, then a 2-byte code and the protobuf body. It answers
 * heartbeat, login (only with an access token), subscribe and unsubscribe, and pushes every
 * subscribed contract's quote once at once and then every second, with values computed from the
 * contract code and the number of pushes so far.
 */
public class QuoteServer {

    public static final int PORT = 13000;
    private static final long PUSH_INTERVAL_MILLIS = 1000;

    private final int port;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<Short> received = Collections.synchronizedList(new ArrayList<>());
    private final ScheduledExecutorService pusher = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "quote-server-push");
        thread.setDaemon(true);
        return thread;
    });
    private ServerSocket serverSocket;
    private ScheduledFuture<?> pushTask;

    public static void main(String[] args) throws Exception {
        new QuoteServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT).start();
        Thread.currentThread().join();
    }

    public QuoteServer(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        // Binds to the loopback address only, so only clients on this machine can connect, unlike
        // the real server, which is reached by its host names.
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ServerSocket listening = serverSocket;
        Thread acceptor = new Thread(() -> accept(listening), "quote-server");
        acceptor.setDaemon(true);
        acceptor.start();
        pushTask = pusher.scheduleAtFixedRate(this::pushAll, PUSH_INTERVAL_MILLIS, PUSH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        log("listening on " + serverSocket.getLocalSocketAddress());
    }

    public synchronized void stop() throws IOException {
        pushTask.cancel(false);
        serverSocket.close();
        for (Client client : clients) {
            client.close();
        }
        log("stopped");
    }

    /**
     * Codes of every frame received, in order.
     */
    public List<Short> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                Client client = new Client(listening.accept());
                clients.add(client);
                Thread reader = new Thread(client::read, "quote-server-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void pushAll() {
        for (Client client : clients) {
            client.pushAll();
        }
    }

    private static void log(String text) {
        System.out.println("[quote server] " + text);
    }

    /**
     * One subscribed contract of a quote type, with what is computed for it so far.
     */
    private static class Subscription {
        final String contractId;
        final ProviderMessage.Subscribe request;
        final double base;
        int pushes;
        double open;
        double high;
        double low;
        double priceSum;
        long volume;
        long candleStart = -1;

        Subscription(String contractId, ProviderMessage.Subscribe request) {
            this.contractId = contractId;
            this.request = request;
            this.base = 10 + Math.floorMod(contractId.hashCode(), 9000) / 100.0;
        }

        /**
         * The next price, moving around the contract's base price, with the day's figures.
         */
        double next() {
            // Prices swing at most 2% either side of base, which falls between 10.00 and 99.99
            // according to the contract code's hash. Every contract therefore repeats the same
            // sine wave rather than following any market.
            double price = round(base * (1 + 0.02 * Math.sin(pushes / 3.0)), 100);
            if (pushes == 0) {
                open = high = low = price;
            }
            high = Math.max(high, price);
            low = Math.min(low, price);
            priceSum += price;
            volume += tradeVolume();
            pushes++;
            return price;
        }

        long tradeVolume() {
            return 100L * (1 + pushes % 5);
        }
    }

    private class Client {
        private final Socket socket;
        private final DataOutputStream out;
        private final Map<PBType.QuoteType, Map<String, Subscription>> subscriptions = new EnumMap<>(PBType.QuoteType.class);
        private boolean loggedIn;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
            log("client connected from " + socket.getRemoteSocketAddress());
        }

        void read() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int length = in.readInt();
                    short code = in.readShort();
                    byte[] body = new byte[length - 2];
                    in.readFully(body);
                    received.add(code);
                    handle(code, body);
                }
            } catch (IOException e) {
                log("client gone");
            } finally {
                close();
                clients.remove(this);
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private void handle(short code, byte[] body) throws IOException {
            switch (code) {
                case NettyMessage.MESSAGE_CODE_HEARTBEAT:
                    send(NettyMessage.MESSAGE_CODE_HEARTBEAT_ACK, ProviderMessage.HeartbeatAck.getDefaultInstance());
                    break;
                case NettyMessage.MESSAGE_CODE_LOGIN: {
                    ProviderMessage.Login login = ProviderMessage.Login.parseFrom(body);
                    log("login of device '" + login.getDeviceId() + "' " + (login.getAccessToken().isEmpty() ? "refused: no access token" : "accepted"));
                    // Any non-empty access token is accepted without being checked, which a real
                    // login service would not do. A login with no token gets no reply frame at
                    // all.
                    if (!login.getAccessToken().isEmpty()) {
                        loggedIn = true;
                        send(NettyMessage.MESSAGE_CODE_LOGIN_ACK, ProviderMessage.LoginAck.getDefaultInstance());
                    }
                    break;
                }
                case NettyMessage.MESSAGE_CODE_SUBSCRIBE: {
                    ProviderMessage.Subscribe subscribe = ProviderMessage.Subscribe.parseFrom(body);
                    log("subscribe " + subscribe.getType() + " " + subscribe.getContractIdsList() + (loggedIn ? "" : " refused: not logged in"));
                    // Before a login, a subscribe is only logged and dropped: no ack or error
                    // frame goes back, and pushes send nothing for it.
                    if (!loggedIn) {
                        break;
                    }
                    // REPLACE: the contracts given become the whole subscription of that type.
                    Map<String, Subscription> contracts = new LinkedHashMap<>();
                    for (String contractId : subscribe.getContractIdsList()) {
                        contracts.put(contractId, new Subscription(contractId, subscribe));
                    }
                    synchronized (this) {
                        subscriptions.put(subscribe.getType(), contracts);
                    }
                    send(NettyMessage.MESSAGE_CODE_SUBSCRIBE_ACK, ProviderMessage.SubscribeAck.getDefaultInstance());
                    pushAll();
                    break;
                }
                case NettyMessage.MESSAGE_CODE_UNSUBSCRIBE: {
                    ProviderMessage.Unsubscribe unsubscribe = ProviderMessage.Unsubscribe.parseFrom(body);
                    log("unsubscribe " + unsubscribe.getType() + " " + unsubscribe.getContractIdsList() + (loggedIn ? "" : " refused: not logged in"));
                    if (!loggedIn) {
                        break;
                    }
                    synchronized (this) {
                        Map<String, Subscription> contracts = subscriptions.get(unsubscribe.getType());
                        if (contracts != null) {
                            contracts.keySet().removeAll(unsubscribe.getContractIdsList());
                        }
                    }
                    send(NettyMessage.MESSAGE_CODE_UNSUBSCRIBE_ACK, ProviderMessage.UnsubscribeAck.getDefaultInstance());
                    break;
                }
                default:
                    log("unknown code " + code);
            }
        }

        synchronized void pushAll() {
            try {
                for (Map.Entry<PBType.QuoteType, Map<String, Subscription>> entry : subscriptions.entrySet()) {
                    for (Subscription subscription : entry.getValue().values()) {
                        push(entry.getKey(), subscription);
                    }
                }
            } catch (IOException e) {
                close();
            }
        }

        private void push(PBType.QuoteType type, Subscription s) throws IOException {
            long now = System.currentTimeMillis();
            double price = s.next();
            double change = round(price - s.base, 100);
            double changeRate = round(change / s.base, 10000);
            switch (type) {
                case SIMPLE:
                    send(NettyMessage.MESSAGE_CODE_SIMPLE, ProviderMessage.Simple.newBuilder()
                            .setContractId(s.contractId).setLastPrice(price).setChange(change)
                            .setChangeRate(changeRate).setVolume(s.volume).setTimestamp(now).build());
                    break;
                case MARKET_PRICE:
                    send(NettyMessage.MESSAGE_CODE_MARKET_PRICE, ProviderMessage.MarketPrice.newBuilder()
                            .setContractId(s.contractId).setLastPrice(price).setOpen(s.open).setHigh(s.high)
                            .setLow(s.low).setPreClose(s.base).setVolume(s.volume)
                            .setTurnover(round(s.priceSum / s.pushes * s.volume, 100)).setTimestamp(now).build());
                    break;
                case TRADE:
                    send(NettyMessage.MESSAGE_CODE_TRADE, ProviderMessage.Trade.newBuilder()
                            .setContractId(s.contractId).setPrice(price).setVolume(s.tradeVolume()).setTimestamp(now).build());
                    break;
                case TIME_TREND:
                    send(NettyMessage.MESSAGE_CODE_TIME_TREND, ProviderMessage.TimeTrend.newBuilder()
                            .setContractId(s.contractId).setPrice(price).setAveragePrice(round(s.priceSum / s.pushes, 1000))
                            .setVolume(s.volume).setTimestamp(now).build());
                    break;
                case CANDLESTICK: {
                    long periodMillis = periodMillis(s.request.getPeriod());
                    // Candle boundaries are multiples of the period counted from the epoch in UTC.
                    // A day candle starts at UTC midnight and a month is a fixed 30 days (see
                    // periodMillis), not a calendar month or a trading session.
                    long candleStart = now - now % periodMillis;
                    if (candleStart != s.candleStart) {
                        s.candleStart = candleStart;
                        // A new candle resets open, high and low, but volume stays the running
                        // total since the subscription began rather than the candle's own volume.
                        s.open = s.high = s.low = price;
                    }
                    send(NettyMessage.MESSAGE_CODE_CANDLE_STICK, ProviderMessage.Candlestick.newBuilder()
                            .setContractId(s.contractId).setOpen(s.open).setHigh(s.high).setLow(s.low).setClose(price)
                            .setVolume(s.volume).setTimestamp(candleStart).build());
                    break;
                }
                case PRE_POST_MARKET_PRICE:
                    send(NettyMessage.MESSAGE_CODE_PRE_POST_MARKET_PRICE, ProviderMessage.PrePostMarketPrice.newBuilder()
                            .setContractId(s.contractId).setLastPrice(price).setChange(change)
                            .setChangeRate(changeRate).setVolume(s.volume).setTimestamp(now).build());
                    break;
                case ORDER_BOOK: {
                    ProviderMessage.OrderBook.Builder book = ProviderMessage.OrderBook.newBuilder().setContractId(s.contractId);
                    for (int i = 1; i <= 5; i++) {
                        long volume = 100L * (i + s.pushes % 7);
                        book.addBids(ProviderMessage.OrderBook.Level.newBuilder()
                                .setPrice(round(price - 0.01 * i, 100)).setVolume(volume).setOrderCount(i));
                        book.addAsks(ProviderMessage.OrderBook.Level.newBuilder()
                                .setPrice(round(price + 0.01 * i, 100)).setVolume(volume + 100).setOrderCount(i + 1));
                    }
                    send(NettyMessage.MESSAGE_CODE_ORDER_BOOK, book.build());
                    break;
                }
                case ORDER_BROKERS: {
                    ProviderMessage.OrderBrokers.Builder brokers = ProviderMessage.OrderBrokers.newBuilder().setContractId(s.contractId);
                    for (int level = 1; level <= 3; level++) {
                        brokers.addBidBrokers(ProviderMessage.OrderBrokers.Broker.newBuilder()
                                .setLevel(level).setBrokerId(String.valueOf(1000 + Math.floorMod(s.contractId.hashCode() + s.pushes + level, 9000))));
                        brokers.addAskBrokers(ProviderMessage.OrderBrokers.Broker.newBuilder()
                                .setLevel(level).setBrokerId(String.valueOf(1000 + Math.floorMod(s.contractId.hashCode() - s.pushes - level, 9000))));
                    }
                    send(NettyMessage.MESSAGE_CODE_ORDER_BROKERS, brokers.build());
                    break;
                }
                case WARRANT: {
                    // The underlying moves as the contract's price does; the warrant is worth what
                    // the underlying is above the strike, per conversion ratio.
                    double ratio = 10;
                    double strike = round(s.base * 0.9, 100);
                    send(NettyMessage.MESSAGE_CODE_WARRANT, ProviderMessage.Warrant.newBuilder()
                            .setContractId(s.contractId)
                            .setUnderlyingId(String.format("%05d", Math.floorMod(s.contractId.hashCode(), 10000)))
                            .setLastPrice(round(Math.max(0.001, (price - strike) / ratio), 1000))
                            .setStrikePrice(strike).setConversionRatio(ratio).setTimestamp(now).build());
                    break;
                }
                default:
                    break;
            }
        }

        private void send(short code, MessageLite body) throws IOException {
            byte[] bytes = body.toByteArray();
            synchronized (out) {
                out.writeInt(2 + bytes.length);
                out.writeShort(code);
                out.write(bytes);
                out.flush();
            }
        }
    }

    private static long periodMillis(PBType.Period period) {
        switch (period) {
            case MIN_1:
                return 60_000L;
            case MIN_5:
                return 300_000L;
            case MIN_15:
                return 900_000L;
            case MIN_30:
                return 1_800_000L;
            case MIN_60:
                return 3_600_000L;
            case WEEK:
                return 7 * 86_400_000L;
            case MONTH:
                return 30 * 86_400_000L;
            default:
                return 86_400_000L;
        }
    }

    private static double round(double value, int scale) {
        return Math.round(value * scale) / (double) scale;
    }
}
