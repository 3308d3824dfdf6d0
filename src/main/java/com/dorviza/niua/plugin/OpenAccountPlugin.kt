/*
 * Lets Flutter ask the hosting FlutterViewActivity to take a photo or pick an image. The call is
 * not answered here. Its pending result is stored in FlutterViewActivity.openAccountPluginResult
 * for later code to answer. registerWith must set activity before any call arrives.
 */
package com.dorviza.niua.plugin

import com.renrorel.va.securities.FlutterViewActivity

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class OpenAccountPlugin : MethodChannel.MethodCallHandler, FlutterPlugin {

    private var methodChannel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        onAttachedToEngine(binding.binaryMessenger)
    }

    private fun onAttachedToEngine(messenger: BinaryMessenger) {
        methodChannel = MethodChannel(messenger, "open_account_plugin").apply {
            setMethodCallHandler(this@OpenAccountPlugin);
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null

    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "getImageFromTakePhoto" -> {
                    // The picker starts before the result is stored. With a null activity nothing
                    // starts, but the result is still stored and stays unanswered.
                    activity?.getImageFromTakePhoto()
                    // A new call overwrites any result still pending from an earlier one.
                    FlutterViewActivity.openAccountPluginResult = result
                }

                "getImageFromAlum" -> {
                    activity?.getImageFromAlum()
                    FlutterViewActivity.openAccountPluginResult = result
                }

                else -> {
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            result.error("Exception encountered", call.method, e)
        }
    }

    companion object {
        /**
         * Static, so it is shared by every instance; only registerWith sets it.
         */
        var activity: FlutterViewActivity? = null

        fun registerWith(messenger: BinaryMessenger, activity: FlutterViewActivity) {
            this.activity = activity
            OpenAccountPlugin().onAttachedToEngine(messenger)
        }
    }
}
