/*
 * Thin facade over MMKV. init must run once before any other call. Every other method looks up the
 * MMKV instance for the given id on each call, falling back to one shared default instance.
 */
package com.dorviza.niua.utils

import com.tencent.mmkv.MMKV
import timber.log.Timber

object MMKVUtil {

    /**
     * Instance id used whenever a caller passes none, so all default calls share one store.
     */
    private const val MMKV_DEFAULT_ID = "default_id"

    fun init() {
        val root = MMKV.initialize(Utils.getApp())
        Timber.w("init MMKV success, root is $root")
    }

    /**
     * Each put overload returns MMKV's encode result; a null String value is passed straight to
     * encode.
     */
    fun put(key: String, value: String?, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).encode(key, value)

    fun put(key: String, value: Boolean, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).encode(key, value)

    fun put(key: String, value: Int, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).encode(key, value)

    fun put(key: String, value: Long, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).encode(key, value)

    fun put(key: String, value: Float, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).encode(key, value)

    fun put(key: String, value: Double, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).encode(key, value)

    fun put(key: String, value: ByteArray, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).encode(key, value)

    fun put(key: String, value: Set<String>, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).encode(key, value)

    /**
     * With a non-null default, a missing key yields defaultValue, which the !! relies on.
     */
    fun getString(key: String, defaultValue: String = "", id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).decodeString(key, defaultValue)!!

    fun getBoolean(key: String, defaultValue: Boolean = false, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).decodeBool(key, defaultValue)

    /**
     * Numeric getters return -1 for a missing key unless a default is given, so a stored -1 cannot
     * be told from absence; containsKey can.
     */
    fun getInt(key: String, defaultValue: Int = -1, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).decodeInt(key, defaultValue)

    fun getLong(key: String, defaultValue: Long = -1, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).decodeLong(key, defaultValue)

    fun getFloat(key: String, defaultValue: Float = -1f, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).decodeFloat(key, defaultValue)

    fun getDouble(key: String, defaultValue: Double = -1.0, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).decodeDouble(key, defaultValue)

    /**
     * No default here: a missing key returns null.
     */
    fun getByteArray(key: String, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).decodeBytes(key)

    fun getStringSet(key: String, id: String = MMKV_DEFAULT_ID): Set<String>? =
        MMKV.mmkvWithID(id).decodeStringSet(key)

    fun remove(key: String, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).removeValueForKey(key)

    fun remove(keys: Array<String>, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).removeValuesForKeys(keys)

    /**
     * Empties only the store for this id; other ids are untouched.
     */
    fun clearAll(id: String = MMKV_DEFAULT_ID) = MMKV.mmkvWithID(id).clearAll()

    fun containsKey(key: String, id: String = MMKV_DEFAULT_ID) =
        MMKV.mmkvWithID(id).containsKey(key)

}
