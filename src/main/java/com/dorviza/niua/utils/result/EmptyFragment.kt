/*
 * Starts activities for result on its host's behalf and sends each result to the callback holder
 * stored under its request code. startActivityForResult stores the holder before launching;
 * onActivityResult takes it out, calls before, then onSuccess, onCanceled or onDefined by result
 * code. The other overrides only report lifecycle and visibility changes to the tracking helper.
 */
package com.dorviza.niua.utils.result

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper

internal class EmptyFragment : Fragment() {

    internal fun startActivityForResult(
            requestCode: Int,
            intent: Intent,
            options: Bundle? = null,
            callback: Intent.() -> Unit): LambdaHolder<Intent> {
        val holder = LambdaHolder<Intent>(callback)
        // Reusing a pending request code replaces the earlier holder, whose callbacks then never
        // run.
        resultHolder[requestCode] = holder

        startActivityForResult(intent, requestCode, options)
        return holder
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Removing the holder means each one fires at most once; results with an unknown request
        // code are ignored.
        val holder = resultHolder.remove(requestCode)
        if (holder != null) {
            @Suppress("UNCHECKED_CAST")
            (holder as LambdaHolder<Intent>).run {
                before()
                when (resultCode) {
                    // A RESULT_OK without data still reaches onSuccess, with an empty Intent.
                    Activity.RESULT_OK -> data.let {
                        if (it == null) onSuccess(Intent())
                        else onSuccess(it)
                    }
                    Activity.RESULT_CANCELED -> onCanceled()
                    else -> onDefined(data)
                }
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden)
    }

    override fun onPause() {
        super.onPause()
        FragmentTrackHelper.trackFragmentPause(this)
    }

    override fun onResume() {
        super.onResume()
        FragmentTrackHelper.trackFragmentResume(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser)
    }
}
