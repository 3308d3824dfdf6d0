/*
 * Defines the Dagger root component, scoped @Singleton, whose graph combines the Android injection
 * modules with the app, config, HTTP, service, activity and fragment modules. BaseApplication is
 * injected through it, and it exposes four bindings for code that cannot be injected directly.
 */
package com.dorviza.niua.di.component

import com.dorviza.niua.di.module.ActivitiesModule
import com.dorviza.niua.di.module.FragmentsModule
import com.dorviza.niua.di.module.app.AppModule
import com.dorviza.niua.di.module.app.GlobalConfigModule
import com.dorviza.niua.di.module.app.HttpClientModule
import com.dorviza.niua.di.module.app.ServiceModule
import com.dorviza.niua.di.module.scheduler.SchedulerProvider
import com.dorviza.niua.http.service.ServiceManager
import com.dorviza.niua.mvp.base.BaseApplication

import dagger.Component
import dagger.android.AndroidInjectionModule
import dagger.android.support.AndroidSupportInjectionModule

import javax.inject.Singleton

import okhttp3.OkHttpClient

/**
 * 提供项目中全局单例的实例对象
 *
 */
@Singleton
@Component(
        modules = arrayOf(AndroidInjectionModule::class, AndroidSupportInjectionModule::class,
                AppModule::class, GlobalConfigModule::class, HttpClientModule::class,
                ServiceModule::class, ActivitiesModule::class, FragmentsModule::class)
)
interface AppComponent {

    fun inject(application: BaseApplication)

    fun baseApplication(): BaseApplication
    /**
     * Singleton scope means callers share one client instance per component.
     */
    fun okhttpClient(): OkHttpClient
    fun serviceManager(): ServiceManager
    fun schedulerProvider(): SchedulerProvider
}
