/*
 * Drives the open_account_plugin image requests through a DartConsole under Robolectric. Each test
 * feeds a method-call line, then console directives starting with ':' that settle the permission
 * prompt and supply a camera or gallery file, and reads what the console printed. run gathers that
 * output until a 'result ' line appears. takeAnswer wraps the MethodChannel.Result parked in
 * FlutterViewActivity so the raw answer bytes can be inspected. It can only run after the request
 * line has been fed, because the result is parked only once the plugin has the call.
 */
package com.dorviza.niua.plugin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color

import com.renrorel.va.securities.AppStart
import com.renrorel.va.securities.DeviceHost
import com.renrorel.va.securities.FlutterViewActivity

import io.flutter.console.DartConsole
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.util.Random

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OpenAccountPluginTest {
    private lateinit var console: DartConsole

    @Before
    fun start() {
        // Each test gets its own console registered with DeviceHost. Whatever is written to the
        // stream is discarded, so tests see only the strings that feed and idle return.
        console = DeviceHost.register(AppStart.start(PrintStream(OutputStream.nullOutputStream())))
    }

    /** Feeds the lines, then idles until a result prints or [millis] pass; returns all that printed. */
    private fun run(millis: Int, vararg lines: String): String {
        val out = StringBuilder()
        lines.forEach { out.append(console.feed(it)) }
        // Idles in 50 ms steps, so millis is rounded down to whole steps: run(300, ...) idles at
        // most 6 times and run(5000, ...) at most 100. Once a 'result ' line has appeared, the
        // remaining iterations do nothing.
        for (i in 0 until millis / 50) if (!out.contains("result ")) out.append(console.idle(50))
        return out.toString()
    }

    /** The bytes the parked image request answers with, taken on their way to the Dart side. */
    private fun takeAnswer(): () -> ByteArray? {
        var bytes: ByteArray? = null
        // The !! fails if no request has parked a result yet, which is why each test feeds the
        // request line before calling this.
        val parked = FlutterViewActivity.openAccountPluginResult!!
        // Kotlin delegation passes error and notImplemented to the parked result unchanged; only
        // success is intercepted.
        FlutterViewActivity.openAccountPluginResult = object : MethodChannel.Result by parked {
            override fun success(result: Any?) {
                // The cast expects the plugin to answer with a ByteArray. The bytes are recorded
                // before forwarding, so the Dart side still gets its answer.
                bytes = result as ByteArray
                parked.success(result)
            }
        }
        // Returns a reader rather than the bytes, because the answer arrives later, while run
        // idles.
        return { bytes }
    }

    @Test
    fun takenPhotoIsAnsweredAsJpegTurnedUprightByItsExif() {
        console.feed("open_account_plugin getImageFromTakePhoto")
        val answer = takeAnswer()
        val out = run(5000, ":permission grant", ":camera src/test/resources/images/sideways.jpg")
        assertTrue(out, out.contains("result open_account_plugin.getImageFromTakePhoto: <"))
        // Stored 48x32, left half red, EXIF "rotate 90": upright it is 32x48 with red on top.
        val image = BitmapFactory.decodeByteArray(answer()!!, 0, answer()!!.size)
        assertEquals(32 to 48, image.width to image.height)
        // Pixel (16,4) lies near the top and (16,44) near the bottom of the upright 32x48 image.
        // The threshold of 200 leaves room for JPEG colour loss.
        assertTrue(Color.red(image.getPixel(16, 4)) > 200 && Color.blue(image.getPixel(16, 44)) > 200)
    }

    @Test
    fun pickedImageIsAnswered() {
        val out = run(5000, "open_account_plugin getImageFromAlum", ":permission grant",
            ":pick src/test/resources/images/upright.jpg")
        // The regex requires a byte count starting with 1-9, so an empty answer, as in the
        // non-image case, fails here.
        assertTrue(out, Regex("result open_account_plugin.getImageFromAlum: <[1-9]\\d* bytes>").containsMatchIn(out))
    }

    @Test
    fun refusedPermissionToastsWhileDeniedOneAndCancelledPickStaySilentAndUnanswered() {
        // 300 ms allows each flow only 6 idle steps. None of these flows should print a result, so
        // each run waits the full time.
        val refused = run(300, "open_account_plugin getImageFromTakePhoto", ":permission refuse")
        assertEquals("获取权限失败！", ShadowToast.getTextOfLatestToast())
        val denied = run(300, "open_account_plugin getImageFromAlum", ":permission deny")
        val cancelled = run(300, "open_account_plugin getImageFromAlum", ":permission grant", ":pick")
        // Only the refused permission shows a toast; the denied permission and the cancelled pick
        // add none, so the count stays at one.
        assertEquals(1, ShadowToast.shownToastCount())
        assertFalse(refused + denied + cancelled, (refused + denied + cancelled).contains("result "))
    }

    @Test
    fun fileThatIsNoImageToastsAndAnswersEmptyBytes() {
        val out = run(5000, "open_account_plugin getImageFromAlum", ":permission grant",
            ":pick src/test/resources/images/not-an-image.txt")
        assertTrue(out, out.contains("result open_account_plugin.getImageFromAlum: <0 bytes>"))
        assertEquals("图片格式不正确，请重新选择", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun largeImageIsCompressedUnderTheLimit() {
        val random = Random(7)
        // Random colours with full alpha (or-ing Color.BLACK sets the alpha byte) compress poorly,
        // so the quality-100 JPEG is large. The fixed seed keeps its size the same on every run.
        val noise = Bitmap.createBitmap(IntArray(1200 * 900) { random.nextInt() or Color.BLACK }, 1200, 900, Bitmap.Config.ARGB_8888)
        val file = File.createTempFile("noise", ".jpg")
        file.outputStream().use { noise.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        console.feed("open_account_plugin getImageFromAlum")
        val answer = takeAnswer()
        run(10000, ":permission grant", ":pick $file")
        // 1048576 * 1.2f is 1258291.2, which toLong truncates to 1258291 bytes. The input file
        // must exceed this limit, and the answer must be non-empty and no larger than it.
        val limit = (1048576 * 1.2f).toLong()
        assertTrue(file.length() > limit)
        assertTrue("${answer()?.size}", answer()!!.size in 1..limit)
        // The answer keeps the 1200 px width, so the size came down without scaling the image.
        assertEquals(1200, BitmapFactory.decodeByteArray(answer()!!, 0, answer()!!.size).width)
    }
}
