/*
 * Declares a Dagger subcomponent that injects BaseInjectFragment<IPresenter> instances and
 * installs only AndroidInjectionModule.
 */
package com.dorviza.niua.di.component

import com.dorviza.niua.mvp.base.BaseInjectFragment
import com.dorviza.niua.mvp.base.IPresenter

import dagger.Subcomponent
import dagger.android.AndroidInjectionModule
import dagger.android.AndroidInjector

@Subcomponent(modules = [AndroidInjectionModule::class])
interface BaseFragmentComponent : AndroidInjector<BaseInjectFragment<IPresenter>> {

    /**
     * Dagger generates this builder, which binds the fragment before building its injector.
     */
    @Subcomponent.Builder
    abstract class Builder : AndroidInjector.Builder<BaseInjectFragment<IPresenter>>()
}
