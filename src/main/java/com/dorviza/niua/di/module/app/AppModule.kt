/*
 * Dagger module that gives the graph the application instance it was built with and a scheduler
 * provider.
 */
package com.dorviza.niua.di.module.app

import com.dorviza.niua.di.module.scheduler.AppSchedulerProvider
import com.dorviza.niua.di.module.scheduler.SchedulerProvider
import com.dorviza.niua.mvp.base.BaseApplication
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule(private val application: BaseApplication) {

    @Provides
    @Singleton
    fun provideApplication(): BaseApplication = application

    @Provides
    @Singleton
    fun provideSchedulerProvider(): SchedulerProvider = AppSchedulerProvider()

}
