/*
 * Lifecycle-observing presenter that holds its view and model. Of its lifecycle callbacks, only
 * onDestroy acts, by forwarding to model.onDestroy. bindLifecycle ties streams to the owner that
 * the base activity or fragment sets.
 */
package com.dorviza.niua.mvp.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.dorviza.niua.utils.bindLifecycle
import com.uber.autodispose.AutoDisposeConverter

/**
 * @description 管理model和View层的交互
 */
open class BasePresenter<V: IView, M: IModel>(private val rootView:V, private val model:M) : IPresenter {



    /**
     * Because this is lateinit, bindLifecycle and getLifecycleOwner throw
     * UninitializedPropertyAccessException until setLifecycleOwner has run.
     */
    private lateinit var lifecycleOwner:LifecycleOwner


    override fun onCreate(owner: LifecycleOwner) {

    }

    override fun onStart(owner: LifecycleOwner) {

    }

    override fun onResume(owner: LifecycleOwner) {

    }

    override fun onPause(owner: LifecycleOwner) {

    }

    override fun onStop(owner: LifecycleOwner) {

    }

    override fun onDestroy(owner: LifecycleOwner) {
        this.model.onDestroy()
    }

    override fun onLifecycleChanged(owner: LifecycleOwner, event: Lifecycle.Event) {

    }



    fun getRootView(): V {
        return this.rootView
    }
    fun <T> bindLifecycle(event: Lifecycle.Event = Lifecycle.Event.ON_DESTROY): AutoDisposeConverter<T> {
        return bindLifecycle(this.lifecycleOwner, event)
    }

    override fun setLifecycleOwner(owner: LifecycleOwner) {
        this.lifecycleOwner = owner
    }

    fun getLifecycleOwner(): LifecycleOwner {
        return this.lifecycleOwner
    }

}
