/*
 * Dagger module that creates the SampleService implementation from the shared Retrofit and keeps
 * one instance as a singleton.
 */
package com.dorviza.niua.di.module.app

import com.dorviza.niua.http.service.SampleService
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
class ServiceModule {

    @Provides
    @Singleton
    fun provideSampleService(retrofit: Retrofit): SampleService
            = retrofit.create(SampleService::class.java)

}
