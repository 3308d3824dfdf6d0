/*
 * Permission outcome callbacks; requestPermissionReject is optional and does nothing by default.
 */
package com.dorviza.niua.utils

interface OnPermissionListener {

    fun requestPermissionSuccess()

    fun requestPermissionFail()

    fun requestPermissionReject() {}

}
