/*
 * Hosts the Flutter UI on a shared engine found by a fixed cache id, and answers Flutter's
 * requests for a picture from the camera or the album. configureFlutterEngine registers the native
 * channel plugins once per engine, and on a reused engine only points GoldenRoadPlugin and
 * OpenAccountPlugin at the new activity. For pictures, a permission request leads to the camera or
 * album activity. onActivityResult then picks imageUri, and sendImageToFlutter compresses that
 * image and replies through the pending openAccountPluginResult. After replying it clears that
 * result, so each pending request gets one answer.
 */
package com.renrorel.va.securities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.dorviza.niua.di.module.app.OaModel
import com.dorviza.niua.plugin.FlutterCrashPlugin
import com.dorviza.niua.plugin.GoldenRoadPlugin
import com.dorviza.niua.plugin.MMKVPlugin
import com.dorviza.niua.plugin.MessageConnectionPlugin
import com.dorviza.niua.plugin.OpenAccountPlugin
import com.dorviza.niua.plugin.QuoteConnectionPlugin
import com.dorviza.niua.plugin.ScreenshotPlugin
import com.dorviza.niua.utils.CameraUtil
import com.dorviza.niua.utils.OnPermissionListener
import com.dorviza.niua.utils.ToastUtil
import com.dorviza.niua.utils.requestPermission

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import timber.log.Timber

import java.io.File

class FlutterViewActivity : FlutterFragmentActivity() {
    companion object {
        /**
         * Request codes passed to CameraUtil so onActivityResult can tell the camera result from
         * the album result.
         */
        private const val TAKE_PHOTO = 1001
        private const val OPEN_ALBUM = 1002

        /**
         * Pending Flutter reply for an image request, held in the companion so it lives beyond one
         * activity instance; sendImageToFlutter answers it once and sets it back to null.
         */
        var openAccountPluginResult: MethodChannel.Result? = null

        /**
         * Engine that plugins were last registered on, compared by identity in
         * configureFlutterEngine so the cached engine is not given a second set of plugin
         * registrations.
         */
        private var registeredFlutterEngine: FlutterEngine? = null
    }

    /**
     * 图片的 uri
     */
    private var imageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        window.navigationBarColor = getColor(R.color.colorBg)
        window.statusBarColor = getColor(R.color.colorBg)

        // Runs before super.onCreate so the engine is already in FlutterEngineCache under
        // FLUTTER_ENGINE_ID when the embedding looks it up through getCachedEngineId.
        MainActivity.getFlutterEngine(applicationContext)
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one, which matters
        // because MainActivity reuses this activity with SINGLE_TOP.
        setIntent(intent)
    }

    override fun getCachedEngineId(): String? {
        return MainActivity.FLUTTER_ENGINE_ID
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // A different engine instance, such as after the cache was emptied and a new engine built,
        // gets the full registration; the same instance only needs its activity references
        // refreshed.
        if (registeredFlutterEngine !== flutterEngine) {
            GeneratedPluginRegistrant.registerWith(flutterEngine)
            flutterEngine.plugins.add(ScreenshotPlugin())
            MMKVPlugin.registerWith(flutterEngine.dartExecutor)
            QuoteConnectionPlugin.registerWith(flutterEngine.dartExecutor)
            MessageConnectionPlugin.registerWith(flutterEngine.dartExecutor)
            FlutterCrashPlugin.registerWith(flutterEngine.dartExecutor)
            // These two plugins take this activity as well as the executor.
            GoldenRoadPlugin.registerWith(flutterEngine.dartExecutor, this)
            OpenAccountPlugin.registerWith(flutterEngine.dartExecutor, this)
            registeredFlutterEngine = flutterEngine
        } else {
            // 使用缓存的引擎，更新 Activity 引用
            GoldenRoadPlugin.activity = this
            OpenAccountPlugin.activity = this
        }

    }

    /**
     *  拍照获取图片
     *  需要动态权限 CAMERA
     */
    fun getImageFromTakePhoto() {
        requestPermission(
            this,
            object : OnPermissionListener {
                override fun requestPermissionSuccess() {
                    // The returned Uri is kept because the camera result path in onActivityResult
                    // reads no data from the intent and relies on imageUri; a null return leaves
                    // the previous imageUri unchanged.
                    CameraUtil.takePhoto(this@FlutterViewActivity, TAKE_PHOTO)?.let {
                        imageUri = it
                    }
                }

                override fun requestPermissionReject() {
                    super.requestPermissionReject()
                    ToastUtil.showToast("获取权限失败！")
                }

                // Unlike a rejection, a failed request shows no toast and leaves any pending
                // Flutter result unanswered.
                override fun requestPermissionFail() {}
            },
            Manifest.permission.CAMERA
        )
    }

    /**
     *  选择相册获取图片
     *  需要动态权限 READ_EXTERNAL_STORAGE
     */
    fun getImageFromAlum() {
        requestPermission(
            this,
            object : OnPermissionListener {
                override fun requestPermissionSuccess() {
                    // The chosen image comes back in onActivityResult through data.data, so
                    // nothing is stored here.
                    CameraUtil.openAlbum(this@FlutterViewActivity, OPEN_ALBUM)
                }

                override fun requestPermissionReject() {
                    super.requestPermissionReject()
                    ToastUtil.showToast("获取权限失败！")
                }

                override fun requestPermissionFail() {}
            },
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }

    /**
     *  发送压缩后的图片内容给 Flutter
     */
    private fun sendImageToFlutter() {
        // Copied to a local val so the null check smart-casts the mutable property.
        val uri = imageUri
        // With no image Uri nothing is sent and openAccountPluginResult stays pending.
        if (uri != null) {
            OaModel.compressImageObservable(this, uri).subscribe(
                { imageBytes ->
                    // 发送 bytes 流
                    Timber.w("sendImageToFlutter success ${imageBytes.size}")
                    // The safe call means the compressed bytes are dropped when no Flutter request
                    // is waiting.
                    openAccountPluginResult?.success(imageBytes)
                    openAccountPluginResult = null
                },
                { error ->
                    Timber.w("sendImageToFlutter fail ${error.message}")
                    // Sends the error code "Exception encountered" with "sendImageToFlutter" as
                    // the message and the throwable's message as details.
                    openAccountPluginResult?.error("Exception encountered", "sendImageToFlutter", error.message)
                    openAccountPluginResult = null
                }
            )
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored, which leaves any pending Flutter result
        // unanswered.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                /**
                 *  拍照获取图片
                 *  需要动态权限 CAMERA
                 */
                TAKE_PHOTO -> sendImageToFlutter()

                /**
                 *  选择相册获取图片
                 *  需要动态权限 READ_EXTERNAL_STORAGE
                 */
                OPEN_ALBUM -> {
                    // The album Uri is turned into a file path; if that path is null or no data
                    // came back, nothing is sent.
                    data?.data?.let {
                        val imagePath = CameraUtil.getRealPathFromUri(this, it)
                        if (imagePath != null) {
                            // Overwrites imageUri, so a Uri left over from an earlier camera shot
                            // is replaced by the album file.
                            imageUri = Uri.fromFile(File(imagePath))
                            sendImageToFlutter()
                        }
                    }
                }

            }
        }
    }
}
