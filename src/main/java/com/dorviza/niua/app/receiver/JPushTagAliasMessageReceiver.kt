/*
 * Receives JPush notification callbacks and forwards arrivals and taps to PushModel, labelled
 * "Arrived" or "Opened". A tap while Utils.isForeground() is true is only forwarded. Otherwise it
 * is forwarded with extra arguments and an activity is started: MainActivity when
 * MainActivity.flutterEngine is null, else FlutterViewActivity. Dismissals are only logged.
 */
package com.dorviza.niua.app.receiver

import android.content.Context
import android.content.Intent

import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageService

import com.dorviza.niua.model.PushModel
import com.dorviza.niua.utils.Utils
import com.renrorel.va.securities.FlutterViewActivity
import com.renrorel.va.securities.MainActivity

import timber.log.Timber

open class JPushTagAliasMessageReceiver : JPushMessageService() {

    override fun onNotifyMessageArrived(
        context: Context?,
        notificationMessage: NotificationMessage?
    ) {
        Timber.w("JPushTagAliasMessageReceiver - onNotifyMessageArrived,: $notificationMessage")
        // A null message is dropped without forwarding.
        notificationMessage?.let {
            PushModel.sendNotificationMessage("Arrived", it)
        }
    }


    override fun onNotifyMessageOpened(context: Context?, notificationMessage: NotificationMessage?) {
        Timber.w("JPushTagAliasMessageReceiver - onNotifyMessageOpened,: $notificationMessage")
        notificationMessage?.let {
            if (Utils.isForeground()) {
                PushModel.sendNotificationMessage("Opened", it)
            } else {
                // No running Flutter engine: relaunch the main activity, otherwise reuse the Flutter view
                val shouldCreateNativeEngine = MainActivity.flutterEngine == null
                // On this background path the third argument is true, and the fourth is true only
                // when no Flutter engine exists yet.
                PushModel.sendNotificationMessage("Opened", it, true, shouldCreateNativeEngine)
                if (shouldCreateNativeEngine) {
                    val intent = Intent(context, MainActivity::class.java)
                    // NEW_TASK with CLEAR_TASK discards the existing task, so MainActivity starts
                    // as its only activity.
                    intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    // A null context skips the launch, though the message was already forwarded.
                    context?.startActivity(intent)
                } else {
                    val intent = Intent(context, FlutterViewActivity::class.java)
                    // SINGLE_TOP reuses FlutterViewActivity if it is already on top instead of
                    // stacking another copy.
                    intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    context?.startActivity(intent)
                }
            }
        }
    }

    override fun onNotifyMessageDismiss(
        context: Context?,
        notificationMessage: NotificationMessage?
    ) {
        Timber.w("JPushTagAliasMessageReceiver - onNotifyMessageDismiss,: $notificationMessage")

    }

}
