/*
 * Serves Flutter calls on the "golden_road_plugin" channel: notification permission checks,
 * playing the default notification sound, moving the task to the back, a Geetest dialog and a
 * passkey capability check. Every action reaches the UI through the static activity field.
 * registerWith sets that field before attaching, and onDetachedFromEngine clears it. When activity
 * is null, the permission calls report denied, hasPasskeyRuntime reports false and
 * showGeetestDialog answers with an error. Any exception thrown while handling a call is answered
 * as a channel error that carries the method name.
 */
package com.dorviza.niua.plugin

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import com.dorviza.niua.model.GeetestModel
import com.sensorsdata.analytics.android.sdk.util.DeviceUtils

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**

声音相关
权限相关
 */
class GoldenRoadPlugin : MethodChannel.MethodCallHandler,
    FlutterPlugin {

    private var methodChannel: MethodChannel? = null

    /**
     * Built by initRingtone only when activity is already set at attach time; otherwise it stays
     * null.
     */
    private var ringtoneManager: RingtoneManager? = null

    /**
     * Holds the last sound started by playNotification, so the next call can stop it before
     * starting another and two sounds never overlap.
     */
    private var ringtone: Ringtone? = null

    /**
     * Needs activity to be set first. registerWith assigns it before attaching, so the manager is
     * built on that path; through the binding path it depends on whether activity was set earlier.
     */
    private fun initRingtone() {
        activity?.let {
            ringtoneManager = RingtoneManager(it)
            ringtoneManager?.setStopPreviousRingtone(true)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        onAttachedToEngine(binding.binaryMessenger)
    }

    private fun onAttachedToEngine(messenger: BinaryMessenger) {
        methodChannel = MethodChannel(messenger, "golden_road_plugin").apply {
            setMethodCallHandler(this@GoldenRoadPlugin);
        }
        initRingtone()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null

        // activity lives in the companion object, so clearing it here sends every later call, from
        // any instance, down its null path.
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "requestNotificationPermissions" -> {
                    val status = getNotificationPermissionStatus()
                    // Also true when activity is null, because getNotificationPermissionStatus
                    // maps that case to denied; then no settings page opens, but denied is still
                    // returned.
                    if (status == PERMISSION_DENIED) {
                        // 跳转到设置页面
                        activity?.apply {
                            // The "package:<packageName>" URI opens this app's own details screen,
                            // where the user can turn notifications on. The reply is sent at once
                            // and does not wait for the user to come back.
                            val uri: Uri = Uri.fromParts("package", packageName, null)
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.data = uri
                            startActivity(intent)
                        }
                        result.success(PERMISSION_DENIED)
                    } else {
                        // 已经申请了权限
                        result.success(PERMISSION_GRANTED)
                    }
                }

                "moveTaskToBack" -> {
                    // With nonRoot set to false, Android moves the task only if this activity is
                    // the root of its task. The reply is true in every case, even when there is no
                    // activity.
                    activity?.moveTaskToBack(false)
                    result.success(true)
                }

                "getNotificationPermissionStatus" -> {
                    result.success(getNotificationPermissionStatus())
                }

                "playNotification" -> {
                    // 获取默认通知铃声的 Uri
                    val defaultRingtoneUri =
                        Settings.System.DEFAULT_NOTIFICATION_URI
                    // 播放通知声音
                    ringtone?.stop()
                    // The previous sound is stopped before the field is replaced. If getRingtone
                    // returns null, play is skipped but the reply is still true.
                    ringtone = RingtoneManager.getRingtone(
                        activity,
                        defaultRingtoneUri
                    )
                    ringtone?.play()
                    result.success(true)
                }

                "showGeetestDialog" -> {
                    // Missing arguments become empty strings; only lang has a real default, "en".
                    val challenge = call.argument<String>("challenge") ?: ""
                    val success = call.argument<String>("success") ?: ""
                    val gt = call.argument<String>("gt") ?: ""
                    val lang = call.argument<String>("lang") ?: "en"
                    activity?.let {
                        GeetestModel.showGeetestDialog(
                            challenge,
                            success,
                            gt,
                            lang,
                            it,
                            object : GeetestModel.OnGeetestDialogListener {
                                // The call takes one reply: the first success or failure answers
                                // it, later ones are dropped.
                                private var answered = false

                                // The three Geetest values go back to Dart as one map under the
                                // keys shown below.
                                override fun onSuccess(
                                    geetestChallenge: String,
                                    geetestValidate: String,
                                    geetestSeccode: String
                                ) {
                                    if (answered) return
                                    answered = true
                                    result.success(
                                        mapOf(
                                            "geetestChallenge" to geetestChallenge,
                                            "geetestValidate" to geetestValidate,
                                            "geetestSeccode" to geetestSeccode
                                        )
                                    )
                                }

                                override fun onFailed(reason: String) {
                                    if (answered) return
                                    answered = true
                                    // Error code "Geetest failed", message is the method name and
                                    // details is the reason the listener was given.
                                    result.error("Geetest failed", call.method, reason)
                                }
                            })
                    } ?: result.error("Exception encountered", call.method, "no activity")
                }

                /**
                 * whether the device can run passkeys
                 * */
                "hasPasskeyRuntime" -> {
                    // Reports false when no activity is attached.
                    result.success(activity?.let { hasPasskeyRuntime(it) } ?: false)
                }

                else -> {
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            result.error("Exception encountered", call.method, e)
        }
    }

    /**
     * Returns false below API 28 and on HarmonyOS or HUAWEI-brand devices. On API 34 and up it
     * also needs the credential system service plus at least one installed credential provider
     * service. On API 28–33 it needs Google Play services installed and enabled. For example, an
     * API 30 non-Huawei phone with Play services disabled gets false.
     */
    private fun hasPasskeyRuntime(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        // HarmonyOS and Huawei devices are treated as having no passkey runtime
        if (!DeviceUtils.getHarmonyOSVersion()
                .isNullOrEmpty() || DeviceUtils.getBrand() == "HUAWEI"
        ) {
            return false
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.getSystemService(Context.CREDENTIAL_SERVICE) != null &&
                    hasCredentialProvider(context)
        } else {
            isGmsInstalledAndEnabled(context)
        }
    }

    private fun hasCredentialProvider(context: Context): Boolean {
        return try {
            // Finds services that answer the credential provider intent; any exception during the
            // query counts as no provider.
            val services = context.packageManager.queryIntentServices(
                Intent("android.service.credentials.CredentialProviderService"),
                0
            )
            services.isNotEmpty()
        } catch (e: Exception) {
            false
        }
    }

    private fun isGmsInstalledAndEnabled(context: Context): Boolean {
        return try {
            // NameNotFoundException, meaning the package is absent, gives false; any other
            // exception rises to onMethodCall's catch.
            val info = context.packageManager.getApplicationInfo("com.google.android.gms", 0)
            info.enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun getNotificationPermissionStatus(): String {
        // The comparison with true maps a null activity to denied, not granted.
        return if (activity?.let { NotificationManagerCompat.from(it).areNotificationsEnabled() } == true) {
            PERMISSION_GRANTED
        } else {
            PERMISSION_DENIED
        }
    }


    companion object {
        private const val PERMISSION_DENIED = "denied"
        private const val PERMISSION_GRANTED = "granted"
        /**
         * Shared by all instances; set by registerWith and cleared by onDetachedFromEngine.
         */
        var activity: FlutterFragmentActivity? = null

        fun registerWith(messenger: BinaryMessenger, activity: FlutterFragmentActivity) {
            // Assigned before attaching so that initRingtone, run inside onAttachedToEngine, can
            // see the activity.
            this.activity = activity
            GoldenRoadPlugin().onAttachedToEngine(messenger)
        }
    }
}
