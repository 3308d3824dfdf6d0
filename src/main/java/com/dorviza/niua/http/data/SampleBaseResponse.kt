/*
 * A generic envelope for a server reply: status code, messages, payload and optional error fields.
 */
package com.dorviza.niua.http.data

data class SampleBaseResponse<T> (
        val code: Int,
        val message: String,
        val description: String,
        val data: T,
        val error: String?,
        val error_description: String?
)
