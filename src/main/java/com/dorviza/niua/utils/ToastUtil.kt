/*
 * Shows centered toasts with enlarged text, skipping empty messages and calls made while
 * Utils.isForeground() is false. showToast reuses one shared toast, so a new message replaces the
 * one showing. showToastQueue builds a fresh toast per call, so messages queue. On API 25 each
 * toast view's context is swapped for a SafeToastContext.
 */
package com.dorviza.niua.utils

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import java.lang.reflect.Field

object ToastUtil {

    private const val DURATION_SHORT = Toast.LENGTH_SHORT

    private const val DURATION_LONG = Toast.LENGTH_LONG

    private const val TEXT_SIZE = 18f

    /**
     * Bound to the main looper so showToast can be called from any thread.
     */
    private val mainThreadHandler: Handler = Handler(Looper.getMainLooper())

    private var toastMiddle: Toast? = null

    fun showToast(msg: String?) {
        showToastOnMainThread(msg)
    }

    /**
     * Calls show on the caller's own thread without posting, unlike showToast.
     */
    fun showToastLong(msg: String?) {
        show(msg, DURATION_LONG)
    }

    private fun showToastOnMainThread(text: String?): Boolean {
        return mainThreadHandler.post { show(text, DURATION_SHORT) }
    }

    /**
     * Never touches toastMiddle, so successive messages queue rather than replace each other.
     */
    fun showToastQueue(msg: String?) {
        if (TextUtils.isEmpty(msg) || !Utils.isForeground()) {
            return
        }
        var toast = Toast.makeText(Utils.getApp(), msg, DURATION_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        setToastTextSize(toast)
        toast.view?.let { ToastUtil.setContextCompat(it, SafeToastContext(Utils.getApp())) }
        toast.show()
    }

    private fun show(msg: String?, duration: Int = DURATION_LONG) {
        if (TextUtils.isEmpty(msg) || !Utils.isForeground()) {
            return
        }
        // Later calls change the shared toast's text and duration.
        val currentToast = toastMiddle
        if (currentToast == null) {
            val toast = Toast.makeText(Utils.getApp(), msg, duration)
            toastMiddle = toast
            toast.setGravity(Gravity.CENTER, 0, 0)
            setToastTextSize(toast)
            toast.view?.let { ToastUtil.setContextCompat(it, SafeToastContext(Utils.getApp())) }
        } else {
            currentToast.setText(msg)
            currentToast.duration = duration
        }
        toastMiddle?.show()
    }

    private fun setToastTextSize(toast: Toast) {
        val view: View = toast.view ?: return
        val resources: Resources = Utils.getApp().resources
        // Resolves the framework message view by name; if the toast has no view or the match is
        // not a TextView, the size stays unchanged.
        val textId: Int = resources.getIdentifier("android:id/message", null, null)
        val messageView: View? = view.findViewById(textId)
        if (messageView is TextView) {
            messageView.textSize = TEXT_SIZE
        }
    }

    /**
     * The view's private mContext field is overwritten by reflection, and any failure is printed
     * and ignored.
     */
    private fun setContextCompat(view: View, context: Context) {
        // Android 7.1（API 25）的兼容处理
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            try {
                val contextField: Field = View::class.java.getDeclaredField("mContext")
                contextField.isAccessible = true
                contextField.set(view, context)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
    }

}
