package com.renrorel.va.securities

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings

import com.android.camera.CameraApp
import com.android.permissioncontroller.PermissionDialog
import com.android.systemui.screenshot.Screenshot
import com.dorviza.niua.plugin.OpenAccountPlugin
import com.geetest.sdk.GT3Console

import io.flutter.console.DartConsole

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * Robolectric's part of the device stand-ins (stubs/com/android, stubs/com/geetest): the intent the
 * app's activity started for a result (camera, picker, permission request), and the way the answer reaches it.
 */
class DeviceHost private constructor(private val activity: Activity) : PermissionDialog.Host {
    private var started: Intent? = null

    /** The latest intent started for a result (Robolectric hands the latest out first), older ones dropped. */
    override fun pending(): Intent? {
        shadowOf(activity).nextStartedActivityForResult?.let { latest ->
            started = latest.intent
            while (shadowOf(activity).nextStartedActivityForResult != null) continue
        }
        return started
    }

    override fun answer(started: Intent, resultCode: Int, data: Intent?) {
        this.started = null
        // Permission answers too: Robolectric logs the request as started for a result.
        shadowOf(activity).receiveResult(started, resultCode, data)
    }

    override fun grant(permission: String) = shadowOf(activity.application).grantPermissions(permission)

    override fun setAskAgain(permission: String, askAgain: Boolean) =
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, askAgain)

    companion object {
        private var host: DeviceHost? = null

        private fun host(): DeviceHost {
            val activity = OpenAccountPlugin.activity!!
            return host?.takeIf { it.activity === activity } ?: DeviceHost(activity).also { host = it }
        }

        /**
         * `:camera <file>`, `:pick <file>` (either alone cancels), `:permission grant|deny|refuse`,
         * `:geetest [close]`, `:screenshot`, `:toast` (the latest toast).
         */
        fun register(console: DartConsole): DartConsole {
            // The device's default notification sound, a minute long, at a volume it can be heard.
            val app = RuntimeEnvironment.getApplication()
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), ShadowMediaPlayer.MediaInfo(60_000, 0)
            )
            app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
            return console
                .command("camera") { args, out -> out.println(CameraApp.camera(host().activity, host(), args)) }
                .command("pick") { args, out -> out.println(CameraApp.pick(host(), args)) }
                .command("permission") { args, out -> out.println(PermissionDialog.run(host(), args)) }
                .command("geetest") { args, out -> out.println(GT3Console.run(args)) }
                .command("screenshot") { _, out -> out.println(Screenshot.run(host().activity)) }
                .command("toast") { _, out -> out.println("toast: " + ShadowToast.getTextOfLatestToast()) }
        }
    }
}
