/*
 * Holds two shared Gson setups, one using field names as they are and one mapping them to
 * snake_case keys, and wraps each conversion so any exception is swallowed and null is returned.
 * The key lookups parse a JSON string into an object first and return the value under a key, again
 * null on failure.
 */
package com.dorviza.niua.utils

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import java.io.Reader
import java.lang.reflect.Type

object GsonHelper {

    /**
     * Allows NaN and infinite doubles to be written, and maps whose keys serialize to JSON objects
     * or arrays are written as arrays of key-value pairs instead of using the key's toString.
     */
    val GSON: Gson =
        GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .enableComplexMapKeySerialization()
            .create()

    /**
     * A field named lastPrice is read from and written as the key last_price.
     */
    val GSON_UNDERSCORE: Gson =
        GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()

    /**
     * Type for ArrayList<String>, for the fromJson overloads that take a Type.
     */
    val STRING_TOKEN_LIST: Type = object : TypeToken<ArrayList<String>>() {}.type


    /**
     * Gives null when serialization throws, so null here means failure rather than a null input.
     */
    fun toJson(obj: Any): String? {
        var result: String? = null
        try {
            result = GSON.toJson(obj)
        }
        catch (ignored: Exception) {
        }
        return result
    }

    fun <T> fromJson(json: String, type: Type): T? {
        var result: T? = null
        try {
            // T is inferred at the call site and not checked here, so a mismatched type surfaces
            // later as a ClassCastException where the result is used.
            result = GSON.fromJson(json, type)
        }
        catch (ignored: Exception) {
        }
        return result
    }

    fun <T> fromJson(json: String, classOfT: Class<T>): T? {
        var result: T? = null
        try {
            result = GSON.fromJson(json, classOfT)
        }
        catch (ignored: Exception) {
        }
        return result
    }

    fun <T> fromJson(json: JsonElement, classOfT: Class<T>): T? {
        var result: T? = null
        try {
            result = GSON.fromJson(json, classOfT)
        }
        catch (ignored: Exception) {
        }
        return result
    }

    fun <T> fromJson(json: JsonElement, type: Type): T? {
        var result: T? = null
        try {
            result = GSON.fromJson(json, type)
        }
        catch (ignored: Exception) {
        }
        return result
    }

    fun <T> fromJson(json: Reader, type: Type): T? {
        var result: T? = null
        try {
            result = GSON.fromJson(json, type)
        }
        catch (ignored: Exception) {
        }
        return result
    }

    fun <T> fromJsonUnderScore(json: JsonElement, classOfT: Class<T>): T? {
        var result: T? = null
        try {
            result = GSON_UNDERSCORE.fromJson(json, classOfT)
        }
        catch (ignored: Exception) {
        }
        return result
    }

    fun <T> fromJsonUnderScore(json: String, classOfT: Class<T>): T? {
        var result: T? = null
        try {
            result = GSON_UNDERSCORE.fromJson(json, classOfT)
        }
        catch (ignored: Exception) {
        }
        return result
    }

    fun <T> fromJsonUnderScore(json: String, type: Type): T? {
        var result: T? = null
        try {
            result = GSON_UNDERSCORE.fromJson(json, type)
        }
        catch (ignored: Exception) {
        }
        return result
    }

    fun getAsString(jsonObject: JsonObject, key: String): String? {
        var result: String? = null
        try {
            // A missing key makes get return null and the asString call throw; that case and
            // values with no string form, such as objects, all end up as null.
            result = jsonObject.get(key).asString
        }
        catch (ignored: Exception) {
        }
        return result
    }

    fun getAsJsonElement(json: String, key: String): JsonElement? {
        var result: JsonElement? = null
        try {
            val jsonObject = getAsJsonObject(json)
            // Unparseable JSON or a non-object root throws inside getAsJsonObject and is caught; a
            // missing key gives null directly.
            result = jsonObject[key]
        }
        catch (ignored: Exception) {
        }
        return result
    }

    fun getAsJsonArray(json: String, key: String): JsonArray? {
        var result: JsonArray? = null
        try {
            val jsonObject = getAsJsonObject(json)
            // A value under the key that is not an array throws a ClassCastException, which is
            // caught and gives null.
            result = jsonObject.getAsJsonArray(key)
        }
        catch (ignored: Exception) {
        }
        return result
    }

    fun getAsJsonObject(json: String, key: String): JsonObject? {
        var result: JsonObject? = null
        try {
            val jsonObject = getAsJsonObject(json)
            result = jsonObject.getAsJsonObject(key)
        }
        catch (ignored: Exception) {
        }
        return result
    }

    /**
     * Unlike the helpers above, this one does not catch: invalid JSON or a root that is not an
     * object throws to the caller.
     */
    fun getAsJsonObject(json: String): JsonObject {
        return JsonParser().parse(json).asJsonObject
    }
}
