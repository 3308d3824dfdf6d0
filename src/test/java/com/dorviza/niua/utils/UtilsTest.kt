/*
 * Checks the app-wide foreground tracking in Utils and that ToastUtil shows toasts on the main
 * thread. Utils.activityLifecycle keeps its private counters foregroundCount and configCount for
 * the whole JVM, so both are reset to zero by reflection before each test. A listener added with
 * addListener under a key is later removed with that same key.
 */
package com.dorviza.niua.utils

import android.content.res.Configuration
import android.os.Looper
import com.dorviza.niua.mvp.base.SampleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Before
    fun forgetEarlierActivities() {
        // Utils lives as long as the JVM; earlier tests leave their activities started.
        for (name in listOf("foregroundCount", "configCount")) {
            Utils.ActivityLifecycleImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.setInt(Utils.activityLifecycle, 0)
        }
    }

    @Test
    fun appHearsForegroundAndBackground() {
        val heard = mutableListOf<String>()
        // The listener is keyed by this test instance; removeListener(this) at the end stops later
        // tests from calling it.
        Utils.addListener(this, object : Utils.ActivityLifecycleImpl.OnAppStatusChangedListener {
            override fun onForeground() { heard += "foreground" }
            override fun onBackground() { heard += "background" }
        })
        val first = Robolectric.buildActivity(SampleActivity::class.java).setup()
        val second = Robolectric.buildActivity(SampleActivity::class.java).setup()
        // Stopping the first activity while the second is still started must report nothing.
        first.pause().stop()
        // As the expected list shows, the rotation reports neither background nor a second
        // foreground, and isForeground stays true.
        second.configurationChange(Configuration(second.get().resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        heard += "rotated, app foreground ${Utils.isForeground()}"
        // Stopping the last started activity is the only step that reports background.
        second.pause().stop()
        Utils.activityLifecycle.removeListener(this)
        heard += "app foreground ${Utils.isForeground()}"
        println(heard)
        assertEquals(listOf("foreground", "rotated, app foreground true", "background", "app foreground false"), heard)
    }

    @Test
    fun toastsShowOnTheMainThread() {
        Robolectric.buildActivity(SampleActivity::class.java).setup()
        // ToastUtil is called from a plain thread. The null read before idling shows the toast is
        // posted to the main looper rather than shown on the worker.
        val worker = Thread { ToastUtil.showToast("saved") }
        worker.start()
        worker.join()
        val before = ShadowToast.getTextOfLatestToast()
        shadowOf(Looper.getMainLooper()).idle()
        println("toast shown from a worker thread: $before; after the main looper ran: ${ShadowToast.getTextOfLatestToast()}")
        assertNull(before)
        assertEquals("saved", ShadowToast.getTextOfLatestToast())
    }
}
