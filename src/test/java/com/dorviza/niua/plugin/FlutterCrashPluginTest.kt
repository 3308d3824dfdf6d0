/*
 * Feeds a reportError call for flutter_crash_plugin through the app's Dart console. It checks the
 * reply and that the error text and its stack trace were logged under the FlutterCrashPlugin tag
 * at error level only.
 */
package com.dorviza.niua.plugin

import android.util.Log

import com.renrorel.va.securities.AppStart

import java.io.OutputStream
import java.io.PrintStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FlutterCrashPluginTest {

    @Test
    fun dartErrorReportGoesToTheLog() {
        // Console output is discarded; feed returns the reply text that is compared below.
        val console = AppStart.start(PrintStream(OutputStream.nullOutputStream()))
        assertEquals("result flutter_crash_plugin.reportError: true\n",
            console.feed("flutter_crash_plugin reportError {\"error\":\"boom\",\"stackTrace\":\"#0 main\"}"))
        // Timber writes each line of the message as its own entry.
        val logged = ShadowLog.getLogsForTag("FlutterCrashPlugin")
        // distinct() folds the entries from the split lines into their levels, so this passes only
        // if every entry is ERROR.
        assertEquals(listOf(Log.ERROR), logged.map { it.type }.distinct())
        val text = logged.joinToString("\n") { it.msg }
        assertTrue(text, text.contains("boom") && text.contains("#0 main"))
    }
}
