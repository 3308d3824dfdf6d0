/*
 * Shows the splash screen, makes sure the shared Flutter engine exists and is cached, then
 * forwards its own intent to FlutterViewActivity and finishes itself. The companion's
 * getFlutterEngine is the single place the engine is built and cached, and FlutterViewActivity
 * calls it too. onNewIntent repeats the same forwarding for intents that arrive while this
 * activity is alive.
 */
package com.renrorel.va.securities

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor

import timber.log.Timber

class MainActivity : AppCompatActivity() {

    companion object {
        const val FLUTTER_ENGINE_ID = "my_engine_default"

        var flutterEngine: FlutterEngine? = null

        /**
         * Synchronized on the companion so concurrent callers cannot build two engines. If the
         * cache has the id, the cached engine wins and refreshes the field. If the field still
         * holds an engine that was dropped from the cache, it is put back. Only when both are
         * empty is a new engine created.
         */
        @Synchronized
        fun getFlutterEngine(context: Context): FlutterEngine {
            // 1. 优先检查 FlutterEngineCache 中是否已存在
            val cachedEngine = FlutterEngineCache.getInstance().get(FLUTTER_ENGINE_ID)
            if (cachedEngine != null) {
                flutterEngine = cachedEngine
                return cachedEngine
            }

            // 2. 否则创建新引擎
            if (flutterEngine == null) {
                Timber.d("create flutter engine")
                flutterEngine = FlutterEngine(context.applicationContext)
                // Starts the default Dart entrypoint once at creation, so the Dart side is running
                // before any activity attaches to the engine.
                flutterEngine!!.dartExecutor.executeDartEntrypoint(
                    DartExecutor.DartEntrypoint.createDefault()
                )
            }

            // 3. 缓存引擎
            FlutterEngineCache.getInstance().put(FLUTTER_ENGINE_ID, flutterEngine!!)
            return flutterEngine!!
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate for the AndroidX splash screen to take effect.
        installSplashScreen()

        window.navigationBarColor = getColor(R.color.colorBg)
        window.statusBarColor = getColor(R.color.colorBg)

        super.onCreate(savedInstanceState)

        // 初始化 Flutter 引擎（可选，加快 FlutterActivity 启动）
        preWarmFlutterEngine()

        openFlutter(intent)

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent) // 必须调用，否则后续获取intent还是旧的
        preWarmFlutterEngine()
        openFlutter(intent)
    }

    private fun preWarmFlutterEngine() {
        getFlutterEngine(applicationContext)
    }

    private fun openFlutter(sourceIntent: Intent?) {
        val flutterActivityIntent = Intent(this, FlutterViewActivity::class.java).apply {
            // 关键：添加 FLAG_ACTIVITY_SINGLE_TOP 如果 FlutterViewActivity 在前台则复用
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Action, data and extras are copied so the forwarded intent carries the same request
            // as the one this activity received.
            action = sourceIntent?.action
            sourceIntent?.data?.let { data = it }
            sourceIntent?.extras?.let { putExtras(it) }
        }

        startActivity(flutterActivityIntent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // Finishing here keeps this activity out of the back stack, so Back from the Flutter
        // screen does not return to it.
        finish()

    }
}
