/*
 * Copies the content a Uri points to into a new temp file in the app's cache directory, naming it
 * from the current time and an extension taken from the Uri or its MIME type. Creation and copy
 * failures are logged and give null; exists and deleteFile accept a null file.
 */
package com.dorviza.niua.utils

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.webkit.MimeTypeMap

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

import timber.log.Timber

object FileUtil {

    fun exists(file: File?): Boolean {
        return file != null && file.exists()
    }

    fun deleteFile(file: File?) {
        if (file != null && file.exists()) {
            // The file is first renamed to its own path with the current millisecond count
            // appended, then that renamed path is deleted.
            val tmp = File(file.absolutePath + System.currentTimeMillis())
            file.renameTo(tmp)
            tmp.delete()
        }
    }

    fun savePrivateTempFile(context: Context, uri: Uri): File? {
        try {
            return createPrivateTempFile(
                context,
                getExtension(context, uri)
            )?.let { file ->
                copyFile(context, uri, file)
                file
            }
        }
        catch (e: IOException) {
            Timber.e(e)
        }
        catch (e: NullPointerException) {
            Timber.e(e)
        }
        return null
    }

    @Throws(IOException::class)
    private fun copyFile(context: Context, srcUri: Uri, destFile: File) {
        val inputStream = context.contentResolver.openInputStream(srcUri) ?: return
        inputStream.use { input ->
            FileOutputStream(destFile, false).use { output ->
                val bytes = ByteArray(1024)
                var read: Int
                while (input.read(bytes).also { read = it } != -1) {
                    output.write(bytes, 0, read)
                }
                output.flush()
            }
        }
    }

    private fun getExtension(context: Context, uri: Uri): String {
        val uriString = uri.toString()
        // Non-content Uris take the text after the last dot of the final path segment; content
        // Uris ask the resolver for the MIME type.
        return if (!uriString.startsWith("content://")) {
            getExtension(uri.lastPathSegment ?: "")
        }
        else getContentExtension(context, uri)
    }

    private fun getExtension(uri: String): String {
        var extension = ""
        // For "photo.JPG" the dot is at index 5, giving "jpg"; with no dot the result is empty.
        val dotIndex = uri.lastIndexOf(".")
        if (dotIndex >= 0 && dotIndex < uri.length) {
            extension = uri.substring(uri.lastIndexOf(".") + 1)
        }

        return extension.lowercase(Locale.US)
    }

    private fun getContentExtension(context: Context, uri: Uri): String {
        // A MIME type such as image/png maps to png; if that lookup gives null or empty, the
        // extension is taken from the Uri path instead.
        var mimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri))
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = MimeTypeMap.getFileExtensionFromUrl(uri.path)
        }
        return if (mimeType != null)
            mimeType.lowercase(Locale.US)
        else ""
    }

    private fun createPrivateTempFile(context: Context, extension: String?): File? {
        var result: File? = null
        try {
            // createTempFile puts random digits between prefix and suffix, so an extension of png
            // gives temp_, the millisecond count, those digits, then .png.
            result = File.createTempFile(createTempFileNamePrefix(), ".$extension", context.cacheDir)
        }
        catch (e: IOException) {
            Timber.e(e)
        }
        return result
    }

    private fun createTempFileNamePrefix(): String {
        return "temp_" + System.currentTimeMillis()
    }
}
