/*
 * Sets up JPush and passes notification events to Flutter through an EventChannel sink. A message
 * is either posted to the registered sink at once or, when delayed, stored as one pending map that
 * getOpenedNotificationMessage hands out a single time. The sink and the pending message are
 * mutable state shared on this object.
 */
package com.dorviza.niua.model

import android.content.Context
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import com.dorviza.niua.netty.model.ConvertModel
import com.dorviza.niua.utils.Utils
import io.flutter.plugin.common.EventChannel
import java.util.HashMap
import timber.log.Timber

object PushModel {
    private var eventSink: EventChannel.EventSink? = null
    private var openedNotificationMessage: HashMap<String, Any?>? = null

    fun init(context: Context) {
        JPushInterface.setDebugMode(false)
        JPushInterface.init(context)

        JCollectionAuth.setAuth(context, true)
        JPushInterface.setLatestNotificationNumber(context, 20)
    }

    fun getRegistrationID(context: Context): String {
        Timber.w("PushModel getRegistrationID ${JPushInterface.getRegistrationID(context)}")
        // Returns an empty string when JPush returns null.
        return JPushInterface.getRegistrationID(context) ?: ""
    }

    fun registerEventChannelSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    fun unregisterEventChannelSink() {
        eventSink = null
    }

    fun sendNotificationMessage(
        type: String,
        notificationMessage: NotificationMessage,
        delay: Boolean = false,
        launchedFromTerminated: Boolean = false
    ) {
        // Only the latest delayed message is kept, since each delayed call overwrites it. Only
        // this path adds launchedFromTerminated.
        if (delay) {
            val message = ConvertModel.convertNotificationMessage(type, notificationMessage)
            message["launchedFromTerminated"] = launchedFromTerminated
            openedNotificationMessage = message
        } else {
            // The sink is read when the posted block runs, so the message is dropped if no sink is
            // registered by then.
            Utils.handler.post {
                eventSink?.success(
                    ConvertModel.convertNotificationMessage(
                        type,
                        notificationMessage
                    )
                )
            }
        }
    }

    fun getOpenedNotificationMessage(): HashMap<String, Any?>? {
        // Returns the pending message and clears it, so a second call gets null.
        return openedNotificationMessage.also { openedNotificationMessage = null }
    }
}
