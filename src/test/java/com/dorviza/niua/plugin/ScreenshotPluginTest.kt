/*
 * Checks that the golden_road_screenshot event channel reports a capture only while Dart listens
 * and the Flutter activity is started, and reports nothing when SDK_INT is 33. MainActivity is set
 * up first so that it starts FlutterViewActivity, and the console runs on the engine MainActivity
 * holds. Each ':screenshot' directive's printed lines are searched for the true event. The real
 * SDK_INT is read when the test class is created and put back after each test, because
 * belowApi34NothingIsSent overwrites that static field.
 */
package com.dorviza.niua.plugin

import android.os.Build
import android.os.Looper

import com.renrorel.va.securities.DeviceHost
import com.renrorel.va.securities.FlutterViewActivity
import com.renrorel.va.securities.MainActivity

import io.flutter.console.DartConsole

import java.io.OutputStream
import java.io.PrintStream

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScreenshotPluginTest {
    private lateinit var flutter: ActivityController<FlutterViewActivity>
    private lateinit var console: DartConsole
    private val sdk = Build.VERSION.SDK_INT

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Builds the activity from the intent that MainActivity's setup asked to start, so it
        // carries that intent.
        flutter = Robolectric.buildActivity(FlutterViewActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        console = DeviceHost.register(DartConsole(MainActivity.getFlutterEngine(app).dartExecutor,
            PrintStream(OutputStream.nullOutputStream())) { shadowOf(Looper.getMainLooper()).idle() })
    }

    @After
    fun restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    /**
     * Counts exact 'event golden_road_screenshot: true' lines: 1 means one event for the capture,
     * 0 means none.
     */
    private fun captures() = console.feed(":screenshot").lines().count { it == "event golden_road_screenshot: true" }

    @Test
    fun eachCaptureSendsTrueWhileListenedAndStarted() {
        console.feed("golden_road_screenshot listen")
        assertEquals(1, captures())
        // While the activity is stopped, captures are not reported; start and resume bring
        // reporting back.
        flutter.pause().stop()
        assertEquals(0, captures())
        flutter.start().resume()
        assertEquals(1, captures())
        console.feed("golden_road_screenshot cancel")
        assertEquals(0, captures())
    }

    @Test
    fun belowApi34NothingIsSent() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        console.feed("golden_road_screenshot listen")
        assertEquals(0, captures())
    }
}
