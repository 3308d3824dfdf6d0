/*
 * Default IModel giving subclasses setter-injected schedulers and a ServiceManager. Its onDestroy,
 * reached from BasePresenter.onDestroy, does nothing.
 */
package com.dorviza.niua.mvp.base

import com.dorviza.niua.di.module.scheduler.SchedulerProvider
import com.dorviza.niua.http.service.ServiceManager
import javax.inject.Inject

/**
 * @description 如果当前模式不需要使用到Model,可以使用BaseModel
 */
open class BaseModel : IModel{

    @set:Inject
    lateinit var schedulers:SchedulerProvider

    @set:Inject
    lateinit var serviceManager: ServiceManager

    override fun onDestroy() {

    }
}
