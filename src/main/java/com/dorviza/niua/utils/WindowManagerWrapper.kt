/*
 * Forwards every WindowManager call to base, but wraps addView so that a failure to add a window
 * is logged instead of thrown.
 */
package com.dorviza.niua.utils

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import timber.log.Timber

/**
 * WindowManagerWrapper
 */
class WindowManagerWrapper(val base: WindowManager) : WindowManager by base {

    override fun addView(view: View, params: ViewGroup.LayoutParams) {
        try {
            Timber.d("WindowManager's addView(view, params) has been hooked.")
            this.base.addView(view, params)
        } catch (e: WindowManager.BadTokenException) {
            Timber.i(e.message)
        } catch (e: Throwable) {
            Timber.e("[addView] ${e.message}")
        }
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
        this.base.updateViewLayout(view, params)
    }

    override fun removeView(view: View) {
        this.base.removeView(view)
    }
}
