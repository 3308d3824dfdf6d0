/*
 * A CustomException subtype that passes code, message and content straight through.
 */
package com.dorviza.niua.http.base

class ServerException(
    code: Int,
    message: String,
    content: String?
) : CustomException(code, message, content)
