/*
 * Builds an Intent for target class T carrying the given extra pairs; the Fragment form uses its
 * host activity and throws if detached.
 */
package com.dorviza.niua.utils.result

import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
        AnkoInternals.createIntent(this, T::class.java, params)

inline fun <reified T : Any> Fragment.intentFor(vararg params: Pair<String, Any?>): Intent =
        AnkoInternals.createIntent(requireActivity(), T::class.java, params)
