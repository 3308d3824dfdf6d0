/*
 * Loads, downsamples, rotates and JPEG-compresses photos within a memory budget. rotateImage(File,
 * Int) is the main path. It checks the file with a bounds-only decode and derives a maximum side
 * length from the heap limit. It then decodes with a power-of-two sample size and rotates by the
 * EXIF angle. scaleBitmap applies the same ratio logic to a bitmap that is already decoded, and
 * compressImage turns a bitmap into JPEG bytes under a size cap.
 */
package com.dorviza.niua.utils

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.math.sqrt
import timber.log.Timber

/**
 * 照片处理工具类
 */
object ImageUtil {

    /**
     * Starting JPEG quality for compressImage; each pass lowers it by 5, down to
     * MINIMUM_COMPRESS_QUALITY, so at most 17 encodes run (100, 95, … 20).
     */
    private const val INITIAL_IMAGE_QUALITY = 100

    /**
     * Share of the smaller heap limit that getMaxAvailableImageSize allows for decoded images.
     */
    private const val IMAGE_MEMORY_ALLOCATION_FACTOR = 0.7

    private const val MINIMUM_COMPRESS_QUALITY = 20

    /** 验证照片合法 */
    fun isImageFile(file: File): Boolean {
        if (!FileUtil.exists(file)) {
            return false
        }
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.path, options)
        // A failed decode leaves outWidth and outHeight at -1, so a file BitmapFactory cannot
        // parse is rejected without decoding pixels.
        return options.outWidth != -1 && options.outHeight != -1
    }

    /** 缩放原图 */
    fun scaleBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        var result = bitmap
        val srcWidth = bitmap.width
        val srcHeight = bitmap.height
        if (srcHeight > maxHeight || srcWidth > maxWidth) {
            // scale is a power of two. For example, 4000x3000 with a 1000x1000 limit stops at 4,
            // giving 1000x750. Each side gets its own ratio and the larger one is taken, so both
            // sides fit.
            val scale = maxOf(calculateScaleRatio(srcWidth, srcWidth, maxWidth, maxWidth),
                calculateScaleRatio(srcHeight, srcHeight, maxHeight, maxHeight))
            val destWidth = srcWidth / scale
            val destHeight = srcHeight / scale
            // createScaledBitmap rejects a zero side, which the division can produce: 4000x1 at
            // scale 4 gives 1000x0, and then the original bitmap is returned.
            if (destHeight > 0 && destWidth > 0) {
                result = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, false)
            }
        }
        return result
    }

    /** 根据照片的EXIF旋转原图 */
    fun rotateImage(srcFile: File, numImagesDecode: Int): Bitmap? {
        if (!isImageFile(srcFile)) {
            return null
        }
        // Two decode instances are budgeted per requested image, so numImagesDecode 1 gives a
        // factor of 2.0; zero or negative counts end up as 1.
        val maxSize = getMaxAvailableImageSize(2.0f * numImagesDecode)
        // The same maxSize bounds both sides, so the limit is a square; null means the full decode
        // failed.
        val old = decodeImageFromFile(srcFile.path, maxSize, maxSize) ?: return null
        // The angle is read from the file, because the decoded bitmap carries no EXIF data.
        return rotateImage(getImageDegree(srcFile.path), old)
    }

    /** 压缩照片至不大于指定大小，返回照片的Bytes */
    fun compressImage(bitmap: Bitmap, maxFileSize: Long): ByteArray {
        // Int.MAX_VALUE makes the first pass run for any smaller maxFileSize.
        var fileSize = Int.MAX_VALUE
        var quality = INITIAL_IMAGE_QUALITY
        val bos = ByteArrayOutputStream()
        while (fileSize > maxFileSize && quality >= MINIMUM_COMPRESS_QUALITY) {
            try {
                bos.flush()
                bos.reset()
            } catch (e: IOException) {
                Timber.e(e)
                return ByteArray(0)
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos)
            fileSize = bos.toByteArray().size
            // Quality drops after measuring, so the log shows the next quality to try.
            quality -= 5
            Timber.w("compressImage $fileSize $quality")
        }
        // The input bitmap is recycled on both the fitting and the too-large path, so callers must
        // not use it afterwards.
        bitmap.recycle()
        if (fileSize > maxFileSize) {
            return ByteArray(0)
        }
        bos.use { return bos.toByteArray() }
    }

    /**
     * For 90 or 270 degrees the output dimensions swap, e.g. 4000x3000 becomes 3000x4000.
     */
    private fun rotateImage(angle: Int, old: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        return Bitmap.createBitmap(old, 0, 0, old.width, old.height, matrix, true)
    }

    /**
     * Decodes twice, bounds first and then pixels with inSampleSize, so the full-resolution image
     * is never allocated.
     */
    private fun decodeImageFromFile(pathName: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(pathName, options)
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(pathName, options)
    }

    private fun getMaxAvailableImageSize(instanceFactor: Float): Int {
        var instanceFactor = instanceFactor
        if (instanceFactor < 1) {
            instanceFactor = 1.0f
        }
        val runtimeMaxMemory = Runtime.getRuntime().maxMemory()
        val appMaxMemory = getMemoryClass() * 1024 * 1024L
        // E.g. both limits 256 MB, factor 2: 268435456 × 0.7 / 2 = 93952409 bytes; a third is
        // 31317469, whose root gives a side of 5596.
        val calcMaxMemory =
            (runtimeMaxMemory.coerceAtMost(appMaxMemory) * IMAGE_MEMORY_ALLOCATION_FACTOR / instanceFactor).toLong()
        // 取可用内存的三分之一开方作为最大边长
        return sqrt(calcMaxMemory / 3.0).toInt()
    }


    private fun getMemoryClass(): Int {
        val activityManager =
            Utils.getApp().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.memoryClass
    }

    /** 读取照片exif信息中的旋转角度 */
    private fun getImageDegree(path: String): Int {
        var degree = 0
        try {
            val exifInterface = ExifInterface(path)
            val orientation = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            // Only the three plain rotations map to an angle; mirrored orientations and unknown
            // values leave 0, as does an IOException.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> degree = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> degree = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> degree = 270
            }
        } catch (e: IOException) {
            Timber.e(e)
        }
        return degree
    }

    /** 计算缩放因子 */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int, reqHeight: Int
    ): Int {
        val width = options.outWidth
        val height = options.outHeight
        return calculateScaleRatio(width, height, reqWidth, reqHeight)
    }

    /**
     * Doubles while both sides still exceed their limits, so it stops once either fits and the
     * other may stay larger: 6000x4000 against 2000x2000 gives 2, leaving 3000x2000.
     */
    private fun calculateScaleRatio(srcWidth: Int, srcHeight: Int, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (srcHeight > reqHeight || srcWidth > reqWidth) {
            while (srcHeight / inSampleSize > reqHeight && srcWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /** 将图片Uri转换为图片文件Bitmap */
    fun getBitmapFromUri(context: Context, uri: Uri): Bitmap? {
        // Decodes at full resolution with no sampling; any exception while opening or decoding is
        // printed and yields null.
        try {
            val parcelFileDescriptor: ParcelFileDescriptor? =
                context.contentResolver.openFileDescriptor(uri, "r")
            val fileDescriptor = parcelFileDescriptor?.fileDescriptor
            val image = BitmapFactory.decodeFileDescriptor(fileDescriptor)
            parcelFileDescriptor?.close()
            return image
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
