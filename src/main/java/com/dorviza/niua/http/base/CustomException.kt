/*
 * An open exception that carries a numeric code, a message and optional content text.
 */
package com.dorviza.niua.http.base

open class CustomException(
    val code: Int,
    override val message: String,
    val content: String?
) : Exception(message)
