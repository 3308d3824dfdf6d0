/*
 * Builds an explicit Intent and copies each key-value pair into its extras, choosing the putExtra
 * overload from the value's runtime type. A value that matches no branch, such as an object that
 * is not Serializable, stops the build with IllegalArgumentException naming the key and the class.
 */
package com.dorviza.niua.utils.result

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

object AnkoInternals {

    /**
     * An explicit intent for [clazz] with each pair put into its extras.
     */
    @JvmStatic
    fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        for ((key, value) in params) {
            // Branch order matters because the first match wins. A String is both CharSequence and
            // Serializable, and takes the CharSequence branch. A Bundle is Parcelable, but takes
            // the Bundle branch.
            when (value) {
                // The cast picks one overload, since a bare null would match several putExtra
                // signatures.
                null -> intent.putExtra(key, null as Serializable?)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is CharSequence -> intent.putExtra(key, value)
                is Float -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Char -> intent.putExtra(key, value)
                is Short -> intent.putExtra(key, value)
                is Byte -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Bundle -> intent.putExtra(key, value)
                is Parcelable -> intent.putExtra(key, value)
                is IntArray -> intent.putExtra(key, value)
                is LongArray -> intent.putExtra(key, value)
                is FloatArray -> intent.putExtra(key, value)
                is DoubleArray -> intent.putExtra(key, value)
                is CharArray -> intent.putExtra(key, value)
                is ShortArray -> intent.putExtra(key, value)
                is ByteArray -> intent.putExtra(key, value)
                is BooleanArray -> intent.putExtra(key, value)
                is Array<*> -> when {
                    // isArrayOf checks the array's element type, not its contents. A String[]
                    // matches here, while a CharSequence[] holding only Strings falls to the next
                    // case. Other arrays, such as Array<Int>, go in as Serializable.
                    value.isArrayOf<String>() -> intent.putExtra(key, value)
                    value.isArrayOf<CharSequence>() -> intent.putExtra(key, value)
                    value.isArrayOf<Parcelable>() -> intent.putExtra(key, value)
                    else -> intent.putExtra(key, value as Serializable)
                }
                is Serializable -> intent.putExtra(key, value)
                else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
            }
        }
        return intent
    }
}
