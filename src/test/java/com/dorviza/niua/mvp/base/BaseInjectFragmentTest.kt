/*
 * Checks that BaseInjectFragment passes user visibility on to its children. A SampleFragment page
 * is hosted in an activity with two child SampleFragments, one with menu visibility turned off.
 * Showing and then hiding the page must reach only the menu-visible child, and removing the page
 * must destroy its presenter's model.
 */
package com.dorviza.niua.mvp.base

import androidx.fragment.app.FragmentActivity
import com.renrorel.va.securities.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BaseInjectFragmentTest {

    @Test
    fun visibilityReachesTheMenuVisibleChild() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        // Each SampleFragment gets its own SamplePresenter through this injector when it is
        // attached.
        app.supportFragmentInjector = injectorOf(SampleFragment::class.java) {
            BaseInjectFragment_MembersInjector.injectSetPresenter(it, SamplePresenter(it))
        }
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val page = SampleFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        val shown = SampleFragment()
        // Menu visibility is switched off before the child is added, marking it as one the page
        // must not notify.
        val other = SampleFragment().apply { setMenuVisibility(false) }
        page.childFragmentManager.beginTransaction().add(other, "other").add(shown, "shown").commitNow()

        // The hint is set only after both children are committed, so they are present to receive
        // it.
        page.userVisibleHint = true
        assertTrue(page.isVisibleToUser())
        page.userVisibleHint = false
        host.supportFragmentManager.beginTransaction().remove(page).commitNow()
        println("page: ${page.calls}\nshown child: ${shown.calls}\nother child: ${other.calls}")

        // All three fragments run the same load steps on attach; only the visibility calls differ.
        val loaded = listOf("initUI", "loadDataOnCreate", "loadDataOnResume")
        assertEquals(loaded + listOf("onVisible", "onInVisible"), page.calls)
        assertEquals(loaded + listOf("onVisible", "onInVisible"), shown.calls)
        assertEquals(loaded, other.calls)
        assertTrue(page.presenter!!.model.destroyed)
    }
}
