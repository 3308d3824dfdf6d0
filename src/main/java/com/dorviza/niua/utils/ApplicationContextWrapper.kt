/*
 * Hands out the WindowManager wrapped in WindowManagerWrapper when WINDOW_SERVICE is requested;
 * every other service name goes to the normal ContextWrapper lookup.
 */
package com.dorviza.niua.utils

import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager

class ApplicationContextWrapper(base: Context) : ContextWrapper(base) {
    override fun getSystemService(name: String): Any {
        return if (WINDOW_SERVICE == name) {
            WindowManagerWrapper(baseContext?.getSystemService(name) as WindowManager)
        } else super.getSystemService(name)!!
    }
}
