/*
 * Takes the application context from Utils.app, so callers need no Context. A null
 * activeNetworkInfo, meaning no default network, is not equal to true and gives false.
 */
package com.dorviza.niua.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {

    /**
     * True while the system reports an active, connected network.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        val manager = Utils.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
