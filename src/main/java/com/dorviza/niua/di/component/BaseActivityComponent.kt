/*
 * Declares a Dagger subcomponent that injects BaseInjectActivity<IPresenter> instances and
 * installs only AndroidInjectionModule.
 */
package com.dorviza.niua.di.component

import com.dorviza.niua.mvp.base.BaseInjectActivity
import com.dorviza.niua.mvp.base.IPresenter

import dagger.Subcomponent
import dagger.android.AndroidInjectionModule
import dagger.android.AndroidInjector

@Subcomponent(modules = arrayOf(AndroidInjectionModule::class))
interface BaseActivityComponent : AndroidInjector<BaseInjectActivity<IPresenter>> {

    /**
     * Dagger generates this builder, which binds the activity before building its injector.
     */
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<BaseInjectActivity<IPresenter>>()
}
