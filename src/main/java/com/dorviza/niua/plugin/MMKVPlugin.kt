/*
 * Bridges the "mmkv_flutter" channel to MMKVUtil so Flutter can store and read typed values by
 * key. onMethodCall picks a typed put or get by method name and replies with whatever MMKVUtil
 * returns; removeByKey and clear reply true. Any exception, including a missing required argument,
 * becomes an error reply whose message is the method name.
 */
package com.dorviza.niua.plugin

import com.dorviza.niua.utils.MMKVUtil

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import timber.log.Timber

class MMKVPlugin : MethodChannel.MethodCallHandler, FlutterPlugin {

    private var methodChannel: MethodChannel? = null


    companion object {
        /**
         * Argument names the Dart side must use in every call map.
         */
        const val KEY = "key"
        const val VALUE = "value"
        const val DEFAULT = "default"

        /**
         * Attaches a new instance straight to a messenger, without a FlutterPlugin binding.
         */
        fun registerWith(messenger: BinaryMessenger) {
            MMKVPlugin().onAttachedToEngine(messenger)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        onAttachedToEngine(binding.binaryMessenger)
    }

    private fun onAttachedToEngine(messenger: BinaryMessenger) {
        Timber.w("MMKVPlugin onAttachedToEngine")
        methodChannel = MethodChannel(messenger, "mmkv_flutter").apply {
            setMethodCallHandler(this@MMKVPlugin)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Timber.w("MMKVPlugin onDetachedFromEngine")
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every method but clear needs a key argument. A missing key makes !! throw when the
        // method reads it, and the catch below answers result.error.
        val key by lazy { call.argument<String>(KEY)!! }
        // Reads the key with a plain argument call rather than the lazy !! one, so logging never
        // throws, even for clear.
        Timber.w("MMKVPlugin onMethodCall ${call.method} ${call.argument<String>(KEY)}")
        try {
            when (call.method) {
                "setBool" -> {
                    // The value is required; a missing one throws through !! and is answered by
                    // the catch.
                    result.success(MMKVUtil.put(key, call.argument<Boolean>(VALUE)!!))
                }
                "getBool" -> {
                    // The getters for bool, int, long and double also require a default, with no
                    // fallback; getBool without "default" ends in an error reply.
                    result.success(MMKVUtil.getBoolean(key, call.argument<Boolean>(DEFAULT)!!))
                }
                "setInt" -> {
                    result.success(MMKVUtil.put(key, call.argument<Int>(VALUE)!!))
                }
                "getInt" -> {
                    result.success(MMKVUtil.getInt(key, call.argument<Int>(DEFAULT)!!))
                }
                "setLong" -> {
                    result.success(MMKVUtil.put(key, call.argument<Long>(VALUE)!!))
                }
                "getLong" -> {
                    result.success(MMKVUtil.getLong(key, call.argument<Long>(DEFAULT)!!))
                }
                "setDouble" -> {
                    result.success(MMKVUtil.put(key, call.argument<Double>(VALUE)!!))
                }
                "getDouble" -> {
                    result.success(MMKVUtil.getDouble(key, call.argument<Double>(DEFAULT)!!))
                }
                "setString" -> {
                    // Unlike the other setters, the value is not forced non-null here, so a
                    // missing value is passed on as null.
                    result.success(MMKVUtil.put(key, call.argument<String>(VALUE)))
                }
                "getString" -> {
                    // A missing default becomes an empty string rather than an error.
                    result.success(MMKVUtil.getString(key, (call.argument<String>(DEFAULT) ?: "")))
                }
                "removeByKey" -> {
                    MMKVUtil.remove(key)
                    result.success(true)
                }
                "clear" -> {
                    // Never touches the lazy key, so clear works with no arguments at all.
                    MMKVUtil.clearAll()
                    result.success(true)
                }
                else -> {
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            result.error("Exception encountered", call.method, e)
        }
    }


}
