/*
 * Builds the singleton OkHttpClient and Retrofit from the configuration bindings. The interceptors
 * and base URL come from GlobalConfigModule. The client gets fixed timeouts, the
 * RequestInterceptor and any extra interceptors. Retrofit is then built on that client with an
 * RxJava2 call adapter and a Gson converter.
 */
package com.dorviza.niua.di.module.app

import com.dorviza.niua.http.base.interceptor.RequestInterceptor
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import okhttp3.HttpUrl

@Module
class HttpClientModule {

    companion object {
        //请求超时时间 秒
        private const val TIME_OUT_SECONDS = 20L
    }

    /**
     * Service methods may return RxJava2 types, and bodies are converted with Gson; every relative
     * path resolves against the HttpUrl binding.
     */
    @Provides
    @Singleton
    fun provideRetrofit(
            builder: Retrofit.Builder, client: OkHttpClient, httpUrl: HttpUrl): Retrofit =
            builder.baseUrl(httpUrl)
                    .client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()

    @Provides
    @Singleton
    fun provideClient(
            okHttpClientBuilder: OkHttpClient.Builder,
            interceptor: RequestInterceptor,
            interceptors: List<Interceptor>
    ): OkHttpClient {
        // Mutates the injected singleton builder; the connect and read timeouts are 20 seconds,
        // and the write timeout keeps the OkHttp default.
        val builder = okHttpClientBuilder
                .connectTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS)

        // As a network interceptor it runs after all application interceptors, and only for calls
        // that actually go to the network.
        builder.addNetworkInterceptor(interceptor)

        // The extra interceptors are added as application interceptors and run in list order.
        for (item in interceptors) {
            builder.addInterceptor(item)
        }

        return builder.build()
    }

    @Provides
    @Singleton
    fun provideRetrofitBuilder(): Retrofit.Builder = Retrofit.Builder()

    @Provides
    @Singleton
    fun provideOkHttpClientBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()

}
