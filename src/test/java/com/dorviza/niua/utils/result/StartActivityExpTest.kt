/*
 * Checks the startActivityForResult and intentFor extensions for an Activity and a Fragment under
 * Robolectric. roundTrip calls the start lambda and chains onCanceled and onDefined onto the
 * LambdaHolder it returns. It then builds the started activity from the recorded intent, finishes
 * it with the given code and data, and feeds the result back through receiveResult. Every callback
 * appends to seen, so the final list shows both the order and that each result reached exactly one
 * callback.
 */
package com.dorviza.niua.utils.result

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartActivityExpTest {

    /**
     * One host activity per test instance. Every round trip starts from it, and a fragment's
     * launch is also read from the host's shadow.
     */
    private val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val seen = mutableListOf<String>()

    /** Starts the target from [start], lets it finish with [code] and [data], and hands the result back. */
    private fun roundTrip(code: Int, data: Intent?, start: () -> LambdaHolder<Intent>) {
        // The callbacks are attached right after start returns, which is before receiveResult
        // delivers at the end of roundTrip.
        start().onCanceled { seen += "canceled" }.onDefined { seen += "defined ${it?.getStringExtra("answer")}" }
        val started = shadowOf(host).nextStartedActivityForResult
        val target = Robolectric.buildActivity(FragmentActivity::class.java, started.intent).setup().get()
        seen += "started ${target.javaClass.simpleName} id=${target.intent.getIntExtra("id", 0)}"
        target.setResult(code, data)
        target.finish()
        // Passing the target's result code and intent back to the host is what fires one of the
        // success, canceled or defined callbacks.
        shadowOf(host).receiveResult(started.intent, shadowOf(target).resultCode, shadowOf(target).resultIntent)
    }

    @Test
    fun resultsReachTheirCallbacksOnce() {
        // RESULT_OK reaches the success lambda, which runs with the result Intent as its receiver.
        roundTrip(Activity.RESULT_OK, Intent().putExtra("answer", "42")) {
            host.startActivityForResult<FragmentActivity>(arrayOf("id" to 7)) { seen += "success ${getStringExtra("answer")}" }
        }
        val page = Fragment()
        host.supportFragmentManager.beginTransaction().add(page, "page").commitNow()
        // RESULT_OK with null data: according to the expected list, the success lambda still runs
        // and its extras are null.
        roundTrip(Activity.RESULT_OK, null) {
            page.startActivityForResult<FragmentActivity>(arrayOf("id" to 8)) { seen += "success extras=${extras}" }
        }
        // RESULT_CANCELED goes only to onCanceled.
        roundTrip(Activity.RESULT_CANCELED, null) {
            host.startActivityForResult<FragmentActivity>(arrayOf("id" to 9)) { seen += "success" }
        }
        // RESULT_FIRST_USER goes to onDefined, which receives the data intent.
        roundTrip(Activity.RESULT_FIRST_USER, Intent().putExtra("answer", "own")) {
            host.startActivityForResult<FragmentActivity>(arrayOf("id" to 10)) { seen += "success" }
        }
        println(seen.joinToString("\n"))
        assertEquals(listOf(
            "started FragmentActivity id=7", "success 42",
            "started FragmentActivity id=8", "success extras=null",
            "started FragmentActivity id=9", "canceled",
            "started FragmentActivity id=10", "defined own"), seen)
    }

    @Test
    fun intentForPutsThePairsIntoExtras() {
        // A null value still creates an extra under its key, as the hasExtra check requires, and
        // longArrayOf is stored as a long array extra.
        val intent = host.intentFor<FragmentActivity>("id" to 7, "name" to "quote", "ids" to longArrayOf(1, 2), "none" to null)
        assertEquals(FragmentActivity::class.java.name, intent.component!!.className)
        assertEquals(7, intent.getIntExtra("id", 0))
        assertEquals("quote", intent.getStringExtra("name"))
        assertEquals(listOf(1L, 2L), intent.getLongArrayExtra("ids")!!.toList())
        assertEquals(true, intent.hasExtra("none"))
    }
}
