/*
 * Lets a presenter watch its owner's lifecycle through both observer styles, with the per-event
 * methods from DefaultLifecycleObserver and every event passed on to onLifecycleChanged.
 */
package com.dorviza.niua.mvp.base

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Presenter added as an observer of its screen's lifecycle: onCreate..onDestroy follow the owner,
 * and onLifecycleChanged hears every event.
 */
interface IPresenter : DefaultLifecycleObserver, LifecycleEventObserver {

    fun onLifecycleChanged(owner: LifecycleOwner, event: Lifecycle.Event)

    fun setLifecycleOwner(owner: LifecycleOwner)

    /**
     * The default forwards each event unchanged, so implementations override onLifecycleChanged
     * rather than onStateChanged.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        onLifecycleChanged(source, event)
    }
}
