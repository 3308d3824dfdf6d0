// Stand-in for the captcha SDK's GT3ConfigBean: the flow's settings, listener and api1 JSON.
package com.geetest.sdk;

import org.json.JSONObject;

public class GT3ConfigBean {
    GT3Listener listener;
    JSONObject api1Json;
    int pattern;
    boolean canceledOnTouchOutside = true;
    int timeout;
    int webviewTimeout;
    String lang;

    public void setListener(GT3Listener listener) {
        this.listener = listener;
    }

    public void setApi1Json(JSONObject api1Json) {
        this.api1Json = api1Json;
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    /**
     * Stored but never read by this stub, unlike the SDK, which applies it when loading.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setWebviewTimeout(int webviewTimeout) {
        this.webviewTimeout = webviewTimeout;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
