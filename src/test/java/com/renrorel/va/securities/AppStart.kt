package com.renrorel.va.securities

import android.content.Intent
import android.os.Looper

import cn.jpush.android.service.PushConsole

import io.flutter.console.DartConsole
import io.flutter.embedding.engine.FlutterEngineCache

import java.io.PrintStream
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (tools/start.sh), not a test: starts the app as the code has it under
 * Robolectric, then plays the Dart side from standard input until it ends.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val console = start(System.out)
        // Host commands, one line each: console.command("name") { args, out -> ... }
        console.command("push", PushConsole(RuntimeEnvironment.getApplication(), PushHost()))
        console.command("nfc", com.drabelio.nfc.NfcConsole(RuntimeEnvironment.getApplication()))
        console.command("face", com.alipay.zoloz.zface.group.FaceConsole(RuntimeEnvironment.getApplication()))
        console.command("toolkit", drabelio.ap.com.toolkit.utils.ToolkitConsole(RuntimeEnvironment.getApplication()))
        DeviceHost.register(console)
        console.run(System.`in`)
    }

    companion object {
        private var idled = System.nanoTime()

        /**
         * Robolectric has made the manifest's application (MyApplication). MainActivity hands its
         * intent on; the started FlutterViewActivity registers the plugins on the cached engine.
         */
        fun start(out: PrintStream, intent: Intent? = null): DartConsole {
            val app = RuntimeEnvironment.getApplication()
            out.println("application: ${app.javaClass.name}")
            val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            val handedOn = shadowOf(app).nextStartedActivity
            out.println("MainActivity finishing: ${main.isFinishing}, handed on to: ${handedOn.component?.className}")
            Robolectric.buildActivity(FlutterViewActivity::class.java, handedOn).setup()
            val engine = FlutterEngineCache.getInstance().get(MainActivity.FLUTTER_ENGINE_ID)!!
            val channels = engine.dartExecutor.channels()
            channels.forEach { (name, handler) -> out.println("channel $name: ${handler.javaClass.name}") }
            out.println("plugins: " + channels.values.map { it.javaClass.simpleName }.distinct().sorted())
            out.println("console: <channel> <method> [json] | <channel> listen [json] | <channel> cancel | :<command> [args]")
            return DartConsole(engine.dartExecutor, out) { idle() }
        }

        /** Runs what is due on the main looper, its clock moved on by the real time gone by. */
        fun idle() {
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - idled))
            idled = now
        }
    }
}
