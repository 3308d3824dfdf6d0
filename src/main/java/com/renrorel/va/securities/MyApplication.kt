/*
 * Application class that installs MultiDex and builds the Dagger AppComponent from the base
 * class's modules into a static field. In the main process it also runs AppModel startup, and when
 * the app quits it calls AppModel.appQuit.
 */
package com.renrorel.va.securities

import android.content.Context

import androidx.multidex.MultiDex

import com.dorviza.niua.di.component.AppComponent
import com.dorviza.niua.di.component.DaggerAppComponent
import com.dorviza.niua.model.AppModel
import com.dorviza.niua.mvp.base.BaseApplication
import com.dorviza.niua.utils.Utils

class MyApplication : BaseApplication() {

    companion object {
        /**
         *  AppComponent 参数
         */
        public lateinit var appComponent: AppComponent
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        // Other processes of the app skip AppModel setup; init runs before appCreate.
        if (Utils.isMainProcess(this)) {
            AppModel.init()
            AppModel.appCreate()
        }
    }

    override fun injectApp() {
        appComponent = DaggerAppComponent.builder()
            .appModule(getAppModule())
            .globalConfigModule(getGlobalConfigModule())
            .httpClientModule(getHttpClientModule())
            .serviceModule(getServiceModule())
            .build()
        // Inject this application so the component can fill its injected members.
        appComponent.inject(this)
    }

    override fun onTerminate() {
        super.onTerminate()
    }

    override fun onForeground() {

    }

    override fun onBackground() {

    }

    override fun onAppQuit() {
        AppModel.appQuit()
    }
}
