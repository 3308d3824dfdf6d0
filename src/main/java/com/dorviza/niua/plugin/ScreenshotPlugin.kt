/*
 * Reports screen captures of the host activity to Flutter as a stream of true values, using the
 * screen-capture callback available from Android 14. A callback is registered only while the
 * activity is at least started, Dart is listening and none is registered yet; lifecycle stops,
 * stream cancels and activity detaches all unregister it.
 */
package com.dorviza.niua.plugin

import android.app.Activity
import android.os.Build

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel

class ScreenshotPlugin : FlutterPlugin, ActivityAware, DefaultLifecycleObserver, EventChannel.StreamHandler {

    private var channel: EventChannel? = null
    private var activity: FlutterFragmentActivity? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Non-null exactly while a callback is registered; it guards against registering twice and
     * holds the matching unregister call.
     */
    private var unregisterCallback: (() -> Unit)? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = EventChannel(binding.binaryMessenger, "golden_road_screenshot")
        channel?.setStreamHandler(this@ScreenshotPlugin)
    }

    /**
     * Activity teardown runs first so the capture callback and lifecycle observer are removed
     * before the channel goes away.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        onDetachedFromActivity()
        channel?.setStreamHandler(null)
        channel = null
        eventSink = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The cast throws if the host activity is not a FlutterFragmentActivity.
        val flutterActivity = binding.activity as FlutterFragmentActivity
        activity = flutterActivity
        // A newly added observer is brought up to the lifecycle's current state, so onStart runs
        // at once if the activity is already started.
        flutterActivity.lifecycle.addObserver(this@ScreenshotPlugin)
    }

    override fun onDetachedFromActivity() {
        stopListening()
        activity?.lifecycle?.removeObserver(this@ScreenshotPlugin)
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
        // When the activity is not yet started, the later onStart call registers the callback
        // instead.
        if (activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            startListening()
        }
    }

    override fun onCancel(arguments: Any?) {
        stopListening()
        eventSink = null
    }

    override fun onStart(owner: LifecycleOwner) {
        startListening()
    }

    override fun onStop(owner: LifecycleOwner) {
        stopListening()
    }

    private fun startListening() {
        val activity = activity ?: return
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            eventSink != null &&
            unregisterCallback == null
        ) {
            val callback = Activity.ScreenCaptureCallback {
                // Reads the sink when a capture happens, so it emits nothing once cancel has
                // cleared it.
                eventSink?.success(true)
            }
            // The main executor keeps sink calls on the main thread, which Flutter's event sink
            // requires.
            activity.registerScreenCaptureCallback(activity.mainExecutor, callback)
            unregisterCallback = {
                activity.unregisterScreenCaptureCallback(callback)
            }
        }
    }

    private fun stopListening() {
        unregisterCallback?.invoke()
        unregisterCallback = null
    }
}
