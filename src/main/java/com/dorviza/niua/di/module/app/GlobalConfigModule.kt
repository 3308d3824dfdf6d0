/*
 * Dagger module that holds the network configuration set up through its Builder: a base URL, extra
 * interceptors and an optional request handler. The builder's values are copied into the module
 * when build() is called. The module then exposes them as singleton bindings, which
 * HttpClientModule uses to build OkHttp and Retrofit.
 */
package com.dorviza.niua.di.module.app

import android.text.TextUtils
import com.dorviza.niua.http.base.interceptor.HttpRequestHandler
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor

@Module
class GlobalConfigModule(builder: Builder) {

    private val baseUrl: HttpUrl = builder.baseUrl
    /**
     * Copies the list, so interceptors added to the builder after build() do not reach this
     * module.
     */
    private val interceptors: ArrayList<Interceptor> = ArrayList(builder.interceptors)
    private val httpRequestHandler: HttpRequestHandler? = builder.httpRequestHandler

    /**
     * 用于创建[GlobalConfigModule]参数
     */
    class Builder {

        fun baseurl(baseUrl: String): Builder {
            // An empty string fails here with IllegalArgumentException.
            require(!TextUtils.isEmpty(baseUrl)) { "baseUrl can not be empty" }
            // A non-empty string that does not parse as an HTTP(S) URL gives null, and the !!
            // throws NullPointerException.
            this.baseUrl = baseUrl.toHttpUrlOrNull()!!
            return this
        }

        fun globeHttpRequestHandler(httpRequestHandler: HttpRequestHandler): Builder {
            this.httpRequestHandler = httpRequestHandler
            return this
        }

        fun addInterceptor(interceptor: Interceptor): Builder {
            interceptors.add(interceptor)
            return this
        }

        fun build(): GlobalConfigModule {
            return GlobalConfigModule(this)
        }

        var httpRequestHandler: HttpRequestHandler? = null

        /**
         * Default base URL, used when baseurl() is never called.
         */
        var baseUrl: HttpUrl = "https://www.none.com/".toHttpUrlOrNull()!!

        val interceptors: ArrayList<Interceptor> = arrayListOf()

    }

    companion object {

        fun builder(): Builder = Builder()

    }

    @Provides
    @Singleton
    fun provideBaseUrl(): HttpUrl {
        return baseUrl
    }

    @Provides
    @Singleton
    fun provideInterceptors(): List<Interceptor> {
        return interceptors
    }

    @Provides
    @Singleton
    fun provideHttpRequestHandler(): HttpRequestHandler {
        // Falls back to HttpRequestHandler.EMPTY when no handler was set, so this binding is never
        // null.
        return httpRequestHandler ?: HttpRequestHandler.EMPTY
    }

}
