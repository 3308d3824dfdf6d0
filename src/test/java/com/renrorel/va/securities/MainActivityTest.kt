package com.renrorel.va.securities

import android.content.Intent
import android.net.Uri

import com.dorviza.niua.model.AppModel
import com.dorviza.niua.plugin.FlutterCrashPlugin
import com.dorviza.niua.plugin.GoldenRoadPlugin
import com.dorviza.niua.plugin.MMKVPlugin
import com.dorviza.niua.plugin.MessageConnectionPlugin
import com.dorviza.niua.plugin.OpenAccountPlugin
import com.dorviza.niua.plugin.QuoteConnectionPlugin
import com.dorviza.niua.plugin.ScreenshotPlugin

import io.flutter.embedding.engine.FlutterEngineCache

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun quit() {
        AppModel.appQuit()
    }

    @Test
    fun handsItsIntentToFlutterViewActivityWhichRegistersTheSevenPlugins() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("app://quote/00700")).putExtra("from", "push")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        val handedOn = shadowOf(app).nextStartedActivity
        assertTrue(main.isFinishing)
        assertEquals(FlutterViewActivity::class.java.name, handedOn.component!!.className)
        assertEquals(Intent.ACTION_VIEW, handedOn.action)
        assertEquals(intent.data, handedOn.data)
        assertEquals("push", handedOn.getStringExtra("from"))

        Robolectric.buildActivity(FlutterViewActivity::class.java, handedOn).setup()
        val channels = FlutterEngineCache.getInstance().get(MainActivity.FLUTTER_ENGINE_ID)!!.dartExecutor.channels()
        assertEquals(
            setOf(
                ScreenshotPlugin::class.java, MMKVPlugin::class.java, QuoteConnectionPlugin::class.java,
                MessageConnectionPlugin::class.java, FlutterCrashPlugin::class.java,
                GoldenRoadPlugin::class.java, OpenAccountPlugin::class.java
            ),
            channels.values.map { it.javaClass }.toSet()
        )
    }
}
