/*
 * Hooks for the process lifetime. init sets up logging, RxJava error handling, MMKV and push;
 * appCreate connects, and appQuit releases the connection.
 */
package com.dorviza.niua.model

import com.dorviza.niua.netty.model.ConnectionModel
import com.dorviza.niua.utils.MMKVUtil
import com.dorviza.niua.utils.Utils
import io.reactivex.plugins.RxJavaPlugins
import timber.log.Timber

object AppModel {
    fun init() {
        Timber.plant(Timber.DebugTree())
        // Errors that RxJava cannot deliver are logged here and do not reach its default handler,
        // which rethrows them.
        RxJavaPlugins.setErrorHandler { e: Throwable? ->
            Timber.e(e)
        }
        MMKVUtil.init()
        PushModel.init(Utils.app)
    }

    fun appCreate() {
        ConnectionModel.connect()
    }

    fun appQuit() {
        ConnectionModel.release()
    }
}
