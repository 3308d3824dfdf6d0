/*
 * Exercises quote_connection and its quote_connection_stream events end to end against a local
 * QuoteServer by reading the console's printed lines. logIn stores a token and device id through
 * mmkv_flutter, listens, asks for verification and waits for a connected status. feed records
 * every printed string. waitFor scans that record from the end of its last match, so each wait
 * consumes output. The server is shared by the class and records the message codes it receives;
 * tests compare counts taken before and after an action. After each test, quit logs out and idles
 * until the client is neither logged in nor connected.
 */
package com.dorviza.niua.plugin

import com.dorviza.niua.model.AppModel
import com.dorviza.niua.netty.NettyClient
import com.dorviza.niua.netty.data.NettyMessage
import com.dorviza.niua.netty.model.ConnectionModel
import com.renrorel.va.securities.AppStart

import java.io.OutputStream
import java.io.PrintStream

import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

import quoteserver.QuoteServer

/** quote_connection and quote_connection_stream through the Dart console, against the stand-in quote server. */
@RunWith(RobolectricTestRunner::class)
class QuoteConnectionPluginTest {

    companion object {
        /**
         * A single server on QuoteServer.PORT serves every test. Its received list keeps growing
         * across tests, so only differences between counts are meaningful.
         */
        private val server = QuoteServer(QuoteServer.PORT)

        /**
         * Starts, as a fresh process would, without the NettyClient an earlier test in this sandbox
         * left: Robolectric empties its looper after each test, so a queued connect may be lost.
         */
        @JvmStatic
        @BeforeClass
        fun startServer() {
            NettyClient.getInstance().release()
            ReflectionHelpers.setStaticField(NettyClient::class.java, "instance", null)
            server.start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()

        /**
         * Counts received messages carrying the given code, including those sent by earlier tests.
         */
        private fun count(code: Short) = server.received().count { it == code }
    }

    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh console and an
     * empty printed buffer.
     */
    private val console = AppStart.start(PrintStream(OutputStream.nullOutputStream()))
    private val printed = StringBuilder()
    /**
     * Index into printed where waitFor next starts looking. It moves to the end of printed after
     * every match.
     */
    private var from = 0

    @After
    fun quit() {
        AppModel.appQuit()
        console.idle(200)
        // Polls in 50 ms steps until both the login flag and the connection are down, so the next
        // test starts disconnected and logged out.
        while (ConnectionModel.isLogin.get() || NettyClient.getInstance().isConnected) {
            console.idle(50)
        }
    }

    @Test
    fun briefSubscriptionOfTwoCodesGivesItemsOfBoth() {
        logIn()
        feed("""quote_connection subMarketPriceBrief {"codeList":["00700","09988"]}""")
        waitFor("\"type\":\"SimpleItem\"", "\"contractId\":\"00700\"", "\"lastPrice\":", "\"changeRate\":")
        waitFor("\"type\":\"SimpleItem\"", "\"contractId\":\"09988\"", "\"lastPrice\":", "\"changeRate\":")
    }

    @Test
    fun eachQuoteTypeGivesItsItemsUntilUnsubscribed() {
        logIn()
        // Method suffix, arguments, item type and two of the fields ConvertModel sends for it.
        val subs = listOf(
            listOf("MarketPrice", """{"codeList":["00700"]}""", "MarketPriceItem", "\"preClose\":", "\"turnover\":"),
            listOf("Tick", """{"code":"00700"}""", "TradeItem", "\"price\":", "\"volume\":"),
            listOf("Trend", """{"code":"00700","cycle":"5d"}""", "TimeTrendItem", "\"averagePrice\":", "\"volume\":"),
            listOf("Kline", """{"code":"00700","cycle":"1m","interval":"forward"}""", "CandleStickItem", "\"close\":", "\"high\":"),
            listOf("OrderBook", """{"code":"00700"}""", "OrderBookItem", "\"bids\":[{", "\"orderCount\":"),
            listOf("OrderBrokers", """{"code":"00700"}""", "OrderBrokerItem", "\"askBrokers\":[{", "\"brokerId\":"),
            listOf("PrePostMarketPrice", """{"codeList":["00700"]}""", "PrePostMarketPriceItem", "\"lastPrice\":", "\"change\":"),
            listOf("Warrant", """{"code":"12345"}""", "WarrantItem", "\"strikePrice\":", "\"underlyingId\":")
        )
        // Destructuring a List takes its first two elements as method and args. Every sub call
        // must print true straight away.
        for ((method, args) in subs) {
            assertTrue(feed("quote_connection sub$method $args").contains("result quote_connection.sub$method: true"))
        }
        // Components three to five come from List's component functions. Each match moves from
        // past everything printed so far, so items of later types printed earlier are skipped. The
        // loop therefore needs each subscription to keep printing items.
        for ((_, _, type, field1, field2) in subs) {
            waitFor("\"type\":\"$type\"", "\"contractId\":", field1, field2)
        }
        for ((method, args) in subs) {
            feed("quote_connection unsub$method $args")
        }
        // The first second lets items already in flight drain and is discarded. In the next 2.5 s
        // no line may contain Item", which ends every type value used above, such as "TradeItem".
        console.idle(1000)
        assertFalse(console.idle(2500).contains("Item\""))
    }

    @Test
    fun serverGoneGivesDisconnectedThenReconnectsAndLogsIn() {
        logIn()
        // Login count before the outage. After the restart exactly one more login must have
        // arrived.
        val logins = count(NettyMessage.MESSAGE_CODE_LOGIN)
        server.stop()
        // Stopping the server must show up as a ConnectionStatus event with connected false before
        // the restart.
        waitFor("\"type\":\"ConnectionStatus\"", "\"connected\":false")
        server.start()
        waitFor("\"type\":\"ConnectionStatus\"", "\"connected\":true")
        assertEquals(logins + 1, count(NettyMessage.MESSAGE_CODE_LOGIN))
    }

    @Test
    fun withoutTokenNothingLogsInAndSubscribeSendsNothing() {
        // This test stores no token before verifying or subscribing. Both counts must stay
        // unchanged through 2 s of idling.
        val logins = count(NettyMessage.MESSAGE_CODE_LOGIN)
        val subscribes = count(NettyMessage.MESSAGE_CODE_SUBSCRIBE)
        feed("quote_connection_stream listen")
        feed("quote_connection verifyConnection")
        feed("""quote_connection subMarketPriceBrief {"codeList":["00700"]}""")
        console.idle(2000)
        assertEquals(logins, count(NettyMessage.MESSAGE_CODE_LOGIN))
        assertEquals(subscribes, count(NettyMessage.MESSAGE_CODE_SUBSCRIBE))
    }

    private fun logIn() {
        // The token and device id are written through the same mmkv_flutter channel as the Dart
        // side, and before verifyConnection.
        feed("""mmkv_flutter setString {"key":"mmkv.flutter.ACCESS_TOKEN_KEY","value":"token-1"}""")
        feed("""mmkv_flutter setString {"key":"mmkv.flutter.DEVICE_ID_KEY","value":"device-1"}""")
        // Listening starts before verification, so the ConnectionStatus event that waitFor looks
        // for reaches a listener and gets printed.
        feed("quote_connection_stream listen")
        feed("quote_connection verifyConnection")
        waitFor("\"type\":\"ConnectionStatus\"", "\"connected\":true")
    }

    private fun feed(line: String) = console.feed(line).also { printed.append(it) }

    /** Idles until a line printed since the last match holds every part, for at most 15 s. */
    private fun waitFor(vararg parts: String) {
        val end = System.currentTimeMillis() + 15000
        do {
            // A line matches only if it contains every part, in any order. Parts spread over
            // several lines do not match.
            if (printed.substring(from).lines().any { line -> parts.all { line.contains(it) } }) {
                from = printed.length
                return
            }
            // Output from each 100 ms idle goes into printed, so later waits can see it too.
            printed.append(console.idle(100))
        } while (System.currentTimeMillis() < end)
        fail("no line with ${parts.toList()} in:\n${printed.substring(from)}")
    }
}
