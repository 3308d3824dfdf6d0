/*
 * Exercises golden_road_plugin through the Dart console. call sends a method with an optional JSON
 * argument and keeps the text after the first ": ", which is the encoded result. The tests cover
 * notification permission and the settings screen opened on denial, moving the task back, and
 * replacing the notification ringtone. They also cover the passkey-runtime check on and below API
 * 34, and the showGeetestDialog flow, whose answer comes back only when the console is fed a
 * :geetest command. Some tests change Build.VERSION.SDK_INT by reflection, so the starting value
 * is saved and put back after every test.
 */
package com.dorviza.niua.plugin

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.media.Ringtone
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.renrorel.va.securities.AppStart
import com.renrorel.va.securities.DeviceHost
import com.renrorel.va.securities.MainActivity

import io.flutter.console.DartConsole

import java.io.OutputStream
import java.io.PrintStream

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class GoldenRoadPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var console: DartConsole
    /**
     * Read once when the test instance is built, before any test overwrites it.
     */
    private val sdk = Build.VERSION.SDK_INT

    @Before
    fun start() {
        console = DeviceHost.register(AppStart.start(PrintStream(OutputStream.nullOutputStream())))
    }

    @After
    fun restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    /**
     * substringAfter keeps only the value after the reply's prefix. If the reply has no ": ", the
     * whole text is kept, so an empty reply compares as an empty string.
     */
    private fun call(method: String, json: String = "") =
        console.feed("golden_road_plugin $method $json").substringAfter(": ").trim()

    @Test
    fun notificationPermissionIsReportedAndADeniedRequestOpensTheAppDetails() {
        assertEquals("\"granted\"", call("getNotificationPermissionStatus"))
        // While notifications are enabled, the request answers granted without starting anything.
        assertEquals("\"granted\"", call("requestNotificationPermissions"))
        // With notifications disabled on the shadow, both calls answer denied, and the request
        // then starts the app-details settings screen for this package.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals("\"denied\"", call("getNotificationPermissionStatus"))
        assertEquals("\"denied\"", call("requestNotificationPermissions"))
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:" + app.packageName), settings.data)
    }

    @Test
    fun moveTaskToBackAndEachNotificationSoundStopsTheOneBefore() {
        assertEquals("true", call("moveTaskToBack"))
        // The plugin instance is taken from the engine's channel map so that its private ringtone
        // field can be read.
        val plugin = MainActivity.getFlutterEngine(app).dartExecutor.channels()["golden_road_plugin"]!!
        assertEquals("true", call("playNotification"))
        val first = ReflectionHelpers.getField<Ringtone>(plugin, "ringtone")
        assertTrue(first.isPlaying)
        // A second play must create a new Ringtone and stop the one before it.
        assertEquals("true", call("playNotification"))
        val second = ReflectionHelpers.getField<Ringtone>(plugin, "ringtone")
        assertNotSame(first, second)
        assertTrue(second.isPlaying && !first.isPlaying)
    }

    @Test
    fun passkeyRuntimeFromApi34NeedsTheCredentialServiceAndAProviderAndNoHuaweiOrHarmony() {
        // On the default SDK, with no credential provider service registered, the answer is false.
        assertEquals("false", call("hasPasskeyRuntime"))
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent("android.service.credentials.CredentialProviderService"),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "p"; name = "p.Provider" } })
        assertEquals("true", call("hasPasskeyRuntime"))
        // With a provider present, this brand override or a set platform version property each
        // turn the answer back to false.
        ShadowBuild.setBrand("HUAWEI")
        assertEquals("false", call("hasPasskeyRuntime"))
        ShadowBuild.setBrand("google")
        ShadowSystemProperties.override("hw_sc.build.platform.version", "4.0.0")
        assertEquals("false", call("hasPasskeyRuntime"))
    }

    @Test
    fun passkeyRuntimeBelowApi34NeedsAnEnabledGmsAndApi28() {
        // Below 34 the check looks for the GMS package instead: first absent, then installed but
        // disabled, both answer false.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        assertEquals("false", call("hasPasskeyRuntime"))
        val gms = ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = false }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = gms.packageName; applicationInfo = gms })
        assertEquals("false", call("hasPasskeyRuntime"))
        gms.enabled = true
        // installPackage is called again so the package manager holds the enabled copy.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = gms.packageName; applicationInfo = gms })
        assertEquals("true", call("hasPasskeyRuntime"))
        // Even with GMS enabled, SDK 27 answers false, so 28 is the floor here.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
        assertEquals("false", call("hasPasskeyRuntime"))
    }

    @Test
    fun geetestAnswersTheVerifiedResultAndMissingLangFallsBackToEnglish() {
        // The dialog call gives no reply yet; the answer is held until :geetest is fed, which
        // resolves it with validate and seccode as 32 hex characters each.
        assertEquals("", call("showGeetestDialog", "{\"challenge\":\"c1\",\"gt\":\"g1\",\"success\":\"1\"}"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // No lang is in the arguments, so the message ends with the English marker.
        assertTrue(shadowOf(dialog).message.toString().endsWith("(en)"))
        val out = console.feed(":geetest")
        assertTrue(out, Regex("\\{\"geetestChallenge\":\"c1\",\"geetestValidate\":\"[0-9a-f]{32}\",\"geetestSeccode\":\"[0-9a-f]{32}\"}").containsMatchIn(out))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun geetestFailedClosedOrWithoutActivityIsAnsweredWithAnError() {
        // Without a challenge the verification fails: the error comes back on the next :geetest
        // feed, and a failure alert stays on screen.
        call("showGeetestDialog", "{\"gt\":\"g1\",\"lang\":\"zh\"}")
        val out = console.feed(":geetest")
        assertTrue(out, out.contains("error golden_road_plugin.showGeetestDialog: Geetest failed, showGeetestDialog, \"verification failed\""))
        val failed = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(failed.isShowing)
        assertEquals("Verification failed", shadowOf(failed).message.toString())

        call("showGeetestDialog", "{\"challenge\":\"c1\",\"gt\":\"g1\",\"success\":\"1\"}")
        // :geetest close ends the dialog without success and answers with a closed error.
        val closed = console.feed(":geetest close")
        assertTrue(closed, closed.contains("error golden_road_plugin.showGeetestDialog: Geetest failed, showGeetestDialog, \"closed\""))

        // Clearing the static activity makes the call fail at once with no activity, without
        // waiting for :geetest.
        GoldenRoadPlugin.activity = null
        assertEquals("Exception encountered, showGeetestDialog, \"no activity\"", call("showGeetestDialog", "{\"challenge\":\"c1\",\"gt\":\"g1\"}"))
    }
}
