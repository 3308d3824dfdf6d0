/*
 * Base activity that injects its presenter with Dagger, binds it to the activity lifecycle, and
 * runs initVariables, initViews, then loadDataOnCreate and loadDataOnResume in that order. Each
 * getResources call resets the resource configuration to defaults. The task's root activity needs
 * two back presses within one second to close, after which the application's onAppQuit runs.
 */
package com.dorviza.niua.mvp.base

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.dorviza.niua.utils.Utils
import com.dorviza.niua.utils.bindLifecycle
import com.uber.autodispose.AutoDisposeConverter
import dagger.android.AndroidInjection
import javax.inject.Inject
import timber.log.Timber

abstract class BaseInjectActivity<P: IPresenter> : AppCompatActivity(){
    private var lastTapTime:Long = 0

    @set:Inject
    var presenter:P?= null

    private var firstLoad = true


    override fun onConfigurationChanged(newConfig: Configuration) {
        resources
        // Calls getResources first, so the default reset is applied before super handles the
        // change.
        super.onConfigurationChanged(newConfig)
    }
    override fun getResources(): Resources {
        val resources = super.getResources()
        val configuration = Configuration()
        configuration.setToDefaults()
        // Overwrites the configuration with a default one on every call, so fontScale, for
        // example, goes back to 1 whatever the system setting is.
        resources.updateConfiguration(configuration,resources.getDisplayMetrics())
        return resources
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        //执行依赖注入的报错可以在try..catch...中捕获但不进行操作，不影响程序中的运行但也会失去注入的功能
        try {
            // Runs before super.onCreate. On failure presenter stays null, and the lifecycle
            // binding below is skipped.
            AndroidInjection.inject(this)
        }catch (e:IllegalArgumentException){
            Timber.v("inject fail because: ${e.message}")
        }catch (e:Exception){
            e.printStackTrace()
        }
        super.onCreate(savedInstanceState)
        initLifecycleObserver(lifecycle)//把activity的生命周期注册domain中
        initVariables()//初始化变量
        initViews(savedInstanceState)//初始化控件
    }
    private fun initLifecycleObserver(lifecycle: Lifecycle) {
        with(presenter){
            this?.let {
                // The owner is set before addObserver so that BasePresenter.bindLifecycle, which
                // reads its lateinit owner, works from the first callback.
                it.setLifecycleOwner(this@BaseInjectActivity)
                lifecycle.addObserver(it)//将presenter于domain 存活周期管理中绑定
            }
        }
    }


    /**
     * @description 获取是否沉书模式
     */
    open fun isFullMode(): Boolean {
        return false
    }

    override fun onResume() {
        super.onResume()
        // loadDataOnCreate runs once, on the first resume. loadDataOnResume runs on every resume,
        // including that first one.
        if (firstLoad){
            firstLoad = false
            loadDataOnCreate()
        }
        loadDataOnResume()
    }
    /**
     * 初始化变量
     */
    abstract fun initVariables()

    /**
     * 初始化视图控件
     */
    abstract fun initViews(savedInstanceState: Bundle?)

    /**
     * @description 在onCreate方法调用了loadData
     */
    open fun loadDataOnCreate(){}

    /**
     * @description 在onResume方法中调用loadData
     */
    open fun loadDataOnResume(){}


    protected fun <T> bindLifecycle(event: Lifecycle.Event = Lifecycle.Event.ON_DESTROY): AutoDisposeConverter<T> {
        return bindLifecycle(this, event)
    }

    override fun onBackPressed() {
        if (isTaskRoot){
            val now = System.currentTimeMillis()
            val sinceLastTap = now - lastTapTime
            lastTapTime = System.currentTimeMillis()
            // On the first tap lastTapTime is 0, so the gap is the whole epoch time and the press
            // is ignored. Taps at 5000 and 5600 ms give a gap of 600, so the activity finishes.
            if (sinceLastTap > 1000){
                return
            }
        }
        finish()
        if (isTaskRoot){
            (Utils.getApp() as BaseApplication).onAppQuit()
        }

    }
}
