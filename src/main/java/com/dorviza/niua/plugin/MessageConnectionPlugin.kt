/*
 * Connects Flutter to push messaging over two channels. The method channel returns the
 * registration ID, clears a notification by id and returns the notification that opened the app.
 * The event channel hands its listener sink to PushModel: onListen registers it when Dart starts
 * listening, and onCancel unregisters it. With the constructor private, instances come only from
 * inside the class, such as registerWith. Exceptions in method calls are answered as error replies
 * carrying the method name.
 */
package com.dorviza.niua.plugin

import cn.jpush.android.api.JPushInterface

import com.dorviza.niua.model.PushModel
import com.dorviza.niua.utils.Utils

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import timber.log.Timber

/**
 * 消息推送相关
 */

class MessageConnectionPlugin private constructor() :
    FlutterPlugin,
    MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private var methodChannel: MethodChannel? = null

    private var eventChannel: EventChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        onAttachedToEngine(binding.binaryMessenger)
    }

    private fun onAttachedToEngine(messenger: BinaryMessenger) {
        methodChannel = MethodChannel(messenger, MESSAGE_CONNECTION_NAME).also { method ->
            method.setMethodCallHandler(this@MessageConnectionPlugin)
        }
        eventChannel = EventChannel(messenger, MESSAGE_CONNECTION_STREAM_NAME).also { event ->
            event.setStreamHandler(this@MessageConnectionPlugin)
        }
    }

    /**
     * Drops both handlers; PushModel's sink is unregistered only by onCancel, not here.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        eventChannel?.setStreamHandler(null)
        eventChannel = null
    }

    /**
     * The sink may be null and is passed on unchanged.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        Timber.w("message_connection_stream add listener")
        // 处理新增监听
        PushModel.registerEventChannelSink(events)
    }

    override fun onCancel(arguments: Any?) {
        Timber.w("message_connection_stream cancel listener")
        // 取消监听
        PushModel.unregisterEventChannelSink()
    }


    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "getRegistrationID" -> {
                    // 获取推送的token
                    result.success(PushModel.getRegistrationID(Utils.app))
                }
                "clearNotificationById" -> {
                    // A missing notificationId falls back to 0, which is passed to JPush as it is.
                    val notificationId = call.argument<Int>("notificationId") ?: 0
                    // Uses the application context rather than an activity, so this works without
                    // any screen attached.
                    JPushInterface.clearNotificationById(Utils.app, notificationId)
                    result.success(true)
                }
                "getOpenedNotificationMessage" -> {
                    // 获取点击打开的通知消息
                    result.success(PushModel.getOpenedNotificationMessage())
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
        private const val MESSAGE_CONNECTION_NAME = "message_connection"
        private const val MESSAGE_CONNECTION_STREAM_NAME = "message_connection_stream"

        /**
         * The new instance is not kept anywhere; the channels hold it through their handlers.
         */
        fun registerWith(messenger: BinaryMessenger) {
            MessageConnectionPlugin().onAttachedToEngine(messenger)
        }
    }
}
