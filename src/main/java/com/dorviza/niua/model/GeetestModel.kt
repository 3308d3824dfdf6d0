/*
 * Runs a captcha check through the GT3 SDK and reports the outcome through
 * OnGeetestDialogListener. showGeetestDialog builds a config bean with a listener, initialises the
 * utils with that bean and starts the custom flow. The challenge, success and gt values reach the
 * SDK only when the user taps the button. The result JSON is parsed for three fields that go to
 * onSuccess, while an empty or unparsable result, or a closed dialog, goes to onFailed; the other
 * SDK callbacks only log.
 */
package com.dorviza.niua.model

import android.content.Context
import android.text.TextUtils
import com.geetest.sdk.GT3ConfigBean
import com.geetest.sdk.GT3ErrorBean
import com.geetest.sdk.GT3GeetestUtils
import com.geetest.sdk.GT3Listener
import org.json.JSONObject
import timber.log.Timber

object GeetestModel {
    interface OnGeetestDialogListener {
        fun onSuccess(
            geetestChallenge: String,
            geetestValidate: String,
            geetestSeccode: String
        )

        /** The verification failed or the user closed the dialog; reason says which. */
        fun onFailed(reason: String)
    }

    /**
     * Starts the custom-flow captcha. listener.onSuccess fires only when the result JSON holds all
     * three fields; a failure or a closed dialog goes to listener.onFailed, which may fire more than
     * once.
     */
    fun showGeetestDialog(
        challenge: String,
        success: String,
        gt: String,
        lang: String,
        context: Context,
        listener: OnGeetestDialogListener
    ) {
        // A new utils and bean are made on each call, and the listener below captures both of
        // them.
        val utils = GT3GeetestUtils(context)
        val bean = GT3ConfigBean()
        val json = JSONObject().apply {
            put("challenge", challenge)
            put("success", success)
            put("gt", gt)
        }
        bean.setListener(object : GT3Listener() {
            override fun onDialogReady(duration: String?) {
                Timber.w("geetest: onDialogReady")
            }

            override fun onReceiveCaptchaCode(code: Int) {
                Timber.w("geetest: onReceiveCaptchaCode $code")
            }

            override fun onDialogResult(result: String?) {
                Timber.w("geetest: onDialogResult $result")
                // A null or empty result shows the failure dialog and tells the listener.
                if (TextUtils.isEmpty(result)) {
                    utils.showFailedDialog()
                    listener.onFailed("verification failed")
                    return
                }
                try {
                    utils.showSuccessDialog()
                    // After the emptiness check, result is known to be non-null. For example, a
                    // result that lacks geetest_seccode makes getString throw, so the catch
                    // reports failure and onSuccess is never called.
                    val jsonObject = JSONObject(result!!)
                    val geetestChallenge = jsonObject.getString("geetest_challenge")
                    val geetestValidate = jsonObject.getString("geetest_validate")
                    val geetestSeccode = jsonObject.getString("geetest_seccode")
                    listener.onSuccess(geetestChallenge, geetestValidate, geetestSeccode)
                } catch (e: Exception) {
                    utils.showFailedDialog()
                    listener.onFailed("verification failed")
                    e.printStackTrace()
                }
            }

            override fun onStatistics(result: String) {
                Timber.w("geetest: onStatistics $result")
            }

            override fun onClosed(num: Int) {
                Timber.w("geetest: onClosed")
                // This is reported as a failure whatever num holds, so the caller hears about it
                // even when the user only dismissed the dialog.
                listener.onFailed("closed")
            }

            override fun onSuccess(result: String) {
                Timber.w("geetest: onSuccess")
            }

            override fun onFailed(errorBean: GT3ErrorBean) {
                Timber.w("geetest: onFailed")
            }

            override fun onButtonClick() {
                Timber.w("geetest: onButtonClick")
                // Setting the api1 JSON just before getGeetest is what hands the challenge,
                // success and gt values to this verification.
                bean.setApi1Json(json)
                utils.getGeetest()
            }
        })
        // An outside touch cannot dismiss the dialog; both timeouts are 10000, and the language
        // follows lang.
        bean.setPattern(1)
        bean.setCanceledOnTouchOutside(false)
        bean.setTimeout(10000)
        bean.setWebviewTimeout(10000)
        bean.setLang(lang)
        // All configuration is done before init, and startCustomFlow runs only after init.
        utils.init(bean)
        utils.startCustomFlow()
    }
}
