/*
 * Drives mmkv_flutter through the Dart console of the started app. call prefixes the plugin name
 * and trims the reply, which reads result, error or notImplemented followed by the method. The
 * tests round-trip each value type, remove one key or clear all, and check the errors for a
 * missing key or default. AppModel.appQuit runs after each test.
 */
package com.dorviza.niua.plugin

import com.dorviza.niua.model.AppModel
import com.renrorel.va.securities.AppStart

import java.io.OutputStream
import java.io.PrintStream

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** mmkv_flutter through the Dart console of the started app. */
@RunWith(RobolectricTestRunner::class)
class MMKVPluginTest {

    /**
     * The console is built along with each test instance, and JUnit builds one instance per test
     * method.
     */
    private val console = AppStart.start(PrintStream(OutputStream.nullOutputStream()))

    private fun call(line: String) = console.feed("mmkv_flutter $line").trim()

    @After
    fun quit() {
        AppModel.appQuit()
    }

    @Test
    fun eachTypeIsReadBackAsStored() {
        // As with Flutter's codec, a whole number arrives as Long only beyond the int range.
        val stored = listOf(
            Triple("String", "\"b\"", "\"\""), Triple("Bool", "true", "false"), Triple("Int", "7", "0"),
            Triple("Long", "8589934592", "-8589934592"), Triple("Double", "2.5", "0.0")
        )
        // Each triple is type, stored value and the default passed to get. The defaults differ
        // from the values, so a read that fell back to its default would fail the match.
        for ((type, value, _) in stored) {
            // All sets run before any get, so each key must survive the writes that follow it.
            assertEquals("result mmkv_flutter.set$type: true", call("""set$type {"key":"k$type","value":$value}"""))
        }
        for ((type, value, default) in stored) {
            assertEquals("result mmkv_flutter.get$type: $value", call("""get$type {"key":"k$type","default":$default}"""))
        }
    }

    @Test
    fun removeByKeyRemovesOneKeyAndClearRemovesAll() {
        call("""setString {"key":"x","value":"1"}""")
        call("""setString {"key":"y","value":"2"}""")
        call("""setString {"key":"z","value":"3"}""")

        assertEquals("result mmkv_flutter.removeByKey: true", call("""removeByKey {"key":"x"}"""))
        assertEquals("result mmkv_flutter.getString: \"\"", call("""getString {"key":"x"}"""))
        assertEquals("result mmkv_flutter.getString: \"2\"", call("""getString {"key":"y"}"""))

        // clear ignores its key argument: y and z are both gone after it.
        assertEquals("result mmkv_flutter.clear: true", call("""clear {"key":"y"}"""))
        assertEquals("result mmkv_flutter.getString: \"\"", call("""getString {"key":"y"}"""))
        assertEquals("result mmkv_flutter.getString: \"\"", call("""getString {"key":"z"}"""))
    }

    @Test
    fun aMissingDefaultOrKeyIsAnErrorAnUnknownMethodIsNotImplementedAndClearNeedsNoKey() {
        call("""setBool {"key":"b","value":true}""")
        // getBool without a default is an error even though the key exists.
        assertTrue(call("""getBool {"key":"b"}""").startsWith("error mmkv_flutter.getBool: Exception encountered, getBool, "))
        // getFloat is not a handled method, so the reply is notImplemented rather than an error.
        assertEquals("notImplemented mmkv_flutter.getFloat", call("""getFloat {"key":"b","default":0.5}"""))
        // A set without a key fails and leaves b untouched, as the next read shows.
        assertTrue(call("""setBool {"value":false}""").startsWith("error mmkv_flutter.setBool: Exception encountered, setBool, "))
        assertEquals("result mmkv_flutter.getBool: true", call("""getBool {"key":"b","default":false}"""))
        // clear with no argument at all succeeds, and b then reads as its default.
        assertEquals("result mmkv_flutter.clear: true", call("clear"))
        assertEquals("result mmkv_flutter.getBool: false", call("""getBool {"key":"b","default":false}"""))
    }
}
