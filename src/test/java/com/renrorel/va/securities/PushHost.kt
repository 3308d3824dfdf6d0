package com.renrorel.va.securities

import android.app.Activity

import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage

import cn.jpush.android.service.PushConsole

import com.dorviza.niua.utils.Utils

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric's part of the push console (stubs/cn/jpush): the Home key, and the activity that a
 * notification's receiver starts, brought forward if it runs and created if not.
 */
class PushHost : PushConsole.Host {
    private val instrumentation get() = InstrumentationRegistry.getInstrumentation()

    /** The stage of an activity of this run; null for one left from an earlier run in this JVM. */
    private fun stage(activity: Activity) =
        runCatching { ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity) }.getOrNull()

    override fun home() {
        Utils.activityList.toList().forEach {
            if (stage(it) == null) {
                // Left running by an earlier run in this JVM (Utils keeps counting it): it ends here.
                if (ReflectionHelpers.getField(it, "mResumed")) instrumentation.callActivityOnPause(it)
                if (!ReflectionHelpers.getField<Boolean>(it, "mStopped")) instrumentation.callActivityOnStop(it)
                instrumentation.callActivityOnDestroy(it)
            }
            if (stage(it) == Stage.RESUMED) instrumentation.callActivityOnPause(it)
            if (stage(it) == Stage.PAUSED || stage(it) == Stage.STARTED) instrumentation.callActivityOnStop(it)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun runStarted(): List<String> {
        val started = ArrayList<String>()
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return started
            val name = intent.component!!.className
            started.add(name)
            val running = Utils.activityList.lastOrNull { it.javaClass.name == name && !it.isFinishing }
            if (running == null) {
                Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
            } else {
                if (stage(running) == Stage.STOPPED) {
                    instrumentation.callActivityOnRestart(running)
                    instrumentation.callActivityOnStart(running)
                }
                instrumentation.callActivityOnNewIntent(running, intent)
                if (stage(running) != Stage.RESUMED) instrumentation.callActivityOnResume(running)
            }
        }
    }
}
