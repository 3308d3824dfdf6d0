/*
 * Tests BaseInjectActivity through SampleActivity. injectorOf builds a DispatchingAndroidInjector
 * holding one factory; installed on MyApplication as activityInjector, it makes creating the
 * activity run the given inject lambda. The tests follow the template calls the base makes,
 * recorded in calls, and the lifecycle events forwarded to the presenter. They also cover the
 * disposal bound to ON_PAUSE, the model's destroy, a screen with no presenter, and the double back
 * press that quits the app.
 */
package com.dorviza.niua.mvp.base

import android.os.Looper
import androidx.lifecycle.Lifecycle
import com.renrorel.va.securities.MyApplication
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.DispatchingAndroidInjector_Factory
import io.reactivex.subjects.PublishSubject
import javax.inject.Provider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** A graph entry for one class, injecting as dagger-android's generated injectors do. */
fun <B, T : B> injectorOf(type: Class<T>, inject: (T) -> Unit): DispatchingAndroidInjector<B> =
    DispatchingAndroidInjector_Factory.newInstance(
        mapOf<Class<*>, Provider<AndroidInjector.Factory<*>>>(
            type to Provider { AndroidInjector.Factory<T> { AndroidInjector<T> { inject(it) } } }),
        emptyMap())

@RunWith(RobolectricTestRunner::class)
class BaseInjectActivityTest {

    // The cast holds because Robolectric builds the application class the manifest names.
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    @Test
    fun presenterFromTheGraphFollowsTheScreen() {
        // The lambda stands in for generated members injection, passing a SamplePresenter built on
        // the screen to the base's presenter setter.
        app.activityInjector = injectorOf(SampleActivity::class.java) {
            BaseInjectActivity_MembersInjector.injectSetPresenter(it, SamplePresenter(it))
        }
        val controller = Robolectric.buildActivity(SampleActivity::class.java).create()
        val screen = controller.get()
        val presenter = screen.presenter!!
        // After create only the first two template steps have run; loadDataOnCreate appears only
        // once start and resume follow.
        assertEquals(listOf("initVariables", "initViews"), screen.calls)
        controller.start().resume()
        val quotes = PublishSubject.create<Int>()
        // bindLifecycle(ON_PAUSE) ties the subscription to the next pause: hasObservers shows it
        // attached now and released after pause.
        quotes.`as`(presenter.bindLifecycle<Int>(Lifecycle.Event.ON_PAUSE)).subscribe()
        assertTrue(quotes.hasObservers())
        controller.pause()
        assertFalse(quotes.hasObservers())
        // The second resume adds a second loadDataOnResume, while loadDataOnCreate stays single;
        // destroy must then tear down the model.
        controller.resume().pause().stop().destroy()
        println("screen: ${screen.calls}\npresenter: ${presenter.events}")
        assertEquals(listOf("initVariables", "initViews", "loadDataOnCreate", "loadDataOnResume", "loadDataOnResume"), screen.calls)
        assertEquals("[ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY]", presenter.events.toString())
        assertTrue(presenter.model.destroyed)
    }

    @Test
    fun runsWithoutAPresenter() {
        // setup() runs create, start and resume. No injector is set in this test, so the presenter
        // stays null and each template step still runs once.
        val screen = Robolectric.buildActivity(SampleActivity::class.java).setup().get()
        assertNull(screen.presenter)
        assertEquals(listOf("initVariables", "initViews", "loadDataOnCreate", "loadDataOnResume"), screen.calls)
    }

    @Test
    fun backTwiceWithinASecondAtTheRootQuitsTheApp() {
        val screen = Robolectric.buildActivity(SampleActivity::class.java).setup().get()
        // A press followed by more than a second's wait does not quit; the next press opens a new
        // window, and only the third, right after it, finishes the activity.
        screen.onBackPressed()
        Thread.sleep(1100)
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        // Idling runs the quit work posted to the main looper, which the log check below relies
        // on.
        shadowOf(Looper.getMainLooper()).idle()
        // MyApplication.onAppQuit releases the quote connection.
        assertTrue(ShadowLog.getLogsForTag("ConnectionModel").any { it.msg == "ConnectionModel release" })
    }
}
