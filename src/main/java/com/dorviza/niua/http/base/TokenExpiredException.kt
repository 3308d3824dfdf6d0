/*
 * A GlobalException subtype that adds no fields of its own.
 */
package com.dorviza.niua.http.base

class TokenExpiredException : GlobalException()
