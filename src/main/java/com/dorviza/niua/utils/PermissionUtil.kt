/*
 * Asks only for the permissions not yet granted, and sorts the answer into one of three listener
 * calls. Each request registers its own one-shot launcher under a fresh key, so requests made at
 * the same time do not collide. The launcher unregisters itself when the answer comes.
 */
package com.dorviza.niua.utils

import android.content.pm.PackageManager

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import java.util.concurrent.atomic.AtomicInteger

/**
 * Gives each registration its own key, such as "permission#0" and then "permission#1"; the
 * registry needs unique keys while they are registered.
 */
private val permissionRequestKey = AtomicInteger()

/**
 * 申请动态权限：全部已授予或用户全部允许时 requestPermissionSuccess；
 * 被拒绝但还可再次申请时 requestPermissionFail；被拒绝且不再询问时 requestPermissionReject
 */
fun requestPermission(activity: FragmentActivity, listener: OnPermissionListener, vararg permissions: String) {
    val denied = permissions.filter {
        ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
    }
    if (denied.isEmpty()) {
        listener.requestPermissionSuccess()
        return
    }
    // Registered on the registry directly, so it can be called after the activity has started;
    // it is unregistered once the answer has come.
    var launcher: ActivityResultLauncher<Array<String>>? = null
    launcher = activity.activityResultRegistry.register(
        "permission#" + permissionRequestKey.getAndIncrement(),
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        launcher?.unregister()
        when {
            // all() is true on an empty map, so the emptiness check keeps a request that returned
            // no answers from counting as success.
            grants.isNotEmpty() && grants.values.all { it } -> listener.requestPermissionSuccess()
            denied.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                listener.requestPermissionFail()
            else -> listener.requestPermissionReject()
        }
    }
    launcher.launch(denied.toTypedArray())
}
