/*
 * Keeps app-wide state once init has run: the Application, a Handler made on the calling thread,
 * and one lifecycle callback object registered on the Application. That callback keeps live
 * activities in most-recent-last order and counts started activities to tell listeners when the
 * app enters or leaves the foreground. Helpers read this state to pick a top activity, post work
 * or check the process name. Both lateinit fields throw until init sets them.
 */
package com.dorviza.niua.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Process
import java.util.LinkedList

object Utils {
    @SuppressLint("StaticFieldLeak")
    private lateinit var application: Application

    lateinit var handler: Handler// 主线程Handler
        private set

    // 静态常量
    @SuppressLint("StaticFieldLeak")
    private val ACTIVITY_LIFECYCLE = ActivityLifecycleImpl()

    /**
     * 返回全局的app实例。
     */
    val app: Application
        @JvmName("app") get() = application

    /**
     * The app getter is renamed to app() on the JVM so it does not clash with this method's
     * getApp() signature.
     */
    fun getApp(): Application = application

    val activityLifecycle: ActivityLifecycleImpl
        get() = ACTIVITY_LIFECYCLE

    val activityList: LinkedList<Activity>
        get() = ACTIVITY_LIFECYCLE.activityList

    fun isForeground(): Boolean = ACTIVITY_LIFECYCLE.isForeground

    /**
     * 初始化工具类
     */
    fun init(context: Context) {
        // Goes through applicationContext so that an Activity or Service context still gives the
        // Application; the cast fails if applicationContext is not an Application.
        init(context.applicationContext as Application)
    }

    private fun init(app: Application) {
        application = app
        application.registerActivityLifecycleCallbacks(ACTIVITY_LIFECYCLE)
        // The no-argument Handler binds to the calling thread's Looper, so init must run on the
        // main thread for runOnUiThread to reach that thread.
        handler = Handler()
    }

    fun runOnUiThread(action: Runnable): Boolean =
        handler.post(action)

    fun isMainProcess(context: Context): Boolean {
        val processName = getCurrentProcessName(context)
        // A null name from getCurrentProcessName never equals the package name, so an unknown
        // process counts as not the main one.
        return processName == application.packageName
    }

    /**
     * The name of the process this code runs in; null when the system does not tell it.
     */
    private fun getCurrentProcessName(context: Context): String? {
        // From API 28 the name comes straight from Application; earlier versions search the
        // running processes for this pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return null
        return activityManager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }

    fun getTopActivityOrApp(): Context {
        if (isAppForeground()) {
            return ACTIVITY_LIFECYCLE.topActivity ?: application
        }
        return application
    }

    private fun isAppForeground(): Boolean {
        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return false
        val processes = activityManager.runningAppProcesses
        if (processes == null || processes.size == 0) return false
        for (processInfo in processes) {
            // Only the first foreground entry decides, true just when it is this package's
            // process.
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return processInfo.processName == application.packageName
            }
        }
        return false
    }

    fun addListener(key: Any, listener: ActivityLifecycleImpl.OnAppStatusChangedListener) {
        ACTIVITY_LIFECYCLE.addListener(key, listener)
    }

    class ActivityLifecycleImpl : Application.ActivityLifecycleCallbacks {
        /**
         * Ordered oldest to newest by last create, start or resume; an activity leaves only when
         * it is destroyed.
         */
        val activityList: LinkedList<Activity> = LinkedList()
        private val statusListenerMap = HashMap<Any, OnAppStatusChangedListener>()
        /**
         * foregroundCount counts started activities not yet stopped; configCount goes below zero
         * once for each stop caused by a configuration change.
         */
        private var foregroundCount = 0
        private var configCount = 0
        var isForeground = false

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            setTopActivity(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            setTopActivity(activity)
            // Example: first start sees 0, posts foreground, count becomes 1. On rotation the stop
            // makes configCount -1, the new start sees count 1 so nothing is posted, and
            // configCount returns to 0.
            if (foregroundCount <= 0) {
                postStatus(true)
            }
            if (configCount < 0) {
                ++configCount
            } else {
                ++foregroundCount
            }
        }

        override fun onActivityResumed(activity: Activity) {
            setTopActivity(activity)
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
            if (activity.isChangingConfigurations) {
                --configCount
            } else {
                --foregroundCount
                if (foregroundCount <= 0) {
                    postStatus(false)
                }
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            activityList.remove(activity)
        }

        /**
         * Moving an already listed activity to the end keeps the last entry as the most recently
         * created, started or resumed activity still alive.
         */
        private fun setTopActivity(activity: Activity) {
            if (activityList.contains(activity)) {
                if (activityList.last != activity) {
                    activityList.remove(activity)
                    activityList.addLast(activity)
                }
            } else {
                activityList.addLast(activity)
            }
        }

        private fun postStatus(isForeground: Boolean) {
            if (statusListenerMap.isEmpty()) return
            for (onAppStatusChangedListener in statusListenerMap.values) {
                if (isForeground) {
                    onAppStatusChangedListener.onForeground()
                } else {
                    onAppStatusChangedListener.onBackground()
                }
                this.isForeground = isForeground
            }
        }

        /**
         * A repeated key replaces the earlier listener.
         */
        fun addListener(key: Any, listener: OnAppStatusChangedListener) {
            this.statusListenerMap[key] = listener
        }

        fun removeListener(key: Any) {
            statusListenerMap.remove(key)
        }

        /**
         * 获取顶部的 Activity。
         */
        val topActivity: Activity?
            get() {if (activityList.isNotEmpty()) {
                    return activityList.last
                }
                return null
            }

        interface OnAppStatusChangedListener {
            fun onForeground()
            fun onBackground()
        }
    }
}
