package com.dorviza.niua.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.AutoDisposeConverter
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

/**
 * lifecycle绑定rx操作
 */
fun <T> bindLifecycle(
    lifecycleOwner: LifecycleOwner,
    event: Lifecycle.Event = Lifecycle.Event.ON_DESTROY
): AutoDisposeConverter<T> =
    AutoDispose.autoDisposable<T>(AndroidLifecycleScopeProvider.from(lifecycleOwner, event))
