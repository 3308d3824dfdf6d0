/*
 * Base Application that initialises Utils, has subclasses build their Dagger graph in injectApp,
 * and exposes the activity and support-fragment injectors that BaseInjectActivity and
 * BaseInjectFragment reach through AndroidInjection. It also supplies module factories for that
 * graph. The GlobalConfigModule factory installs a logging interceptor and a global request
 * handler that appends device and app query parameters to every request URL. onAppQuit is the hook
 * BaseInjectActivity calls when the root activity is finished by a second back press.
 */
package com.dorviza.niua.mvp.base

import android.app.Activity
import android.app.Application
import android.os.Build
import androidx.fragment.app.Fragment
import com.ihsanbal.logging.Level
import com.ihsanbal.logging.LoggingInterceptor
import com.dorviza.niua.di.module.app.AppModule
import com.dorviza.niua.di.module.app.GlobalConfigModule
import com.dorviza.niua.di.module.app.HttpClientModule
import com.dorviza.niua.di.module.app.ServiceModule
import com.dorviza.niua.http.base.interceptor.HttpRequestHandler
import com.dorviza.niua.utils.Utils
import com.renrorel.va.securities.R
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasActivityInjector
import dagger.android.support.HasSupportFragmentInjector
import javax.inject.Inject
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.internal.platform.Platform

abstract class BaseApplication : Application(), Utils.ActivityLifecycleImpl.OnAppStatusChangedListener, HasActivityInjector, HasSupportFragmentInjector {

    /**
     * Set by the subclass's component during injectApp. It is lateinit, so activityInjector()
     * throws if an activity injects before that has run.
     */
    @set:Inject
    lateinit var activityInjector: DispatchingAndroidInjector<Activity>

    @set:Inject
    lateinit var supportFragmentInjector: DispatchingAndroidInjector<Fragment>

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        Utils.addListener(this,this)
        // Must set both injector fields before any BaseInjectActivity.onCreate calls
        // AndroidInjection.inject, which reads them through the overrides below.
        injectApp()
    }
    abstract fun injectApp()

    abstract fun onAppQuit()

    /**
     * Each call builds a new module for the subclass's component.
     */
    protected fun getAppModule(): AppModule {
        return AppModule(this)
    }

    protected fun getGlobalConfigModule(): GlobalConfigModule {
        return GlobalConfigModule.builder()
            .baseurl("https://api.service.example")
            .addInterceptor(
                LoggingInterceptor.Builder()
                    .loggable(false)
                    .setLevel(Level.BASIC)
                    .log(Platform.INFO)
                    .request("Request")
                    .response("Response")
                    .build()
            )
            .globeHttpRequestHandler(object : HttpRequestHandler {

                override fun onHttpRequestBefore(
                    chain: Interceptor.Chain,
                    request: okhttp3.Request
                ): okhttp3.Request {
                    // Rebuilds the request with the extended URL while keeping its method and
                    // body. For example, GET /list?page=2 goes out as
                    // /list?page=2&device=<model>&appName=<name>&platform=android&screenW=1080&screenH=1920.
                    val builder = request.newBuilder()
                        .url(addAdditionalQueryParameters(request))
                    builder.method(request.method, request.body)
                    return builder.build()
                }

                override fun onHttpResultResponse(
                    httpResult: String,
                    chain: Interceptor.Chain,
                    response: okhttp3.Response
                ): okhttp3.Response {
                    // The response is passed on unchanged, and httpResult is not read.
                    return response
                }

            })
            .build()
    }

    private fun addAdditionalQueryParameters(request: okhttp3.Request): HttpUrl {
        // addQueryParameter appends rather than replaces, so a URL that already carries a device
        // parameter ends up with two. The builder percent-encodes values, such as a model name
        // with spaces.
        return request.url.newBuilder()
            .addQueryParameter("device", Build.MODEL)
            .addQueryParameter("appName", getString(R.string.app_name))
            .addQueryParameter("platform", "android")
            .addQueryParameter("screenW", "1080")
            .addQueryParameter("screenH", "1920")
            /*
            * 添加需要在所有请求中携带的参数
            * */
            .build()
    }

    protected fun getHttpClientModule(): HttpClientModule {
        return HttpClientModule()
    }


    protected fun getServiceModule(): ServiceModule {
        return ServiceModule()
    }

    override fun activityInjector(): AndroidInjector<Activity> {
        // AndroidSupportInjection falls back to the fragment injector below when neither a parent
        // fragment nor the activity provides one.
        return activityInjector
    }

    override fun supportFragmentInjector(): AndroidInjector<Fragment> {
        return supportFragmentInjector
    }

}
