/*
 * Context wrapper whose getApplicationContext returns a wrapped application context that returns
 * itself, so repeated application-context lookups stay inside the wrapper.
 */
package com.dorviza.niua.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper

@SuppressLint("PrivateApi")
class SafeToastContext(base: Context) : ContextWrapper(base) {

    override fun getApplicationContext(): Context {
        return ApplicationContextWrapper(baseContext.applicationContext)
    }

    private class ApplicationContextWrapper(base: Context) : ContextWrapper(base) {

        override fun getApplicationContext(): Context {
            return this
        }

    }

}
