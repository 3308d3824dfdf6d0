/*
 * Starts the camera or the gallery with startActivityForResult, and turns a returned image uri
 * into a file path. takePhoto returns its uri because the camera writes the photo straight to it
 * through EXTRA_OUTPUT. The caller keeps that uri for the result. openAlbum returns nothing, as
 * the picked image comes back in the result intent.
 */
package com.dorviza.niua.utils

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException

import timber.log.Timber

/**
 * 拍照、相册工具类
 */
object CameraUtil {

    /**
     * 拍照：相机把照片写入缓存目录下的文件，经 FileProvider 共享。返回该文件的 uri，文件创建失败时返回 null
     */
    fun takePhoto(activity: Activity, requestCode: Int): Uri? {
        val imageUri = try {
            val dir = File(activity.cacheDir, "images").apply { mkdirs() }
            // createTempFile adds a unique part to the name, so each photo gets its own file.
            val file = File.createTempFile("photo_", ".jpg", dir)
            FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        } catch (e: IOException) {
            Timber.e(e)
            return null
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivityForResult(intent, requestCode)
        return imageUri
    }

    /**
     * 打开相册选择图片
     */
    fun openAlbum(activity: Activity, requestCode: Int) {
        val intent = Intent(Intent.ACTION_PICK)
            .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * 图片 uri 转文件路径：file uri 取其路径，媒体库的 content uri 取 DATA 列；取不到时返回 null
     */
    fun getRealPathFromUri(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            return uri.path
        }
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        // A null cursor from query gives null through ?.use, and use closes the cursor on every
        // path.
        return context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
        }
    }
}
