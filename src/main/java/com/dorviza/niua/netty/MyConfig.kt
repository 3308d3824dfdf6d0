/*
 * Supplies the quote socket's connection settings, choosing the production or development host
 * from a stored flag on every host request.
 */
package com.dorviza.niua.netty

import com.dorviza.niua.utils.MMKVUtil
import timber.log.Timber

object MyConfig {
    private const val QUOTE_DEV_SOCKET_HOST = "quotes-dev.example"
    private const val QUOTE_SOCKET_HOST = "quotes.example"

    const val QUOTES_SOCKET_PORT = 13000

    const val HEART_BEAT_TIMER_STEP = 10000L
    const val HEART_BEAT_INTERVAL = 30000L

    fun getQuoteSocketHost(): String {
        // 每次调用时从 MMKV 读取是否使用线上域名
        val useOnline = MMKVUtil.getBoolean("mmkv.flutter.USE_ONLINE_DOMAIN_NAME", true)
        Timber.d("MyConfig getQuoteSocketHost useOnline: $useOnline")
        return if (useOnline) {
            QUOTE_SOCKET_HOST
        } else {
            QUOTE_DEV_SOCKET_HOST
        }
    }
}
