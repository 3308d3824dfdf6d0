/*
 * Starts each activity through a fragment added without a view, and returns the LambdaHolder that
 * the fragment gives back for the request. One request counter is shared by every activity in the
 * process.
 */
package com.dorviza.niua.utils.result

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

private const val EMPTY_FRAGMENT_TAG = "com.dorviza.niua.utils.result.EmptyFragment"

private var nextRequestCode = 0

/**
 * Starts [intent] from the activity's EmptyFragment (added once per activity); its result reaches
 * the returned holder.
 */
fun startActivityForResult(
        activity: FragmentActivity,
        intent: Intent,
        options: Bundle? = null,
        callback: Intent.() -> Unit): LambdaHolder<Intent> {
    val fragmentManager = activity.supportFragmentManager
    var fragment = fragmentManager.findFragmentByTag(EMPTY_FRAGMENT_TAG) as EmptyFragment?
    if (fragment == null) {
        fragment = EmptyFragment()
        // commitNow attaches the fragment at once, so it can start the activity on the next line.
        fragmentManager.beginTransaction().add(fragment, EMPTY_FRAGMENT_TAG).commitNow()
    }
    // Request codes stay within 16 bits, as fragments require.
    nextRequestCode = (nextRequestCode + 1) and 0xffff
    // Starting from 0, the first request gets code 1, and after 65535 the counter wraps to 0.
    return fragment.startActivityForResult(nextRequestCode, intent, options, callback)
}
