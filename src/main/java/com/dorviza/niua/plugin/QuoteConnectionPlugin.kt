/*
 * Bridges two Flutter channels to QuoteConnectionModel. Method calls subscribe or unsubscribe
 * quote feeds by instrument code or code list, and the event channel's sink is handed to the model
 * so it can push data back to Dart. Both channels get their handlers when the plugin attaches to a
 * messenger and lose them on detach.
 */
package com.dorviza.niua.plugin

import com.dorviza.niua.netty.model.QuoteConnectionModel

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import timber.log.Timber

/**
 * The constructor is private, so code outside the class gets an instance only through
 * registerWith.
 */
class QuoteConnectionPlugin private constructor() : FlutterPlugin, MethodCallHandler, StreamHandler {

    /**
     * Kept so onDetachedFromEngine can clear the handlers set on attach; null before attach and
     * after detach.
     */
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null

    companion object {
        /**
         * Flutter routes messages by channel name, so the Dart side must use these exact names for
         * calls and for the stream.
         */
        private const val QUOTE_CONNECTION_NAME = "quote_connection"
        private const val QUOTE_CONNECTION_STREAM_NAME = "quote_connection_stream"
        /**
         * Attaches a new instance straight to a messenger, taking the same path as the binding
         * overload below.
         */
        fun registerWith(messenger: BinaryMessenger) {
            QuoteConnectionPlugin().onAttachedToEngine(messenger)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        onAttachedToEngine(binding.binaryMessenger)
    }

    /**
     * One instance serves as handler for both channels, so method calls and stream listen and
     * cancel requests all land on this object.
     */
    private fun onAttachedToEngine(messenger: BinaryMessenger) {
        methodChannel = MethodChannel(messenger, QUOTE_CONNECTION_NAME)
        methodChannel?.setMethodCallHandler(this)
        eventChannel = EventChannel(messenger, QUOTE_CONNECTION_STREAM_NAME)
        eventChannel?.setStreamHandler(this)
    }

    /**
     * Handlers are removed before the references are dropped so the messenger stops routing calls
     * and listen requests to this instance.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        eventChannel?.setStreamHandler(null)
        eventChannel = null
    }

    /**
     * The sink goes to QuoteConnectionModel, which sends quote items and connection status through
     * it until cancel takes it away.
     */
    override fun onListen(args: Any?, events: EventSink?) {
        Timber.w("$QUOTE_CONNECTION_STREAM_NAME add listener")
        QuoteConnectionModel.addEventChannelSink(events)
    }

    /**
     * Hands null to the same setter onListen uses, replacing the sink QuoteConnectionModel holds.
     */
    override fun onCancel(args: Any?) {
        Timber.w("$QUOTE_CONNECTION_STREAM_NAME cancel listener")
        QuoteConnectionModel.addEventChannelSink(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        try {
            // Every listed method calls QuoteConnectionModel's method of the same name with the
            // call's arguments and answers true; any other name gets notImplemented.
            val codeList = call.argument<List<String>>("codeList")
            // codeList and code are read for every call and are null when the key is absent; cycle
            // and interval are read only in the trend and kline branches.
            val code = call.argument<String>("code")
            when (call.method) {
                "verifyConnection" -> QuoteConnectionModel.verifyConnection()
                "subMarketPriceBrief" -> QuoteConnectionModel.subMarketPriceBrief(codeList)
                "subMarketPrice" -> QuoteConnectionModel.subMarketPrice(codeList)
                "subPrePostMarketPrice" -> QuoteConnectionModel.subPrePostMarketPrice(codeList)
                "subTick" -> QuoteConnectionModel.subTick(code)
                "subOrderBrokers" -> QuoteConnectionModel.subOrderBrokers(code)
                "subOrderBook" -> QuoteConnectionModel.subOrderBook(code)
                "subTrend" -> QuoteConnectionModel.subTrend(code, call.argument("cycle"))
                "subKline" -> QuoteConnectionModel.subKline(code, call.argument("cycle"), call.argument("interval"))
                "subWarrant" -> QuoteConnectionModel.subWarrant(code)
                "unsubMarketPriceBrief" -> QuoteConnectionModel.unsubMarketPriceBrief(codeList)
                "unsubMarketPrice" -> QuoteConnectionModel.unsubMarketPrice(codeList)
                "unsubPrePostMarketPrice" -> QuoteConnectionModel.unsubPrePostMarketPrice(codeList)
                "unsubTick" -> QuoteConnectionModel.unsubTick(code)
                "unsubOrderBrokers" -> QuoteConnectionModel.unsubOrderBrokers(code)
                "unsubOrderBook" -> QuoteConnectionModel.unsubOrderBook(code)
                "unsubTrend" -> QuoteConnectionModel.unsubTrend(code, call.argument("cycle"))
                "unsubKline" -> QuoteConnectionModel.unsubKline(code, call.argument("cycle"), call.argument("interval"))
                "unsubWarrant" -> QuoteConnectionModel.unsubWarrant(code)

                else -> {
                    // The early return matters: a Result takes only one reply, so falling through
                    // to success after notImplemented would answer twice.
                    result.notImplemented()
                    return
                }
            }
            // true only means the model method returned without throwing.
            result.success(true)
        } catch (e: Exception) {
            // Any exception from reading arguments or from the model becomes an error reply whose
            // message is the method name and whose details carry the exception.
            result.error("Exception encountered", call.method, e)
        }
    }
}
