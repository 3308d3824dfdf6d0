/*
 * An open exception with no parameters, used as the base of TokenExpiredException.
 */
package com.dorviza.niua.http.base

open class GlobalException : Exception()
