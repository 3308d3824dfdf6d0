/*
 * Launches activity F for result from a FragmentActivity or a Fragment, building its Intent from
 * the extra pairs and passing it, with options and callback, to the four-argument
 * startActivityForResult.
 */
package com.dorviza.niua.utils.result

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * startActivityForResult 扩展方法
 */
inline fun <reified F : FragmentActivity> FragmentActivity.startActivityForResult(
        params: Array<Pair<String, Any?>>,
        options: Bundle? = null,
        noinline callback: Intent.() -> Unit = {}): LambdaHolder<Intent> {
    return startActivityForResult(this,
            AnkoInternals.createIntent(this, F::class.java, params),
            options,
            callback)
}

/**
 * Fragment.startActivityForResult拓展方法
 */
inline fun <reified F : FragmentActivity> Fragment.startActivityForResult(
        params: Array<Pair<String, Any?>>,
        options: Bundle? = null,
        noinline callback: Intent.() -> Unit = {}): LambdaHolder<Intent> {
    // requireActivity throws IllegalStateException when the fragment has no host, so call this
    // only while it is attached.
    return startActivityForResult(requireActivity(),
            AnkoInternals.createIntent(requireActivity(), F::class.java, params),
            options,
            callback)
}
