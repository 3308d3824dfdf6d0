/*
 * Receives error reports from Dart over the "flutter_crash_plugin" method channel and writes them
 * to the Timber error log. Attaching creates the channel and sets this instance as its handler.
 * Detaching clears the handler and drops the channel, so later calls reach nothing here.
 */
package com.dorviza.niua.plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import timber.log.Timber

/**
 * Flutter 端的异常上报，写入日志
 */
class FlutterCrashPlugin : MethodChannel.MethodCallHandler, FlutterPlugin {

    private var methodChannel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        onAttachedToEngine(binding.binaryMessenger)
    }

    /**
     * Shared by the engine callback and registerWith, so both paths build the channel the same
     * way.
     */
    private fun onAttachedToEngine(messenger: BinaryMessenger) {
        methodChannel = MethodChannel(messenger, "flutter_crash_plugin").apply {
            setMethodCallHandler(this@FlutterCrashPlugin)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // {"error": "...", "stackTrace": "..."}
            "reportError" -> {
                // A missing argument comes back as null and is logged as the text "null".
                Timber.e("Flutter error: %s\n%s", call.argument<String>("error"), call.argument<String>("stackTrace"))
                result.success(true)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    companion object {
        fun registerWith(messenger: BinaryMessenger) {
            FlutterCrashPlugin().onAttachedToEngine(messenger)
        }
    }
}
