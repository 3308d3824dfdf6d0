/*
 * Turns a picked image Uri into a compressed JPEG-free byte array off the main thread and reports
 * failures with a toast. compressImageObservable starts the chain on the io scheduler and calls
 * compressImage there. It then switches to the main thread to show an error message. The two steps
 * share errorText: compressImage sets it on failure, and the main-thread step reads it. An empty
 * array stands for failure at every step.
 */
package com.dorviza.niua.di.module.app

import android.content.Context
import android.net.Uri
import com.dorviza.niua.utils.FileUtil
import com.dorviza.niua.utils.ImageUtil
import com.dorviza.niua.utils.ToastUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object OaModel {

    /**
     * Cleared at the start of each call and set only on a failure path; null means the generic
     * message is shown.
     */
    private var errorText: String? = null

    /**
     * Size limit for the output: 1048576 × 1.2 = 1258291.2, truncated to 1258291 bytes.
     */
    private const val MAXIMUM_IMAGE_SIZE = (1048576 * 1.2f).toLong()

    // 压缩图片
    fun compressImageObservable(context: Context, imageUri: Uri): Observable<ByteArray> {
        errorText = null
        // The emitted string is only a trigger so that the work runs inside map on the io thread.
        return Observable.just("compressImageObservable")
                .subscribeOn(Schedulers.io())
                .map { compressImage(context, imageUri) }
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // The empty array is still passed downstream after the toast, so subscribers
                    // must check isEmpty themselves.
                    if (it.isEmpty()) ToastUtil.showToast(errorText ?: "图片压缩失败，请重新选择")
                    it
                }
    }

    /**
     * Saves the Uri to a private temp file, checks it, rotates, scales and compresses it; every
     * exit path deletes the temp file.
     */
    private fun compressImage(context: Context, imageUri: Uri): ByteArray {
        //存储原始图片
        val imageFile = FileUtil.savePrivateTempFile(context, imageUri)

        if (!FileUtil.exists(imageFile)) {
            errorText = "创建图片失败"
            FileUtil.deleteFile(imageFile)
            return byteArrayOf()
        }

        if (!ImageUtil.isImageFile(imageFile!!)) {
            errorText = "图片格式不正确，请重新选择"
            FileUtil.deleteFile(imageFile)
            return byteArrayOf()
        }

        //调整方向
        val rotateImageBitmap = ImageUtil.rotateImage(imageFile, 2)

        if (rotateImageBitmap == null) {
            errorText = "图片压缩失败，请重新选择"
            FileUtil.deleteFile(imageFile)
            return byteArrayOf()
        }

        //调整图片大小
        val scaleBitmap = ImageUtil.scaleBitmap(rotateImageBitmap, Int.MAX_VALUE, Int.MAX_VALUE)

        if (scaleBitmap == null) {
            errorText = "图片压缩失败，请重新选择"
            FileUtil.deleteFile(imageFile)
            return byteArrayOf()
        }

        // An empty result from the compressor is treated as failure, like the null bitmaps above.
        val compressImageByteArray = ImageUtil.compressImage(scaleBitmap, MAXIMUM_IMAGE_SIZE)

        if (compressImageByteArray.isEmpty()) {
            errorText = "图片压缩失败，请重新选择"
            FileUtil.deleteFile(imageFile)
            return byteArrayOf()
        }

        // Deletes the temp file on success as well, so only the byte array remains.
        FileUtil.deleteFile(imageFile)

        return compressImageByteArray
    }

}
