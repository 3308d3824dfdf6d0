/*
 * Subclasses JPush's JCommonService without overriding anything, keeping its behavior unchanged.
 */
package com.dorviza.niua.app.service

import cn.jpush.android.service.JCommonService

open class JService : JCommonService() {

}
